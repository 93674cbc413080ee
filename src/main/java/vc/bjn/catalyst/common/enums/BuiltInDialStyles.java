package vc.bjn.catalyst.common.enums;

import java.util.ArrayList;
import java.util.List;

import vc.bjn.catalyst.data.entity.DialStyle;

/**
 * The dial styles every enterprise has; ANNEX_O is the default.
 */
public enum BuiltInDialStyles {
    ANNEX_O("Annex O", "{meetingid}.{passcode}@{host}", "{meetingid}@{host}"),
    IP_PLUS("IP Plus", "{host}##{meetingid}#{passcode}", "{host}##{meetingid}");

    /**
     * One shared, mutable DialStyle per constant. asList and getDefault hand out these same
     * objects, so a setter call on one changes the built-in style for everyone.
     */
    public final DialStyle dialStyle;

    BuiltInDialStyles(String name, String formatWithPasscode, String formatWithoutPasscode) {
        dialStyle = new DialStyle();
        // The id is the constant name, such as "ANNEX_O", so renaming a constant changes the id of
        // its style.
        dialStyle.setId(name());
        dialStyle.setName(name);
        dialStyle.setFormatWithPasscode(formatWithPasscode);
        dialStyle.setFormatWithoutPasscode(formatWithoutPasscode);
    }

    /**
     * The dial styles of all constants, in declaration order.
     */
    public static List<DialStyle> asList() {
        List<DialStyle> dialStyles = new ArrayList<>();
        for (BuiltInDialStyles builtInDialStyle : values()) {
            dialStyles.add(builtInDialStyle.dialStyle);
        }
        return dialStyles;
    }

    public static DialStyle getDefault() {
        return ANNEX_O.dialStyle;
    }
}
