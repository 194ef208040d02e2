/*
 * Translates '&'-prefixed colour codes in config text into Minecraft colour codes.
 */
package me.DrateVio.lp.apis;

import org.bukkit.ChatColor;

public class ColorAPI {

	public static String color(String s){
		return ChatColor.translateAlternateColorCodes('&', s);
	}
	
}
