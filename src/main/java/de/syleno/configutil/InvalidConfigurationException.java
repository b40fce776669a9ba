/*
 * Checked exception that BaseConfig throws for a file it cannot read or write and for a value its
 * field cannot take; the cause is attached.
 */
package de.syleno.configutil;

/**
 * The type Invalid configuration exception: a config file that can't be read or written, or a
 * value that does not fit its field.
 */
public class InvalidConfigurationException extends Exception {

    public InvalidConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
