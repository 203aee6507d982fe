/*
 * Builds three process-wide ObjectMapper instances and offers conversion helpers around them. All
 * three start from the same field-only base configuration with a deserialization problem handler.
 * The meta mapper adds a module that writes longs as strings and handles byte[] and BigDecimal.
 * The body mapper adds the same module plus stack-trace trimming, identity ids on Throwable and
 * embedded type ids. Static fields initialise in declaration order, so BODY_MAPPER exists before
 * the reader built from it.
 */
package com.navercorp.pinpoint.yittrace.codec.jackson;

import com.fasterxml.jackson.yittrace.annotation.JsonAutoDetect;
import com.fasterxml.jackson.yittrace.annotation.PropertyAccessor;
import com.fasterxml.jackson.yittrace.databind.BeanDescription;
import com.fasterxml.jackson.yittrace.databind.DeserializationFeature;
import com.fasterxml.jackson.yittrace.databind.JavaType;
import com.fasterxml.jackson.yittrace.databind.JsonNode;
import com.fasterxml.jackson.yittrace.databind.JsonSerializer;
import com.fasterxml.jackson.yittrace.databind.ObjectMapper;
import com.fasterxml.jackson.yittrace.databind.ObjectReader;
import com.fasterxml.jackson.yittrace.databind.SerializationConfig;
import com.fasterxml.jackson.yittrace.databind.SerializationFeature;
import com.fasterxml.jackson.yittrace.databind.module.SimpleModule;
import com.fasterxml.jackson.yittrace.databind.ser.BeanSerializerModifier;
import com.fasterxml.jackson.yittrace.databind.ser.std.ToStringSerializer;
import com.navercorp.pinpoint.yittrace.record.result.BaseData;
import com.navercorp.pinpoint.yittrace.record.result.RecordEventMeta;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.math.BigDecimal;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JacksonUtils {
    private final static Logger LOGGER = LoggerFactory.getLogger(JacksonUtils.class.getName());

    private final static ObjectMapper MAPPER = createObjectMapper();
    private final static ObjectMapper META_MAPPER = createMetaMapper();
    private final static ObjectMapper BODY_MAPPER = createBodyMapper();
    private final static ObjectReader BODY_OBJECT_READER = BODY_MAPPER.reader();
    private final static JavaType BODY_OBJ_JAVA_TYPE = BODY_MAPPER.constructType(Object.class);
    /**
     * Matched by name in getClassType, because Class.forName does not resolve names such as "int".
     */
    private final static Class[] PRIMITIVE_TYPES = {Boolean.TYPE, Byte.TYPE, Character.TYPE, Short.TYPE,
            Integer.TYPE, Long.TYPE, Float.TYPE, Double.TYPE};

    public static ObjectMapper getObjectMapper() {
        return MAPPER;
    }

    public static ObjectMapper getMetaMapper() {
        return META_MAPPER;
    }

    public static ObjectMapper getBodyMapper() {
        return BODY_MAPPER;
    }

    /**
     * Base configuration for all three mappers: only fields are read and written, whatever their
     * visibility, while getters, is-getters and setters are ignored. Objects with no fields
     * serialize as {} instead of failing, and unknown JSON properties are skipped on read. Each
     * call builds a new mapper with its own problem handler.
     */
    private static ObjectMapper createObjectMapper() {
        ObjectMapper objectMapper = new ObjectMapper();
        objectMapper.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
        objectMapper.setVisibility(PropertyAccessor.IS_GETTER, JsonAutoDetect.Visibility.NONE);
        objectMapper.setVisibility(PropertyAccessor.GETTER, JsonAutoDetect.Visibility.NONE);
        objectMapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
        objectMapper.setVisibility(PropertyAccessor.SETTER, JsonAutoDetect.Visibility.NONE);
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        addYitHandler(objectMapper);

        return objectMapper;
    }

    private static ObjectMapper createMetaMapper() {
        ObjectMapper objectMapper = createObjectMapper();
        SimpleModule simpleModule = createSimpleModule();
        objectMapper.registerModule(simpleModule);

        return objectMapper;
    }

    /**
     * A new module is built per mapper; both boxed and primitive long go through toString, so 123L
     * is written as "123".
     */
    private static SimpleModule createSimpleModule() {
        SimpleModule simpleModule = new SimpleModule();
        simpleModule.addSerializer(Long.class, ToStringSerializer.instance);
        simpleModule.addSerializer(Long.TYPE, ToStringSerializer.instance);
        simpleModule.addSerializer(byte[].class, new YitByteArraySerializer());
        simpleModule.addDeserializer(byte[].class, new YitByteArrayDeserializer());
        simpleModule.addSerializer(BigDecimal.class, new BigDecimalSerializer());
        return simpleModule;
    }

    private static ObjectMapper createBodyMapper() {
        ObjectMapper objectMapper = createObjectMapper();
        SimpleModule simpleModule = createSimpleModule();
        simpleModule.setSerializerModifier(createBeanSerializerModifier());
        objectMapper.registerModule(simpleModule);
        objectMapper.addMixIn(Throwable.class, RecordIdentityInfo.class);
        objectMapper.enableDefaultTyping(ObjectMapper.DefaultTyping.OBJECT_AND_NON_CONCRETE);
        return objectMapper;
    }

    private static BeanSerializerModifier createBeanSerializerModifier() {
        return new BeanSerializerModifier() {
            @Override
            public JsonSerializer<?> modifySerializer(SerializationConfig config, BeanDescription beanDesc, JsonSerializer<?> serializer) {
                YitThrowableBeanSerializer.trySetThrowableStackTraceSerializer(beanDesc, serializer);
                return serializer;
            }
        };
    }

    /**
     * If the Unsafe lookup in the handler's constructor fails, the error is logged and the mapper
     * is still used, just without the missing-constructor fallback.
     */
    private static void addYitHandler(ObjectMapper objectMapper) {
        try {
            YitTraceDeserializationProblemHandler yitTraceDeserializationProblemHandler = new YitTraceDeserializationProblemHandler(objectMapper.getTypeFactory());
            objectMapper.addHandler(yitTraceDeserializationProblemHandler);
        } catch (NoSuchFieldException e) {
            LOGGER.error("can not create YitTraceDeserializatiionProblemHandler for ObjectMapper ", e);
        } catch (IllegalAccessException e) {
            LOGGER.error("can not create YitTraceDeserializationProblemHandler for ObjectMapper ", e);
        }
    }

    public static Object convertMetaValue(Object value, Type genericType) {
        return convertValue(META_MAPPER, value, genericType);
    }

    /**
     * Null passes through, and when no target type can be derived the value is returned as is,
     * e.g. a plain String with no genericType.
     */
    private static Object convertValue(ObjectMapper objectMapper, Object value, Type genericType) {
        if (value == null) {
            return null;
        }

        JavaType type = constructParametricType(objectMapper, value, genericType);
        if (type == null) {
            return value;
        }

        return convertValue(objectMapper, value, type);
    }

    private static Object convertValue(ObjectMapper objectMapper, Object value, JavaType genericType) {
        if (value instanceof BaseData) {
            // A BaseData wrapper is unwrapped, so only its data is converted, even when an
            // explicit genericType was given.
            return objectMapper.convertValue(((BaseData) value).getData(), genericType);
        }

        return objectMapper.convertValue(value, genericType);
    }

    /**
     * An explicit genericType wins; otherwise the type named inside a BaseData is used, and any
     * other value yields null.
     */
    private static JavaType constructParametricType(ObjectMapper objectMapper, Object value, Type genericType) {
        if (genericType != null) {
            return objectMapper.getTypeFactory().constructType(genericType);
        }

        Class classType = getClassType(value);
        if (classType != null) {
            return objectMapper.getTypeFactory().constructType(classType);
        }

        return null;
    }

    /**
     * Primitive names such as "long" map to Long.TYPE and other names are loaded with
     * Class.forName. An unknown class is logged and gives null, which leaves the value
     * unconverted.
     */
    private static Class getClassType(Object baseData) {
        if (!(baseData instanceof BaseData)) {
            return null;
        }

        String type = ((BaseData) baseData).getType();
        for (Class primitive : PRIMITIVE_TYPES) {
            if (primitive.getName().equals(type)) {
                return primitive;
            }
        }
        try {
            return Class.forName(type);
        } catch (ClassNotFoundException e) {
            LOGGER.warn("", e);
            return null;
        }
    }

    /**
     * Converts through the plain mapper, so the string longs and byte[] handling of the meta
     * module do not apply.
     */
    public static <T> T castFor(Object obj, Class<T> type) {
        if (obj == null) {
            return null;
        }
        return MAPPER.convertValue(obj, type);
    }

    public static JavaType constructParametricType(Type genericType) {
        return MAPPER.getTypeFactory().constructType(genericType);
    }

    public static Object castTo(Object result, Type genericReturnType) {
        JavaType javaType = constructParametricType(genericReturnType);
        return MAPPER.convertValue(result, javaType);
    }

    /**
     * Errors are logged, not thrown, so a failed write may leave partial JSON in out without
     * telling the caller.
     */
    public static void writeMeta(OutputStream out, RecordEventMeta meta) {
        try {
            META_MAPPER.writeValue(out, meta);
        } catch (IOException e) {
            LOGGER.error("encode meta error ", e);
        }
    }

    /**
     * from is turned into a tree with the body mapper, then read onto the existing to object, so
     * fields are overwritten in place. Properties absent from from keep their values. On an
     * IOException the error is only logged, and to may be partly updated.
     */
    public static void mergeBodyData(Object from, Object to) {
        try {
            BODY_OBJECT_READER.withValueToUpdate(to).readValue(BODY_MAPPER.<JsonNode>valueToTree(from));
        } catch (IOException e) {
            LOGGER.error("merge body data error ", e);
        }
    }

}
