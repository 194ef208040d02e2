// Stand-in for the Bukkit API: a player logs in.
package org.bukkit.event.player;

import java.net.InetAddress;

import org.bukkit.entity.Player;

public class PlayerLoginEvent {

	public enum Result { KICK_OTHER }

	private final Player player;
	private final InetAddress address;
	public String message;

	public PlayerLoginEvent(Player player, InetAddress address){
		this.player = player;
		this.address = address;
	}

	public Player getPlayer(){
		return player;
	}

	public InetAddress getRealAddress(){
		return address;
	}

	/**
	 * The result is dropped here; Bukkit also records it for getResult.
	 */
	public void disallow(Result result, String message){
		this.message = message;
	}
}
