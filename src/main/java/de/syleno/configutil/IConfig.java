package de.syleno.configutil;

import java.io.File;

/**
 * The interface Config.
 */
public interface IConfig {

    /**
     * Save.
     *
     * @throws InvalidConfigurationException the invalid configuration exception
     */
    void save() throws InvalidConfigurationException;

    /**
     * Save.
     *
     * @param file the file
     * @throws InvalidConfigurationException the invalid configuration exception
     */
    void save(File file) throws InvalidConfigurationException;

    /**
     * Init.
     *
     * @throws InvalidConfigurationException the invalid configuration exception
     */
    void init() throws InvalidConfigurationException;

    /**
     * Init.
     *
     * @param file the file
     * @throws InvalidConfigurationException the invalid configuration exception
     */
    void init(File file) throws InvalidConfigurationException;

    /**
     * Reload.
     *
     * @throws InvalidConfigurationException the invalid configuration exception
     */
    void reload() throws InvalidConfigurationException;

    /**
     * Load.
     *
     * @throws InvalidConfigurationException the invalid configuration exception
     */
    void load() throws InvalidConfigurationException;

    /**
     * Load.
     *
     * @param file the file
     * @throws InvalidConfigurationException the invalid configuration exception
     */
    void load(File file) throws InvalidConfigurationException;
}
