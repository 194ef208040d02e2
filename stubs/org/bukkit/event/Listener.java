// Stand-in for the Bukkit API: holds @EventHandler methods.
package org.bukkit.event;

public interface Listener {
}
