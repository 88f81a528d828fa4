// Stand-in server (not a Minecraft server): a player driven by typed lines.
package standin;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.bukkit.entity.Player;

public class StandInPlayer implements Player {
	final String name;
	final UUID uuid;
	final InetSocketAddress address;
	boolean op;
	private final StandInServer server;

	StandInPlayer(StandInServer server, String name, boolean op, String address) {
		this.server = server;
		this.name = name;
		this.op = op;
		this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
		// The port is fixed at 25565 and the host left unresolved, unlike Bukkit, whose getAddress
		// gives the player's real remote socket address.
		this.address = InetSocketAddress.createUnresolved(address, 25565);
	}

	@Override
	public void sendMessage(String message) {
		server.out.println("[" + name + "] " + message);
	}

	/** Operators have every permission; others none. */
	@Override
	public boolean hasPermission(String permission) {
		return op;
	}

	@Override
	public boolean isOp() {
		return op;
	}

	@Override
	public void kickPlayer(String reason) {
		server.out.println("[" + name + " kicked] " + reason);
		server.leave(this);
	}

	@Override
	public InetSocketAddress getAddress() {
		return address;
	}

	@Override
	public UUID getUniqueId() {
		return uuid;
	}
}
