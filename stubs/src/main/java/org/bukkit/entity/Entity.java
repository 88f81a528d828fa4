// Stand-in for the Bukkit API (no registry serves it): only what the LP plug-in calls.
package org.bukkit.entity;

import java.util.UUID;

public interface Entity {
	UUID getUniqueId();
}
