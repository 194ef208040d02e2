// Stand-in for the Bukkit API: the running console host.
package org.bukkit;

import java.util.Collection;

import org.bukkit.entity.Player;

public class Bukkit {

	static Server server;

	public static Collection<Player> getOnlinePlayers(){
		return server.online;
	}
}
