// Stand-in for the Bukkit API: a plug-in, given its server and data folder.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public abstract class JavaPlugin {

	private Server server;
	private File dataFolder;
	private FileConfiguration config;

	public final void init(Server server, File dataFolder){
		this.server = server;
		this.dataFolder = dataFolder;
	}

	public void onEnable(){
	}

	public boolean onCommand(CommandSender sender, Command command, String label, String[] args){
		return false;
	}

	public Server getServer(){
		return server;
	}

	public File getDataFolder(){
		return dataFolder;
	}

	public Logger getLogger(){
		return Logger.getLogger(dataFolder.getName());
	}

	public void saveResource(String name, boolean replace){
		try(InputStream in = getClass().getClassLoader().getResourceAsStream(name)){
			if(replace || !new File(dataFolder, name).exists()){
				// Unlike Bukkit, parent folders are not created, and a name with no resource fails
				// on the null stream, not with IllegalArgumentException.
				Files.copy(in, new File(dataFolder, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		} catch(IOException e){
			throw new IllegalArgumentException(e);
		}
	}

	public FileConfiguration getConfig(){
		if(config == null){
			reloadConfig();
		}
		return config;
	}

	public void reloadConfig(){
		// Bukkit also uses the jar's config.yml as defaults; none are set here.
		config = new YamlConfiguration();
		try {
			config.load(new File(dataFolder, "config.yml"));
		} catch(IOException | InvalidConfigurationException e){
			e.printStackTrace();
		}
	}

	public void saveConfig(){
		try {
			getConfig().save(new File(dataFolder, "config.yml"));
		} catch(IOException e){
			e.printStackTrace();
		}
	}
}
