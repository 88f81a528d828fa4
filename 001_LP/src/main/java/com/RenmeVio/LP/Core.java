/*
 * Puts players behind a password login. On join, an op or a holder of the permission goes into the
 * in-memory loggedout list of UUID strings and is told to log in or to register, depending on
 * whether passwords.yml holds their UUID. While a player is listed, the event handlers cancel
 * moving, chatting, most commands, breaking, placing, dropping, interacting, sleeping and damage.
 * The login, register, logout and changepassword commands change that list and mirror each
 * player's state into temp.yml, so onEnable can rebuild the list for players still online.
 * Passwords are stored as salted PBKDF2 strings, and message texts are static fields read from
 * messages.yml.
 */
package com.RenmeVio.LP;

import java.io.File;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import net.md_5.bungee.api.ChatColor;

import org.apache.commons.codec.binary.Base64;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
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
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The plugin is its own listener and registers itself in onEnable.
 */
public class Core extends JavaPlugin implements Listener {

	/**
	 * UUID strings of restricted players, shared by every handler and command. add() never checks
	 * for an existing entry, and remove() drops only the first matching one.
	 */
	public static List<String> loggedout = new ArrayList<String>();
	/**
	 * Checked by every command; onJoin also accepts op status.
	 */
	public static String permission = "COP.Password";
	/**
	 * Message templates stay null until onEnable or loadStrings reads them. PasswordSetAs and
	 * IncorrectPassword may hold %p, which is replaced by the typed password, and TooSmallPassword
	 * may hold %l, which is replaced by the minimum length.
	 */
	public static String NotRegistered;
	public static String PleaseLogin;
	public static String PleaseRegister;
	public static String AlreadyRegistered;
	public static String SuccessLogin;
	public static String AlreadyLoggedIn;
	public static String IncorrectPassword;
	public static String PasswordSetAs;
	public static String TooSmallPassword;
	
	/**
	 * Seconds counted by the runTick timer; it is set to 100 once messages load, so it never
	 * equals 10 again.
	 */
	public int wait = 0;
	
	@Override
	public void onEnable(){
		// Creating each singleton here copies its file from the jar if needed and loads it before
		// any event uses it.
		PasswordConfig.getConfig();
		TempConfig tconfig = TempConfig.getConfig();
		MessagesConfig.getConfig();
		AdminConfig.getConfig();
		
		// Only online players whose temp.yml state is "login" or "register" are listed again;
		// anyone else is left unrestricted.
		for(Player player: this.getServer().getOnlinePlayers()){
			if(tconfig.contains(player.getUniqueId().toString())){
				if(tconfig.getString(player.getUniqueId().toString()).equalsIgnoreCase("login")){
					loggedout.add(player.getUniqueId().toString());
				}
				else if(tconfig.getString(player.getUniqueId().toString()).equalsIgnoreCase("register")){
					loggedout.add(player.getUniqueId().toString());
				}
			}
		}
		
		
		
		// On first boot the strings are read later by runTick. Otherwise they are read now, and
		// they stay null if messages.yml is missing.
		if(this.getConfig().getBoolean("First-time-booting") == true){
			this.getLogger().info("This is your first time using the plugin! We will setup your messages.yml. Wait 10 seconds!");
			runTick();
		}
		else {
		    File f = new File(this.getDataFolder() + File.separator + "messages.yml");
			FileConfiguration config = YamlConfiguration.loadConfiguration(f);
			if(f.exists()){
				NotRegistered = config.getString("You-are-not-registered");
				PleaseLogin = config.getString("Please-login-message");
				PleaseRegister = config.getString("Please-register-message");
				AlreadyRegistered = config.getString("User-already-registered");
				AlreadyLoggedIn = config.getString("Already-logged-in");
				SuccessLogin = config.getString("Successfully-logged-in");
				IncorrectPassword = config.getString("Incorrect-password");
				PasswordSetAs = config.getString("Password-set-as");
				TooSmallPassword = config.getString("Too-small-password");
			}
			else {
				this.getLogger().info("The file messages.yml does not exist! Please change First-time-booting in config.yml to true, and restart!");
			}
		}
		
		// Handlers are registered only after the list has been rebuilt.
		this.getServer().getPluginManager().registerEvents(this, this);
		this.loadConfiguration();
	}
	
	/**
	 * Performs the same reads as onEnable's else branch, plus a success log, and is called from
	 * runTick. A key missing from the file leaves its field null.
	 */
	public void loadStrings(){
		 File f = new File(this.getDataFolder() + File.separator + "messages.yml");
		FileConfiguration config = YamlConfiguration.loadConfiguration(f);
		if(f.exists()){
			NotRegistered = config.getString("You-are-not-registered");
			PleaseLogin = config.getString("Please-login-message");
			PleaseRegister = config.getString("Please-register-message");
			AlreadyRegistered = config.getString("User-already-registered");
			AlreadyLoggedIn = config.getString("Already-logged-in");
			SuccessLogin = config.getString("Successfully-logged-in");
			IncorrectPassword = config.getString("Incorrect-password");
			PasswordSetAs = config.getString("Password-set-as");
			TooSmallPassword = config.getString("Too-small-password");
			this.getLogger().info("Messages were setup successfully!");
		}
		else {
			this.getLogger().info("The file messages.yml does not exist! Please change First-time-booting in config.yml to true, and reload!");
		}
	}
	
	@Override
	public void onDisable(){
		
	}
	/**
	 * Writes config.yml with any bundled default keys copied in, such as Allow-logout-with-command
	 * and Password-Size.
	 */
	public void loadConfiguration(){
		this.getConfig().options().copyDefaults(true);
		this.saveConfig();
	}
	/**
	 * Commands run only for Player senders; any other sender falls through to false. Each matched
	 * command returns true, so Bukkit shows no usage text. messages is re-read on every call so
	 * that templates changed by placeholder substitution can be restored.
	 */
	public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
		PasswordConfig pconfig = PasswordConfig.getConfig();
		File f = new File(this.getDataFolder() + File.separator + "messages.yml");
		FileConfiguration messages = YamlConfiguration.loadConfiguration(f);
		
		this.getConfig();
		// Login works only while the player is listed; a player who is not listed gets
		// AlreadyLoggedIn, whether or not they are registered. With no argument, nothing is sent.
		if(cmd.getName().equalsIgnoreCase("login") && sender instanceof Player){
			Player player = (Player) sender;
	
				if(player.hasPermission(permission)){
						if(loggedout.contains(player.getUniqueId().toString())){
							if(args.length >= 1){
								// For an unregistered player pconfig.get returns null, and matches
								// then compares the password with null, which gives false.
								if(matches(args[0], pconfig.get(player.getUniqueId().toString()))){
										loggedout.remove(player.getUniqueId().toString());
										TempConfig tconfig = TempConfig.getConfig();
										tconfig.getConfig();
										// Setting the key to null removes it from temp.yml, so a
										// later onEnable won't list this player again.
										tconfig.set(player.getUniqueId().toString(), null);
										tconfig.saveConfig();
									player.sendMessage(SuccessLogin);
								}
								else {
									if(IncorrectPassword != null){
										// The shared template is overwritten with the substituted
										// text, sent, and then restored from messages.yml. For
										// example, a template containing "%p" with args[0] "abc"
										// shows "abc" in its place.
										IncorrectPassword = IncorrectPassword.replace("%p", args[0]);
										player.sendMessage(IncorrectPassword);
										IncorrectPassword = messages.getString("Incorrect-password");
									}
								}
							}
						}
						else {
							player.sendMessage(AlreadyLoggedIn);
						}
				
					
				}
				
			return true;
		}
		if(cmd.getName().equalsIgnoreCase("logout") && sender instanceof Player){
			Player player = (Player) sender;
			
			// With the flag true but no permission, nothing changes and nothing is sent.
			if(this.getConfig().getBoolean("Allow-logout-with-command") == true){
				if(player.hasPermission(permission)){
					loggedout.add(player.getUniqueId().toString());
					TempConfig tconfig = TempConfig.getConfig();
					tconfig.getConfig();
					tconfig.set(player.getUniqueId().toString(), "login");
					tconfig.saveConfig();
				}
			}
			else {
				player.sendMessage("Command Disabled!");
			}
			return true;
		}
		if(cmd.getName().equalsIgnoreCase("register") && sender instanceof Player){
			Player player = (Player) sender;
			
				if(player.hasPermission(permission)){
						// Registration is refused when passwords.yml already holds the UUID. With
						// no argument nothing happens, and no minimum length is checked here.
						if(!pconfig.contains(player.getUniqueId().toString())){
							if(args.length >= 1){
									// The player becomes unrestricted and sees the message before
									// the hash is written to passwords.yml.
									loggedout.remove(player.getUniqueId().toString());
									TempConfig tconfig = TempConfig.getConfig();
									tconfig.getConfig();
									tconfig.set(player.getUniqueId().toString(), null);
									tconfig.saveConfig();
									if(PasswordSetAs != null){
										PasswordSetAs = PasswordSetAs.replace("%p", args[0]);
										player.sendMessage(PasswordSetAs);
										PasswordSetAs = messages.getString("Password-set-as");
									}
									// Each hash uses a fresh random salt, so registering the same
									// password twice gives different stored strings.
									pconfig.set(player.getUniqueId().toString(), hash(args[0]));
									pconfig.saveConfig();
							}
						}
						else {
							player.sendMessage(AlreadyRegistered);
						}
				}
			
			return true;
		}
		if(cmd.getName().equalsIgnoreCase("changepassword") && sender instanceof Player){
			Player player = (Player) sender;
			
				if(player.hasPermission(permission)){
						if(pconfig.contains(player.getUniqueId().toString())){
							if(args.length >= 1){
								// args[0] must match the current password and args[1] is the new
								// one. A wrong old password or a missing new one sends nothing.
								if(matches(args[0], pconfig.get(player.getUniqueId().toString()))){
									if(args.length >= 2){
										if(this.getConfig().getBoolean("Password-Size") == true){
											// The length must be at least the configured value.
											// With 6, "abcdef" is accepted and "abcde" gets
											// TooSmallPassword.
											if(args[1].length() >= this.getConfig().getInt("Password-Bigger-Than-Length")){
												pconfig.set(player.getUniqueId().toString(), hash(args[1]));
												pconfig.saveConfig();
												if(PasswordSetAs != null){
													PasswordSetAs = PasswordSetAs.replace("%p", args[1]);
													player.sendMessage(PasswordSetAs);
													PasswordSetAs = messages.getString("Password-set-as");
												}
											}
											else {
												if(TooSmallPassword != null){
													// %l becomes the configured value's string form, for
													// example "6".
													TooSmallPassword = TooSmallPassword.replace("%l", this.getConfig().get("Password-Bigger-Than-Length").toString());
													player.sendMessage(TooSmallPassword);
													TooSmallPassword = messages.getString("Too-small-password");
												}
											}
										}
										else{
											pconfig.set(player.getUniqueId().toString(), hash(args[1]));
											pconfig.saveConfig();
											if(PasswordSetAs != null){
												PasswordSetAs = PasswordSetAs.replace("%p", args[1]);
												player.sendMessage(PasswordSetAs);
												PasswordSetAs = messages.getString("Password-set-as");
											}
										}
									}
								}
							}
						}
						else {
							player.sendMessage(NotRegistered);
						}
					
				}
			
			return true;
		}
		
		return false;
	}
	@EventHandler
	public void onJoin(PlayerJoinEvent e){
		AdminConfig aconf = AdminConfig.getConfig();
		// When Enabled is true and the UUID is a key in Admins.yml, the player is kicked unless
		// their address string equals the stored value. Because the comparison is String.equals, a
		// non-string YAML value never matches. return skips the login gating.
		if(aconf.getBoolean("Enabled")){
			if(aconf.contains(e.getPlayer().getUniqueId().toString())){
				if(!(this.getIp(e.getPlayer()).equals(aconf.get(e.getPlayer().getUniqueId().toString())))){
					e.getPlayer().kickPlayer(ChatColor.RED + "The IP " + this.getIp(e.getPlayer()) + " does not match the given one in the config!");
					return;
				}
			}
		}
		PasswordConfig pconfig = PasswordConfig.getConfig();
		// Players who are neither op nor permitted are never listed, so no handler restricts them.
		if(e.getPlayer().isOp()||e.getPlayer().hasPermission(permission)){
		if(pconfig.contains(e.getPlayer().getUniqueId().toString())){
			loggedout.add(e.getPlayer().getUniqueId().toString());
			e.getPlayer().sendMessage(PleaseLogin);
			TempConfig tconfig = TempConfig.getConfig();
			tconfig.getConfig();
			// The state ("login" or "register") is saved so onEnable can rebuild the list after a
			// plugin reload.
			tconfig.set(e.getPlayer().getUniqueId().toString(), "login");
			tconfig.saveConfig();
		}
		else {
			loggedout.add(e.getPlayer().getUniqueId().toString());
			e.getPlayer().sendMessage(PleaseRegister);
			TempConfig tconfig = TempConfig.getConfig();
			tconfig.getConfig();
			tconfig.set(e.getPlayer().getUniqueId().toString(), "register");
			tconfig.saveConfig();
		}
		}
	}
	@EventHandler
	public void onLeave(PlayerQuitEvent e){
		// Quitting clears both the list and temp.yml, so the next join starts again from onJoin's
		// checks.
		loggedout.remove(e.getPlayer().getUniqueId().toString());
		TempConfig tconfig = TempConfig.getConfig();
		tconfig.getConfig();
		tconfig.set(e.getPlayer().getUniqueId().toString(), null);
		tconfig.saveConfig();
	}
	@EventHandler
	public void onMove(PlayerMoveEvent e){
		PasswordConfig pconfig = PasswordConfig.getConfig();
		pconfig.getConfig();
		// The handlers below share this pattern: only listed players are affected, registered ones
		// are told to log in, and the rest are told to register. Move events fire often, so the
		// reminder repeats with every blocked move.
		if(loggedout.contains(e.getPlayer().getUniqueId().toString())){
			if(pconfig.contains(e.getPlayer().getUniqueId().toString())){
				e.setCancelled(true);
				
				e.getPlayer().sendMessage(PleaseLogin);
			}
			else {
				e.setCancelled(true);
				e.getPlayer().sendMessage(PleaseRegister);
			}
		}
	}
	@EventHandler
	public void onChat(PlayerChatEvent e){
		PasswordConfig pconfig = PasswordConfig.getConfig();
		pconfig.getConfig();
		if(loggedout.contains(e.getPlayer().getUniqueId().toString())){
			if(pconfig.contains(e.getPlayer().getUniqueId().toString())){
				e.setCancelled(true);
				
				e.getPlayer().sendMessage(PleaseLogin);
			}
			else {
				e.setCancelled(true);
				e.getPlayer().sendMessage(PleaseRegister);
			}
		}
		
	}
	@EventHandler
	public void command(PlayerCommandPreprocessEvent e){
		PasswordConfig pconfig = PasswordConfig.getConfig();
		pconfig.getConfig();
		if(loggedout.contains(e.getPlayer().getUniqueId().toString())){
		// This is a case-sensitive prefix test on the raw message, so "/login abc" passes, "/Login
		// abc" is cancelled, and /logout and /changepassword are cancelled too.
		if((!e.getMessage().startsWith("/register"))&&(!e.getMessage().startsWith("/login"))){
			if(pconfig.contains(e.getPlayer().getUniqueId().toString())){
				e.setCancelled(true);
				
				e.getPlayer().sendMessage(PleaseLogin);
			}
			else {
				e.setCancelled(true);
				e.getPlayer().sendMessage(PleaseRegister);
			}
		}
		}
	}
	@EventHandler
	public void onBreak(BlockBreakEvent e){
		PasswordConfig pconfig = PasswordConfig.getConfig();
		pconfig.getConfig();
		if(loggedout.contains(e.getPlayer().getUniqueId().toString())){
			if(pconfig.contains(e.getPlayer().getUniqueId().toString())){
				e.setCancelled(true);
				
				e.getPlayer().sendMessage(PleaseLogin);
			}
			else {
				e.setCancelled(true);
				e.getPlayer().sendMessage(PleaseRegister);
			}
		}
	}
	@EventHandler
	public void onPlace(BlockPlaceEvent e){
		PasswordConfig pconfig = PasswordConfig.getConfig();
		pconfig.getConfig();
		if(loggedout.contains(e.getPlayer().getUniqueId().toString())){
			if(pconfig.contains(e.getPlayer().getUniqueId().toString())){
				e.setCancelled(true);
				
				e.getPlayer().sendMessage(PleaseLogin);
			}
			else {
				e.setCancelled(true);
				e.getPlayer().sendMessage(PleaseRegister);
			}
		}
	}
	@EventHandler
	public void onDrop(PlayerDropItemEvent e){
		PasswordConfig pconfig = PasswordConfig.getConfig();
		pconfig.getConfig();
		if(loggedout.contains(e.getPlayer().getUniqueId().toString())){
			if(pconfig.contains(e.getPlayer().getUniqueId().toString())){
				e.setCancelled(true);
				
				e.getPlayer().sendMessage(PleaseLogin);
			}
			else {
				e.setCancelled(true);
				e.getPlayer().sendMessage(PleaseRegister);
			}
		}
	}
	@EventHandler
	public void onInteract(PlayerInteractEvent e) {
		PasswordConfig pconfig = PasswordConfig.getConfig();
		pconfig.getConfig();
		
		if (loggedout.contains(e.getPlayer().getUniqueId().toString())) {
			if (pconfig.contains(e.getPlayer().getUniqueId().toString())) {
				e.setCancelled(true);
				e.getPlayer().sendMessage(PleaseLogin);
			} else {
				e.setCancelled(true);
				e.getPlayer().sendMessage(PleaseRegister);
			}
		}

	}
	@EventHandler
	public void onBed(PlayerBedEnterEvent e){
		
		PasswordConfig pconfig = PasswordConfig.getConfig();
		pconfig.getConfig();
		if(loggedout.contains(e.getPlayer().getUniqueId().toString())){
			if(pconfig.contains(e.getPlayer().getUniqueId().toString()))
			{
				e.setCancelled(true);
				e.getPlayer().sendMessage(PleaseLogin);
			}
			else {
				e.setCancelled(true);
				e.getPlayer().sendMessage(PleaseRegister);
			}
		}
	}
	@EventHandler
	public void onDamage(EntityDamageByEntityEvent e){
		if(e.getEntity() instanceof Player){
			// Damage to a listed player is cancelled without a message.
			if(loggedout.contains(e.getEntity().getUniqueId().toString())){
				e.setCancelled(true);
			}
		}
	}
	@EventHandler
	public void onAnyDamage(EntityDamageEvent e){
		if(e.getEntity() instanceof Player){
			if(loggedout.contains(e.getEntity().getUniqueId().toString())){
				e.setCancelled(true);
			}
		}
	}
    public String getIp(Player p) {
        // The host string of the connection address, compared as text with the Admins.yml entry.
        return p.getAddress().getHostString();
    }
    
    // Once a second; after ten ticks the messages are loaded and the first-boot flag is cleared
    public void runTick(){
		// Starts after 20 ticks and repeats every 20 ticks. Runs 1 to 10 raise wait from 1 to 10;
		// at 10 the strings load and the flag is cleared. The task keeps running but does nothing
		// once First-time-booting is false.
		this.getServer().getScheduler().runTaskTimer(this, new Runnable() {
			@Override
			public void run() {
				if(Core.this.getConfig().getBoolean("First-time-booting") == true){
				if(wait < 11)
				wait ++;
				if(wait == 10){
					Core.this.getLogger().info("Attempting to setup messages...");
					loadStrings();
					getConfig().set("First-time-booting", false);
					saveConfig();
					Core.this.wait = 100;
				}
				}
			}
		}, 20L, 20L);
    }
    public String encrypt(String password){
    	
    	Base64 codec = new Base64();
    	// A reversible encoding of the platform-charset bytes; for example, "abc" gives "YWJj".
    	return new String(codec.encode(password.getBytes()));
    }
    // The stored form of a password: "PBKDF2$" salt "$" hash, both in Base64
    public String hash(String password, byte[] salt){
    	try {
    		// 65536 iterations yield a 256-bit key. An unavailable algorithm becomes an unchecked
    		// IllegalStateException.
    		byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(new PBEKeySpec(password.toCharArray(), salt, 65536, 256)).getEncoded();
    		return "PBKDF2$" + Base64.encodeBase64String(salt) + "$" + Base64.encodeBase64String(key);
    	} catch (GeneralSecurityException e) {
    		throw new IllegalStateException(e);
    	}
    }
    public String hash(String password){
    	// Each call uses a new 16-byte random salt.
    	byte[] salt = new byte[16];
    	new SecureRandom().nextBytes(salt);
    	return hash(password, salt);
    }
    // A password stored before hashing is still compared as it stands
    public boolean matches(String password, Object stored){
    	if(!(stored instanceof String) || !((String) stored).startsWith("PBKDF2$"))
    		return password.equals(stored);
    	// The Base64 alphabet has no '$', so split gives "PBKDF2", salt and hash, and index 1 is
    	// the salt. Hashing the candidate with that salt rebuilds the whole stored string only
    	// when the password is right.
    	return hash(password, Base64.decodeBase64(((String) stored).split("\\$")[1])).equals(stored);
    }
}
