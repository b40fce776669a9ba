package de.syleno.configutil;

/**
 * The type Yaml config mapper.
 */
public class YamlConfigMapper extends BaseConfigMapper {
}
