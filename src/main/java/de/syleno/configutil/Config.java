package de.syleno.configutil;

/**
 * The type Config.
 */
public class Config extends YamlConfig {
}
