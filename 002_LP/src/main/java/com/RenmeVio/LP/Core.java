/*
 * Keeps players on a Bukkit server locked until they enter a password, with passwords stored in
 * the plugin config and keyed by each player's UUID string. On join, a player who is op or holds
 * the permission is added to the shared static loggedout list. While the UUID is in that list, the
 * event handlers cancel movement, chat, most commands, block and item actions, bed entry,
 * teleports and damage. /register stores a salted PBKDF2 string and /login checks a password
 * through matches, and both remove the UUID from the list; /logout adds it back, and
 * /changepassword replaces the stored string once the old password matches.
 */
package com.RenmeVio.LP;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import net.md_5.bungee.api.ChatColor;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerBedEnterEvent;
import org.bukkit.event.player.PlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.plugin.java.JavaPlugin;

public class Core extends JavaPlugin implements Listener {
	/**
	 * UUID strings of players who still have to log in or register; every command branch and every
	 * event handler reads or changes this one list, and contains is a linear scan.
	 */
	public static List<String> loggedout = new ArrayList<String>();
	/**
	 * Permission node that both the commands and the join handler test.
	 */
	public static String permission = "COP.Password";
	@Override
	public void onEnable() {
		// Without this registration none of the @EventHandler methods below would ever run.
		getServer().getPluginManager().registerEvents(this, this);
		loadConfiguration();
	}

	@Override
	public void onDisable() {
	}
	public void loadConfiguration() {
		// Copies default values into the live config and writes it out, so keys such as
		// Password-Size and Password-Bigger-Than-Length appear in the saved file.
		getConfig().options().copyDefaults(true);
		saveConfig();
	}
	@Override
	public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
		// Each branch handles one command name, and only for a Player sender. It returns true even
		// when the permission or the argument is missing, so Bukkit prints no usage text; it
		// returns false for console senders and for other names.
		FileConfiguration config = getConfig();
		if ((cmd.getName().equalsIgnoreCase("login")) && (sender instanceof Player)) {
			Player player = (Player) sender;
			if (player.hasPermission(permission)) {
	            	// A player who is not in the list gets "Already logged in" and no password
	            	// check.
	            	if (loggedout.contains(player.getUniqueId().toString())) {
		            	if (args.length >= 1) {
		    				// For a player with no stored entry, config.get yields null, and
		    				// matches then compares the password with null, which is false, so the
		    				// login is refused.
		    				if (matches(args[0], config.get(player.getUniqueId().toString()))) {
		    					loggedout.remove(player.getUniqueId().toString());
		    					player.sendMessage(ChatColor.GREEN + "Successfully logged in!");
		    				} else {
		    					player.sendMessage(ChatColor.RED + "The password, " + args[0] + " does not match the right password!");
		    				}
		            	}
	            	} else {
	            		player.sendMessage(ChatColor.GREEN + "Already logged in!");
	            	}
            }
			return true;
		}
		if ((cmd.getName().equalsIgnoreCase("logout")) && (sender instanceof Player)) {
			Player player = (Player) sender;
			if (player.hasPermission(permission)) {
				// Adds the UUID whether or not the player has registered; afterwards the handlers
				// prompt for /register or /login to match.
				loggedout.add(player.getUniqueId().toString());
			}
			return true;
		}
		if ((cmd.getName().equalsIgnoreCase("register")) && (sender instanceof Player)) {
			Player player = (Player) sender;
			if (player.hasPermission(permission)) {
	            	// Registration happens only once per UUID; changing an existing password goes
	            	// through /changepassword.
	            	if (!config.contains(player.getUniqueId().toString())) {
	                	if (args.length >= 1) {
	                		loggedout.remove(player.getUniqueId().toString());
                			player.sendMessage(ChatColor.GOLD + "Password set as: " + args[0]);
	                		// hash draws a fresh salt, so two players with the same password get
	                		// different stored strings.
	                		config.set(player.getUniqueId().toString(), hash(args[0]));
	        				saveConfig();
	                	}
	            	} else {
	            		player.sendMessage(ChatColor.RED + "User already registered!");
	            	}
            }
			return true;
		}
		if ((cmd.getName().equalsIgnoreCase("changepassword")) && (sender instanceof Player)) {
			Player player = (Player) sender;
			if (player.hasPermission(permission)) {
	            	if (config.contains(player.getUniqueId().toString())) {
	                	if (args.length >= 1) {
	                		if (matches(args[0], config.get(player.getUniqueId().toString()))) {
		                    	if (args.length >= 2) {
		                    		// When Password-Size is false, any new password is accepted,
		                    		// even one character long.
		                    		if (getConfig().getBoolean("Password-Size")) {

		                   		        // length > n - 1 is the same as length >= n; with n = 8, a
		                   		        // 7-character password is refused and an 8-character one
		                   		        // is stored.
		                   		        if ((args[1].length() > getConfig().getInt("Password-Bigger-Than-Length") - 1)) {
						            		config.set(player.getUniqueId().toString(), hash(args[1]));
						    				saveConfig();
						        			player.sendMessage(ChatColor.GOLD + "Password set as: " + args[1]);
		                   		        } else {
		                			        player.sendMessage(ChatColor.GOLD + "Please use a password with more than " + (getConfig().getInt("Password-Bigger-Than-Length") - 1) + " letters/numbers/symbols");
		                   		        }
		                    		} else {
					            		config.set(player.getUniqueId().toString(), hash(args[1]));
					    				saveConfig();
					        			player.sendMessage(ChatColor.GOLD + "Password set as: " + args[1]);
		                    		}
		                    	}
	                		}
	                	}
	            	} else {
	            		player.sendMessage(ChatColor.RED + "You are not registered!");
	            	}
            }
			return true;
		}
		return false;
	}

	// The stored form of a password: "PBKDF2$" salt "$" hash, both in Base64
	public String hash(String password, byte[] salt) {
		try {
			// PBKDF2-HMAC-SHA256 with 65536 iterations and a 256-bit key gives 32 bytes, which
			// Base64 turns into 44 characters; the 16-byte salt turns into 24.
			byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(new PBEKeySpec(password.toCharArray(), salt, 65536, 256)).getEncoded();
			return "PBKDF2$" + Base64.getEncoder().encodeToString(salt) + "$" + Base64.getEncoder().encodeToString(key);
		} catch (GeneralSecurityException e) {
			// Wraps the checked exception (for example, a missing algorithm) so callers such as
			// onCommand need no throws clause.
			throw new IllegalStateException(e);
		}
	}

	public String hash(String password) {
		byte[] salt = new byte[16];
		// A new SecureRandom gives 16 unpredictable salt bytes for each registration or password
		// change.
		new SecureRandom().nextBytes(salt);
		return hash(password, salt);
	}

	// A password stored before hashing is still compared as it stands
	public boolean matches(String password, Object stored) {
		// Anything that is not a String, including null, also falls through to equals, which
		// returns false for null.
		if (!(stored instanceof String) || !((String) stored).startsWith("PBKDF2$"))
			return password.equals(stored);
		// Split on "$", index 0 is "PBKDF2" and index 1 the salt, because the Base64 alphabet has
		// no "$"; the candidate is re-hashed with that salt and the whole string is compared.
		return hash(password, Base64.getDecoder().decode(((String) stored).split("\\$")[1])).equals(stored);
	}

	@EventHandler
	public void onJoin(PlayerJoinEvent e) {
		// Ops are let in here without the permission, but the commands themselves test only the
		// permission.
		if ((e.getPlayer().isOp()) || (e.getPlayer().hasPermission(permission))) {
			if (getConfig().contains(e.getPlayer().getUniqueId().toString())) {
				// Both branches lock the player; they differ only in the prompt, which depends on
				// whether a stored password exists.
				loggedout.add(e.getPlayer().getUniqueId().toString());
				e.getPlayer().sendMessage(ChatColor.GOLD + "Please login using /login <Password>");
			} else {
				loggedout.add(e.getPlayer().getUniqueId().toString());
				e.getPlayer().sendMessage(ChatColor.GOLD + "Please register using /register <Password>");
			}
		}
	}
	
	@EventHandler
	public void onLeave(PlayerQuitEvent e) {
		// Clearing the entry on quit means each new session starts from the join handler's
		// decision.
		loggedout.remove(e.getPlayer().getUniqueId().toString());
	}
	
	@EventHandler
	public void onMove(PlayerMoveEvent e) {
		// Cancelling every move event also blocks looking around, and the prompt is sent again on
		// every event; the other handlers repeat this check and prompt.
		if (loggedout.contains(e.getPlayer().getUniqueId().toString())) {
			if (getConfig().contains(e.getPlayer().getUniqueId().toString())) {
				e.setCancelled(true);
				e.getPlayer().sendMessage(ChatColor.GOLD + "Please login using /login <Password>");
			} else {
				e.setCancelled(true);
				e.getPlayer().sendMessage(ChatColor.GOLD + "Please register using /register <Password>");
			}
		}
	}
	
	@EventHandler
	public void onChat(PlayerChatEvent e) {
		// Chat is cancelled before other players see it.
		if (loggedout.contains(e.getPlayer().getUniqueId().toString())) {
			if (getConfig().contains(e.getPlayer().getUniqueId().toString())) {
				e.setCancelled(true);
				e.getPlayer().sendMessage(ChatColor.GOLD + "Please login using /login <Password>");
			} else {
				e.setCancelled(true);
				e.getPlayer().sendMessage(ChatColor.GOLD + "Please register using /register <Password>");
			}
		}
	}
	
	@EventHandler
	public void command(PlayerCommandPreprocessEvent e) {
		// The prefix test is case-sensitive and allows anything that begins with /login or
		// /register; every other command, including /logout and /changepassword, is blocked while
		// locked.
		if ((loggedout.contains(e.getPlayer().getUniqueId().toString())) && (!e.getMessage().startsWith("/register")) && (!e.getMessage().startsWith("/login"))) {
			if (getConfig().contains(e.getPlayer().getUniqueId().toString())) {
				e.setCancelled(true);
				e.getPlayer().sendMessage(ChatColor.GOLD + "Please login using /login <Password>");
			} else {
				e.setCancelled(true);
				e.getPlayer().sendMessage(ChatColor.GOLD + "Please register using /register <Password>");
			}
		}
	}
	
	@EventHandler
	public void onBreak(BlockBreakEvent e) {
		// Stops a locked player from breaking blocks.
		if (loggedout.contains(e.getPlayer().getUniqueId().toString())) {
			if (getConfig().contains(e.getPlayer().getUniqueId().toString())) {
				e.setCancelled(true);
				e.getPlayer().sendMessage(ChatColor.GOLD + "Please login using /login <Password>");
			} else {
				e.setCancelled(true);
				e.getPlayer().sendMessage(ChatColor.GOLD + "Please register using /register <Password>");
			}
		}
	}
	
	@EventHandler
	public void onPlace(BlockPlaceEvent e) {
		// Stops a locked player from placing blocks.
		if (loggedout.contains(e.getPlayer().getUniqueId().toString())) {
			if (getConfig().contains(e.getPlayer().getUniqueId().toString())) {
				e.setCancelled(true);
				e.getPlayer().sendMessage(ChatColor.GOLD + "Please login using /login <Password>");
			} else {
				e.setCancelled(true);
				e.getPlayer().sendMessage(ChatColor.GOLD + "Please register using /register <Password>");
			}
		}
	}
	
	@EventHandler
	public void onDrop(PlayerDropItemEvent e) {
		// Keeps the item in the inventory of a locked player.
		if (loggedout.contains(e.getPlayer().getUniqueId().toString())) {
			if (getConfig().contains(e.getPlayer().getUniqueId().toString())) {
				e.setCancelled(true);
				e.getPlayer().sendMessage(ChatColor.GOLD + "Please login using /login <Password>");
			} else {
				e.setCancelled(true);
				e.getPlayer().sendMessage(ChatColor.GOLD + "Please register using /register <Password>");
			}
		}
	}
	
	@EventHandler
	public void onInteract(PlayerInteractEvent e) {
		// Cancels clicks on blocks and in the air for a locked player.
		if (loggedout.contains(e.getPlayer().getUniqueId().toString())) {
			if (getConfig().contains(e.getPlayer().getUniqueId().toString())) {
				e.setCancelled(true);
				e.getPlayer().sendMessage(ChatColor.GOLD + "Please login using /login <Password>");
			} else {
				e.setCancelled(true);
				e.getPlayer().sendMessage(ChatColor.GOLD + "Please register using /register <Password>");
			}
		}
	}
	
	@EventHandler
	public void onBed(PlayerBedEnterEvent e) {
		// Stops a locked player from sleeping.
		if (loggedout.contains(e.getPlayer().getUniqueId().toString())) {
			if (getConfig().contains(e.getPlayer().getUniqueId().toString())) {
				e.setCancelled(true);
				e.getPlayer().sendMessage(ChatColor.GOLD + "Please login using /login <Password>");
			} else {
				e.setCancelled(true);
				e.getPlayer().sendMessage(ChatColor.GOLD + "Please register using /register <Password>");
			}
		}
	}

	@EventHandler
	public void onDamage(EntityDamageByEntityEvent e) {
		if (e.getEntity() instanceof Player) {
			// Attacks on a locked player are cancelled silently, since the attacker may not be a
			// player to prompt.
			if (loggedout.contains(e.getEntity().getUniqueId().toString())) {
				e.setCancelled(true);
			}
		}
	}
	
	@EventHandler
	public void onTeleport(PlayerTeleportEvent e) {
		// Blocks every teleport, including ones started by other plugins or commands.
		if (loggedout.contains(e.getPlayer().getUniqueId().toString())) {
			if (getConfig().contains(e.getPlayer().getUniqueId().toString())) {
				e.setCancelled(true);
				e.getPlayer().sendMessage(ChatColor.GOLD + "Please login using /login <Password>");
			} else {
				e.setCancelled(true);
				e.getPlayer().sendMessage(ChatColor.GOLD + "Please register using /register <Password>");
			}
		}
	}
	
	@EventHandler
	public void onAnyDamage(EntityDamageEvent e) {
		if (e.getEntity() instanceof Player) {
			// Covers damage of any cause, such as falls or fire, so a locked player cannot die
			// while waiting to log in.
			if (loggedout.contains(e.getEntity().getUniqueId().toString())) {
				e.setCancelled(true);
			}
		}
	}
}
