package vc.bjn.doc.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Text describing a type, field or constant in the API documentation. */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE, ElementType.FIELD, ElementType.METHOD })
public @interface DocComment {
    // Runtime retention lets the text be read by reflection; @Documented puts it into the javadoc
    // of annotated elements.
    String value();
}
