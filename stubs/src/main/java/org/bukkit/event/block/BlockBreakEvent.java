// Stand-in for the Bukkit API (no registry serves it): only what the LP plug-in calls.
// Its block is left out, as the plug-in never asks for it.
package org.bukkit.event.block;

import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerEvent;

public class BlockBreakEvent extends PlayerEvent {
	public BlockBreakEvent(Player player) {
		super(player);
	}
}
