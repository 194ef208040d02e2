// Stand-in for the Bukkit API: an unreadable configuration.
package org.bukkit.configuration;

public class InvalidConfigurationException extends Exception {

	public InvalidConfigurationException(String message){
		super(message);
	}
}
