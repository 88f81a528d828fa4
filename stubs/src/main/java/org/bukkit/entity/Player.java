// Stand-in for the Bukkit API (no registry serves it): only what the LP plug-in calls.
package org.bukkit.entity;

import java.net.InetSocketAddress;

import org.bukkit.command.CommandSender;

public interface Player extends CommandSender, Entity {
	boolean isOp();

	void kickPlayer(String message);

	InetSocketAddress getAddress();
}
