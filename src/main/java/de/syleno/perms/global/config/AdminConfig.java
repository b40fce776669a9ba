/*
 * A config holding a list of admin UUID strings, starting with one default entry, bound to the
 * file given to the constructor.
 */
package de.syleno.perms.global.config;

import de.syleno.configutil.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

public class AdminConfig extends Config {

  @Getter
  private List<String> adminUUIDs = new ArrayList<String>() {{
    add("00000000-0000-4000-8000-000000000000");
  }};

  public AdminConfig(File configFile) {
    this.CONFIG_FILE = configFile;
  }
}
