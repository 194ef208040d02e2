/*
 * Gates player logins by IP using a whitelist stored in the plugin config under
 * settings.Whitelisted-IPs, with setup and debug flags under settings.Modes. onEnable publishes
 * the instance through the static core field, makes sure config.yml exists on disk, and registers
 * the login listener. The lockproxy command lets admins list, add and remove IPs and toggle the
 * two modes, saving each change with saveConfig. The allow and whitelist helpers read and write
 * the same list, and debug logs only while debug mode is on.
 */
package me.DrateVio.lp;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.logging.Level;

import me.DrateVio.lp.apis.ColorAPI;
import me.DrateVio.lp.events.PlayerJoinHandler;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public class LPMain extends JavaPlugin {

	/**
	 * Set once in onEnable. PlayerJoinHandler reaches the config and the helpers only through
	 * getCore, so this stays null until the plugin is enabled.
	 */
	public static LPMain core;

	@Override
	public void onEnable(){
		// Assigned before the listener is registered, so every login event handled afterwards
		// finds a non-null instance.
		core = this;
		loadFiles();
		getServer().getPluginManager().registerEvents(new PlayerJoinHandler(), this);
	}

	private void loadFiles(){
		File file = new File(getDataFolder(), "config.yml");
		// Copies the bundled default config.yml only on first run. mkdirs creates the data folder
		// first, and passing false to saveResource keeps any existing file as it is.
		if(!file.exists()){
			file.getParentFile().mkdirs();
			saveResource("config.yml", false);
		}
		FileConfiguration cfg = new YamlConfiguration();
		try {
			cfg.load(file);
		} catch (IOException | InvalidConfigurationException e) {
			// A read error or YAML syntax error is printed to the console, and enabling continues.
			e.printStackTrace();
		}
	}

	public static LPMain getCore(){
		return core;
	}

	/**
	 * Treats msg as a config path and replaces %prefix% with messages.Prefix before translating
	 * colour codes. For example, '%prefix% &cDenied' with the prefix '&7[LP]' becomes a grey
	 * '[LP]' followed by a red 'Denied'.
	 */
	public void sendMessage(CommandSender sender, String msg){
		sender.sendMessage(ColorAPI.color(getConfig().getString(msg).replace("%prefix%", getConfig().getString("messages.Prefix"))));
	}

	@SuppressWarnings("deprecation")
	public boolean onCommand(CommandSender sender, Command command, String label, String[] args){
		// Other command names fall through to the final return. Every path returns true, so Bukkit
		// never prints the plugin.yml usage text.
		if(command.getName().equalsIgnoreCase("lockproxy")){
			// lockproxy.admin gates every subcommand, and each subcommand then checks its own
			// permission too, so a sender needs both.
			if(!sender.hasPermission("lockproxy.admin")){
				sendMessage(sender, "messages.No-Permission");
				return true;
			}
			// With no arguments, prints the help list. The Formats.Commands template is filled
			// with %command% and %usage% for each of the six subcommands.
			if(args.length == 0){
				sender.sendMessage(ColorAPI.color(getConfig().getString("messages.Header")));
				sender.sendMessage(ColorAPI.color(getConfig().getString("messages.Formats.Commands").replace("%command%",
						"/lockproxy list").replace("%usage%", "List the whitelisted IPs.")));
				sender.sendMessage(ColorAPI.color(getConfig().getString("messages.Formats.Commands").replace("%command%",
						"/lockproxy addip").replace("%usage%", "Add an IP to whitelisted IPs.")));
				sender.sendMessage(ColorAPI.color(getConfig().getString("messages.Formats.Commands").replace("%command%",
						"/lockproxy removeip").replace("%usage%", "Remove an IP from whitelisted IPs.")));
				sender.sendMessage(ColorAPI.color(getConfig().getString("messages.Formats.Commands").replace("%command%",
						"/lockproxy reload").replace("%usage%", "Reload the config.yml.")));
				sender.sendMessage(ColorAPI.color(getConfig().getString("messages.Formats.Commands").replace("%command%",
						"/lockproxy debug").replace("%usage%", "Toggles the debug mode.")));
				sender.sendMessage(ColorAPI.color(getConfig().getString("messages.Formats.Commands").replace("%command%",
						"/lockproxy setup").replace("%usage%", "Toggles the setup mode.")));
				sender.sendMessage(ColorAPI.color(getConfig().getString("messages.Footer")));
				return true;
			}
			if(args[0].equalsIgnoreCase("list")){
				if(!sender.hasPermission("lockproxy.list")){
					sendMessage(sender, "messages.No-Permission");
					return true;
				}
				// Prints one line per stored entry using the %ip% template; an empty whitelist
				// prints nothing.
				for(String ip : getConfig().getStringList("settings.Whitelisted-IPs")){
					sender.sendMessage(ColorAPI.color(getConfig().getString("messages.Formats.Whitelist-List").replace("%ip%", ip)));
				}
				return true;
			}
			if(args[0].equalsIgnoreCase("addip")){
				if(!sender.hasPermission("lockproxy.addip")){
					sendMessage(sender, "messages.No-Permission");
					return true;
				}
				// Exactly one IP argument is required, and any other count shows the Add-IP usage.
				// The value is kept as the literal string, so it must match the text
				// InetAddress.getHostAddress produces for allow to accept it.
				if(args.length == 2){
					// Rejects an exact duplicate string, so the same text never appears twice
					// through this command.
					if(getConfig().getStringList("settings.Whitelisted-IPs").contains(args[1])){
						sender.sendMessage(ColorAPI.color(getConfig().getString("messages.IP-Already-Whitelisted").replace("%ip%", args[1]).replace("%prefix%", getConfig().getString("messages.Prefix"))));
						return true;
					}
					// The list is edited as a copy and written back with set, so the change only
					// persists once saveConfig runs.
					List<String> whitelist = getConfig().getStringList("settings.Whitelisted-IPs");
					whitelist.add(args[1]);
					getConfig().set("settings.Whitelisted-IPs", whitelist);
					// Adding an IP by hand also switches setup mode off, so the listener stops
					// replacing the whitelist with the next proxy address.
					getConfig().set("settings.Modes.setup", false);
					saveConfig();
					sender.sendMessage(ColorAPI.color(getConfig().getString("messages.IP-Whitelisted").replace("%ip%", args[1]).replace("%prefix%", getConfig().getString("messages.Prefix"))));
					return true;
				}
				sendMessage(sender, "messages.Usages.Add-IP");
				return true;
			}
			// Accepts four aliases for the same removal subcommand.
			if(args[0].equalsIgnoreCase("removeip") || args[0].equalsIgnoreCase("remip") || args[0].equalsIgnoreCase("delip") || args[0].equalsIgnoreCase("deleteip")){
				if(!sender.hasPermission("lockproxy.removeip")){
					sendMessage(sender, "messages.No-Permission");
					return true;
				}
				if(args.length == 2){
					List<String> whitelist = getConfig().getStringList("settings.Whitelisted-IPs");
					// remove returns false when the string is absent, which leads to the
					// IP-Not-In-Whitelist reply. Only the first matching entry is removed.
					if(whitelist.remove(args[1])){
						getConfig().set("settings.Whitelisted-IPs", whitelist);
						saveConfig();
						sender.sendMessage(ColorAPI.color(getConfig().getString("messages.IP-Removed-From-Whitelist").replace("%ip%", args[1]).replace("%prefix%", getConfig().getString("messages.Prefix"))));
						return true;
					}
					sender.sendMessage(ColorAPI.color(getConfig().getString("messages.IP-Not-In-Whitelist").replace("%ip%", args[1]).replace("%prefix%", getConfig().getString("messages.Prefix"))));
					return true;
				}
				sendMessage(sender, "messages.Usages.Remove-IP");
				return true;
			}
			if(args[0].equalsIgnoreCase("reload")){
				if(!sender.hasPermission("lockproxy.reload")){
					sendMessage(sender, "messages.No-Permission");
					return true;
				}
				// Rereads config.yml from disk, replacing the in-memory settings that every later
				// check uses.
				reloadConfig();
				sendMessage(sender, "messages.Config-Reloaded");
				return true;
			}
			if(args[0].equalsIgnoreCase("debug")){
				if(!sender.hasPermission("lockproxy.debug")){
					sendMessage(sender, "messages.No-Permission");
					return true;
				}
				// A missing key counts as false, so the first toggle turns debug on. The new value
				// is saved to disk immediately.
				getConfig().set("settings.Modes.debug", !getConfig().getBoolean("settings.Modes.debug", false));
				saveConfig();
				// %mode% is filled with the text 'true' or 'false' from the value just saved.
				sender.sendMessage(ColorAPI.color(getConfig().getString("messages.Debug-Toggle-Note").replace("%prefix%", getConfig().getString("messages.Prefix")).replace("%mode%", getConfig().getBoolean("settings.Modes.debug") + "")));
				return true;
			}
			if(args[0].equalsIgnoreCase("setup")){
				if(!sender.hasPermission("lockproxy.setup")){
					sendMessage(sender, "messages.No-Permission");
					return true;
				}
				// Setup mode can only be turned on while the whitelist is still empty
				if(!getConfig().getBoolean("settings.Modes.setup", false) && !getConfig().getStringList("settings.Whitelisted-IPs").isEmpty()){
					sendMessage(sender, "messages.Cant-Enable-Setup-Mode");
					return true;
				}
				// Reached only when setup is already on, so this turns it off, or when the
				// whitelist is empty, so this turns it on.
				getConfig().set("settings.Modes.setup", !getConfig().getBoolean("settings.Modes.setup", false));
				saveConfig();
				sender.sendMessage(ColorAPI.color(getConfig().getString("messages.Setup-Toggle-Note").replace("%prefix%", getConfig().getString("messages.Prefix")).replace("%mode%", getConfig().getBoolean("settings.Modes.setup") + "")));
				return true;
			}
			// An unknown subcommand gets the same help list as no arguments.
			sender.sendMessage(ColorAPI.color(getConfig().getString("messages.Header")));
			sender.sendMessage(ColorAPI.color(getConfig().getString("messages.Formats.Commands").replace("%command%",
					"/lockproxy list").replace("%usage%", "List the whitelisted IPs.")));
			sender.sendMessage(ColorAPI.color(getConfig().getString("messages.Formats.Commands").replace("%command%",
					"/lockproxy addip").replace("%usage%", "Add an IP to whitelisted IPs.")));
			sender.sendMessage(ColorAPI.color(getConfig().getString("messages.Formats.Commands").replace("%command%",
					"/lockproxy removeip").replace("%usage%", "Remove an IP from whitelisted IPs.")));
			sender.sendMessage(ColorAPI.color(getConfig().getString("messages.Formats.Commands").replace("%command%",
					"/lockproxy reload").replace("%usage%", "Reload the config.yml.")));
			sender.sendMessage(ColorAPI.color(getConfig().getString("messages.Formats.Commands").replace("%command%",
					"/lockproxy debug").replace("%usage%", "Toggles the debug mode.")));
			sender.sendMessage(ColorAPI.color(getConfig().getString("messages.Formats.Commands").replace("%command%",
					"/lockproxy setup").replace("%usage%", "Toggles the setup mode.")));
			sender.sendMessage(ColorAPI.color(getConfig().getString("messages.Footer")));
			return true;
		}
		return true;
	}

	public boolean allow(String ip){
		return getConfig().getStringList("settings.Whitelisted-IPs").contains(ip);
	}

	/**
	 * Drops the port and compares only the textual IP of the socket address.
	 */
	public boolean allow(InetSocketAddress addr){
		return allow(addr.getAddress().getHostAddress());
	}

	public boolean allow(InetAddress addr){
		return allow(addr.getHostAddress());
	}

	/**
	 * Appends the textual IP without checking for duplicates, then saves the config.
	 */
	public void whitelist(InetSocketAddress ip){
		whitelist(ip.getAddress().getHostAddress());
	}

	public void whitelist(String ip){
		List<String> whitelist = getConfig().getStringList("settings.Whitelisted-IPs");
		whitelist.add(ip);
		getConfig().set("settings.Whitelisted-IPs", whitelist);
		saveConfig();
	}
	
	/**
	 * The message is logged at INFO only while settings.Modes.debug is true, and a missing key
	 * means off.
	 */
	public void debug(String s){
		if(getConfig().getBoolean("settings.Modes.debug", false))
			getLogger().log(Level.INFO, s);
	}
}
