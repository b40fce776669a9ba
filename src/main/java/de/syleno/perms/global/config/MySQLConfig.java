/*
 * Database login settings stored through Config; Lombok's @Getter supplies the getters that MySQL
 * uses to build its JDBC URL and log in. The constructor only sets the file.
 */
package de.syleno.perms.global.config;

import de.syleno.configutil.Config;

import java.io.File;

import lombok.Getter;

/**
 * The defaults reach the local database that the README's setup creates.
 */
@Getter
public class MySQLConfig extends Config {

  private String host = "localhost";
  private int port = 3306;
  private String database = "cubeperms";
  private String user = "cubeperms";
  private String password = "cubeperms";

  public MySQLConfig(File configFile) {
    this.CONFIG_FILE = configFile;
  }
}
