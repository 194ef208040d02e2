// Stand-in for the Bukkit API: the configuration kept as YAML, the only kind here.
package org.bukkit.configuration.file;

public class YamlConfiguration extends FileConfiguration {
}
