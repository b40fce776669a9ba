package de.syleno.configutil;

/**
 * The type Base config mapper.
 */
public class BaseConfigMapper extends BaseConfig {
}
