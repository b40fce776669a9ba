package de.syleno.configutil;

/**
 * The type Yaml config.
 */
public class YamlConfig extends YamlConfigMapper {
}
