package de.syleno.configutil;

/**
 * The type Map config mapper.
 */
public class MapConfigMapper extends YamlConfigMapper {
}
