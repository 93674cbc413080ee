package vc.bjn.catalyst.config;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

/** Settings shared by every ObjectMapper of the service. */
public class ObjectMapperConfigurer {

    /**
     * Changes the mapper that is passed in. Call it before the mapper is first used.
     */
    public static void configureObjectMapper(ObjectMapper objectMapper) {
        // Messages from a newer server side may carry fields this version does not know.
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }
}
