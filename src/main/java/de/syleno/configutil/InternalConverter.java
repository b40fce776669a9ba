/*
 * Converts between a field's value and what SnakeYAML reads or writes. A converter is chosen by
 * the field's declared type, not by the value's runtime class, from the ones added through
 * addConverter. Without a converter, lists and maps are copied on save, and loaded numbers are
 * narrowed or widened to the field's numeric type.
 */
package de.syleno.configutil;

import de.syleno.configutil.converter.Converter;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The type Internal converter: turns field values into YAML values and back, through the added
 * converters where one supports the field's type. Null stays null and never reaches a converter.
 */
public class InternalConverter {

    /**
     * Kept in the order they were added; getConverter takes the first one that supports a type.
     */
    private final List<Converter> converters = new ArrayList<>();

    public void addConverter(Class<? extends Converter> type) throws InvalidConverterException {
        try {
            // getConstructor finds public constructors only; a constructor that throws surfaces as
            // an InvocationTargetException and is wrapped like the other failures.
            converters.add(type.getConstructor(InternalConverter.class).newInstance(this));
        } catch (ReflectiveOperationException | RuntimeException e) {
            throw new InvalidConverterException("Converter " + type.getName() + " needs a public constructor taking the InternalConverter", e);
        }
    }

    public Object toConfig(Field field, Object value) throws Exception {
        if (value == null) return null;
        Converter converter = getConverter(field.getType());
        // The ParameterizedType, such as List<String>, lets a converter see the element types; it
        // is null for a field that is not generic.
        if (converter != null) return converter.toConfig(field.getType(), value, getGenericType(field));
        // plain copies, so that a subclass such as an anonymous list is written as a plain list
        if (value instanceof List) return new ArrayList<>((List<?>) value);
        if (value instanceof Map) return new LinkedHashMap<>((Map<?, ?>) value);
        return value;
    }

    public Object fromConfig(Field field, Object value) throws Exception {
        if (value == null) return null;
        Class<?> type = field.getType();
        Converter converter = getConverter(type);
        if (converter != null) return converter.fromConfig(type, value, getGenericType(field));
        // Example: a double field with the YAML value 5 gets an Integer here and stores 5.0. A
        // String field given a number gets the Integer back unchanged, and it fails when
        // BaseConfig sets the field.
        if (value instanceof Number) {
            // YAML reads -1 as an Integer, also for a long field
            Number number = (Number) value;
            // Narrowing truncates: an int field given 3000000000, which SnakeYAML reads as a Long,
            // keeps only the low 32 bits.
            if (type == int.class || type == Integer.class) return number.intValue();
            if (type == long.class || type == Long.class) return number.longValue();
            if (type == double.class || type == Double.class) return number.doubleValue();
            if (type == float.class || type == Float.class) return number.floatValue();
            if (type == short.class || type == Short.class) return number.shortValue();
            if (type == byte.class || type == Byte.class) return number.byteValue();
        }
        return value;
    }

    private Converter getConverter(Class<?> type) {
        return converters.stream().filter(converter -> converter.supports(type)).findFirst().orElse(null);
    }

    private static ParameterizedType getGenericType(Field field) {
        return field.getGenericType() instanceof ParameterizedType ? (ParameterizedType) field.getGenericType() : null;
    }
}
