package de.syleno.configutil;

/**
 * The type Config basic.
 */
public class ConfigBasic extends BaseConfig {
}
