/*
 * Checked exception from addConverter when a converter class cannot be instantiated; it carries
 * the reflective cause.
 */
package de.syleno.configutil;

/**
 * The type Invalid converter exception: a converter that can't be created.
 */
public class InvalidConverterException extends Exception {

    public InvalidConverterException(String message, Throwable cause) {
        super(message, cause);
    }
}
