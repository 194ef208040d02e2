/*
 * Enforces the IP whitelist at login and captures the proxy address while setup mode is on. In
 * setup mode, onPlayerLogin records each login address by player UUID and delays its check by 20
 * ticks. When that player registers the BungeeCord channel, the whitelist becomes the recorded
 * address and setup mode ends, so the delayed task then checks against the new list.
 */
package me.DrateVio.lp.events;

import com.google.common.collect.Lists;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import me.DrateVio.lp.LPMain;
import me.DrateVio.lp.apis.ColorAPI;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.event.player.PlayerRegisterChannelEvent;

public class PlayerJoinHandler implements Listener {

	/**
	 * Login addresses keyed by player UUID, filled only while setup mode is on.
	 */
	Map<UUID, InetAddress> addresses = new HashMap<>();
	
	@EventHandler
	public void onPlayerChannelRegistered(PlayerRegisterChannelEvent ev){
		// In setup mode, the address of the first connection through the proxy becomes the only whitelisted IP
		if(LPMain.getCore().getConfig().getBoolean("settings.Modes.setup", false) && ev.getChannel().equals("BungeeCord")){
			// Replaces the whole list with this one address. onPlayerLogin must already have
			// stored the player's address, which it does whenever setup mode is on at login.
			LPMain.getCore().getConfig().set("settings.Whitelisted-IPs", Lists.newArrayList(addresses.get(ev.getPlayer().getUniqueId()).getHostAddress()));
			LPMain.getCore().getConfig().set("settings.Modes.setup", false);
			LPMain.getCore().saveConfig();
		}
	}
	
	@EventHandler
	public void onPlayerPreLogin(AsyncPlayerPreLoginEvent e){
		// Refuses a connection whose name matches an online player's name ignoring case, such as
		// 'Steve' while 'steve' is online.
		for(Player p : Bukkit.getOnlinePlayers()){
			if(p.getName().equalsIgnoreCase(e.getName())){
				e.disallow(AsyncPlayerPreLoginEvent.Result.KICK_OTHER, ColorAPI.color(LPMain.getCore().getConfig().getString("messages.Kick-Message")));
			}
		}
	}
	
	/**
	 * HIGHEST priority with ignoreCancelled runs after other listeners and skips logins they
	 * already denied.
	 */
	@EventHandler(ignoreCancelled=true, priority=EventPriority.HIGHEST)
	public void onPlayerLogin(PlayerLoginEvent e){
		Player p = e.getPlayer();
		// getRealAddress is the connection's actual source address, so behind a proxy this is the
		// proxy's IP.
		final InetAddress addr = e.getRealAddress();
		LPMain.getCore().debug(ColorAPI.color(LPMain.getCore().getConfig().getString("messages.Debug-Join-Message").replace("%name%", p.getName()).replace("%ip%", "" + addr)));
		if(LPMain.getCore().getConfig().getBoolean("settings.Modes.setup", false)){
			addresses.put(p.getUniqueId(), addr);
			// The 20-tick delay gives the client time to register the BungeeCord channel, which
			// may end setup mode before the check runs.
			LPMain.getCore().getServer().getScheduler().scheduleSyncDelayedTask(LPMain.getCore(), new Runnable(){

				@Override
				public void run() {
					// If setup mode is still on, the player is kicked with the setup message.
					// Otherwise the address is checked against the list that may just have been
					// set.
					if(LPMain.getCore().getConfig().getBoolean("settings.Modes.setup", false)){
						e.getPlayer().kickPlayer(ColorAPI.color(LPMain.getCore().getConfig().getString("messages.Server-Is-In-Setup-Mode")));
					}else{
						if(!LPMain.getCore().allow(addr)){
							e.getPlayer().kickPlayer(ColorAPI.color(LPMain.getCore().getConfig().getString("messages.Kick-Message")));
						}
					}
				}
				
			}, 20L);
		} else {
			// Outside setup mode, the login is denied before the player ever joins.
			if(!LPMain.getCore().allow(addr)){
				e.disallow(PlayerLoginEvent.Result.KICK_OTHER, ColorAPI.color(LPMain.getCore().getConfig().getString("messages.Kick-Message")));
			}
		}
	}
	
}
