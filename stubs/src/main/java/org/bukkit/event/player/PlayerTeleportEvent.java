// Stand-in for the Bukkit API (no registry serves it): only what the LP plug-in calls.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public class PlayerTeleportEvent extends PlayerEvent implements Cancellable {
	public PlayerTeleportEvent(Player player) {
		super(player);
	}
}
