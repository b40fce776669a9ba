package de.syleno.configutil;

/**
 * The enum Config mode.
 */
public enum ConfigMode {
    /**
     * Default config mode.
     */
    DEFAULT,
    /**
     * Path by underscore config mode.
     */
    PATH_BY_UNDERSCORE,
    /**
     * Field is key config mode.
     */
    FIELD_IS_KEY
}
