// Stand-in for the Bukkit API (no registry serves it): only what the LP plug-in calls.
package org.bukkit.event;

public abstract class Event {
	private boolean cancelled;

	/** The server reports this for the events of typed lines; join and quit are never cancelled. */
	public boolean isCancelled() {
		return cancelled;
	}

	public void setCancelled(boolean cancel) {
		cancelled = cancel;
	}
}
