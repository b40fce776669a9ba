package de.syleno.configutil.converter;

import java.lang.reflect.ParameterizedType;

/**
 * The interface Converter.
 */
public interface Converter {

    /**
     * To config object.
     *
     * @param type        the type
     * @param value       the value
     * @param genericType the generic type
     * @return the object
     * @throws Exception the exception
     */
    Object toConfig(Class<?> type, Object value, ParameterizedType genericType) throws Exception;

    /**
     * From config object.
     *
     * @param type        the type
     * @param value       the value
     * @param genericType the generic type
     * @return the object
     * @throws Exception the exception
     */
    Object fromConfig(Class<?> type, Object value, ParameterizedType genericType) throws Exception;

    /**
     * Supports boolean.
     *
     * @param type the type
     * @return the boolean
     */
    boolean supports(Class<?> type);
}
