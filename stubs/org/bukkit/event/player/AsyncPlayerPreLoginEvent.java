// Stand-in for the Bukkit API: before a player logs in.
package org.bukkit.event.player;

public class AsyncPlayerPreLoginEvent {

	public enum Result { KICK_OTHER }

	private final String name;
	public String message;

	public AsyncPlayerPreLoginEvent(String name){
		this.name = name;
	}

	public String getName(){
		return name;
	}

	public void disallow(Result result, String message){
		this.message = message;
	}
}
