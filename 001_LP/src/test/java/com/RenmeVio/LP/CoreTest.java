/*
 * Drives part 001's plug-in end to end through StandInServer, which loads target/classes as a
 * plug-in whose data folder is plugins/LP/ in a fresh temp folder. Each test first calls start,
 * which writes the chosen data files and builds the server. It then calls type, which feeds it
 * lines such as "join Alice op" or "chat Alice /login secret1". Both return only what was printed
 * during that call, since they reset the shared out buffer first. Tests check that text, mostly
 * the "word player: cancelled/allowed" lines the server prints, and the YAML files the plug-in
 * leaves in plugins/LP/.
 */
package com.RenmeVio.LP;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/** The commands and events of part 001, typed into the stand-in server that runs this part's own classes. */
class CoreTest {
	/**
	 * The UUID StandInPlayer derives from the name Alice; the data files are searched for it
	 * because the plug-in keys its entries by UUID, as temp.yml and passwords.yml show.
	 */
	private static final String ALICE = "10920508-d5d8-3eed-93d2-92f193afe7d7";
	/**
	 * Given as config.yml so the plug-in starts as already set up and prompts at once;
	 * firstBootSetsTheMessagesUpAfterTenSeconds covers a start without it.
	 */
	private static final String READY = "First-time-booting: false\n";

	@TempDir
	Path dir;
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	private StandInServer server;

	/** Writes name/text pairs into plugins/LP/, then starts the server; returns what it printed. */
	private String start(String... files) throws Exception {
		Files.createDirectories(dir.resolve("plugins/LP"));
		// Arguments come as name, text pairs, so start("config.yml", READY) writes one file and an
		// odd count throws at files[i + 1]; they are written before the server is built because
		// enabling the plug-in reads them.
		for (int i = 0; i < files.length; i += 2)
			Files.writeString(dir.resolve("plugins/LP/" + files[i]), files[i + 1]);
		out.reset();
		server = new StandInServer(dir.toFile(), new File("target/classes"), new PrintStream(out, true, UTF_8));
		return out.toString(UTF_8);
	}

	private String type(String... lines) throws Exception {
		out.reset();
		for (String line : lines)
			server.type(line);
		return out.toString(UTF_8);
	}

	private String data(String name) throws Exception {
		return Files.readString(dir.resolve("plugins/LP/" + name));
	}

	private static void has(String text, String... parts) {
		for (String part : parts)
			assertTrue(text.contains(part), () -> "no «" + part + "» in:\n" + text);
	}

	@Test
	void startWritesTheDataFiles() throws Exception {
		start();
		for (String name : new String[] { "config.yml", "messages.yml", "passwords.yml", "temp.yml", "Admins.yml" })
			assertTrue(Files.exists(dir.resolve("plugins/LP/" + name)), name);
	}

	@Test
	void firstBootSetsTheMessagesUpAfterTenSeconds() throws Exception {
		start();
		out.reset();
		// Lets the server's main thread run scheduled tasks for ten seconds plus 600 ms of margin
		// before the output is checked.
		server.runFor(10_600);
		has(out.toString(UTF_8), "Messages were setup successfully!");
		has(data("config.yml"), "First-time-booting: false");
		// The second start writes no files, so it sees the config.yml left by the first run,
		// already marked First-time-booting: false.
		type("stop");
		start();
		has(type("join Alice op"), "[Alice] §6Please register using /register <Password>");
	}

	@Test
	void anOperatorJoiningIsLockedAndPrompted() throws Exception {
		start("config.yml", READY);
		has(type("join Alice op", "move Alice"), "Please register using", "move Alice: cancelled");
		has(data("temp.yml"), ALICE + ": register");
		// Once registered, rejoining turns the lock from register to login, and temp.yml records
		// the new kind.
		type("chat Alice /register secret1", "quit Alice");
		has(type("join Alice op"), "Please login using");
		has(data("temp.yml"), ALICE + ": login");
		has(type("join Bob", "move Bob"), "move Bob: allowed");
	}

	@Test
	void registerStoresThePasswordOnce() throws Exception {
		start("config.yml", READY);
		has(type("join Alice op", "chat Alice /register secret1", "move Alice"), "Password set as: secret1", "move Alice: allowed");
		has(data("passwords.yml"), ALICE + ": PBKDF2$");
		// Only the PBKDF2$ form is stored, never the password itself.
		assertFalse(data("passwords.yml").contains("secret1"));
		has(type("chat Alice /register other"), "User already registered!");
	}

	@Test
	void loginTakesOnlyTheRightPassword() throws Exception {
		// Here passwords.yml holds the plain text, and login still accepts it.
		start("config.yml", READY, "passwords.yml", ALICE + ": secret1");
		has(type("join Alice op", "chat Alice /login guess", "move Alice"),
				"The password, guess does not match the right password!", "move Alice: cancelled");
		has(type("chat Alice /login secret1", "move Alice"), "Successfully logged in!", "move Alice: allowed");
		assertFalse(data("temp.yml").contains(ALICE));
		has(type("chat Alice /login secret1"), "Already logged in!");
	}

	@Test
	void logoutLocksAgainUnlessDisabled() throws Exception {
		start("config.yml", READY, "passwords.yml", ALICE + ": secret1");
		has(type("join Alice op", "chat Alice /login secret1", "chat Alice /logout", "move Alice"), "move Alice: cancelled");
		has(data("temp.yml"), ALICE + ": login");
		type("stop");
		// Only config.yml is rewritten; passwords.yml from the first run stays, so Alice can log
		// in again.
		start("config.yml", READY + "Allow-logout-with-command: false\n");
		has(type("join Alice op", "chat Alice /login secret1", "chat Alice /logout", "move Alice"), "Command Disabled!", "move Alice: allowed");
	}

	@Test
	void changePasswordWantsTheOldOneAndEnoughLength() throws Exception {
		start("config.yml", READY, "passwords.yml", ALICE + ": secret1");
		type("join Alice op", "chat Alice /login secret1");
		// "short" has 5 letters, one below the minimum of 6.
		has(type("chat Alice /changepassword secret1 short"), "Please use a password with at least 6 letters");
		has(type("chat Alice /changepassword secret1 secret22", "chat Alice /logout", "chat Alice /login secret22"),
				"Password set as: secret22", "Successfully logged in!");
		assertFalse(data("passwords.yml").contains("secret"));
		has(type("join Bob", "op Bob", "chat Bob /changepassword a bbbbbbbb"), "You are not registered!");
	}

	@Test
	void aLockedPlayerCanDoNothingButLoginOrRegister() throws Exception {
		start("config.yml", READY);
		type("join Alice op");
		for (String word : new String[] { "move", "break", "place", "drop", "interact", "bed" }) {
			// Each action is cancelled while locked and allowed after login; /register succeeds
			// only on the first pass and reports already registered later, and the closing logout
			// locks Alice again for the next word.
			has(type(word + " Alice"), word + " Alice: cancelled");
			has(type("chat Alice /register secret1", "chat Alice /logout", "chat Alice /login secret1", word + " Alice"),
					word + " Alice: allowed");
			type("chat Alice /logout");
		}
		// Plain chat and any command but login or register are cancelled while locked.
		has(type("chat Alice hello", "chat Alice /spawn"), "Please login using", "chat Alice: cancelled");
		assertFalse(type("chat Alice /login secret1", "chat Alice hello", "chat Alice /spawn").contains("cancelled"));
	}

	@Test
	void damageReachesOnlyALoggedInPlayer() throws Exception {
		start("config.yml", READY);
		has(type("join Alice op", "hurt Alice", "hit Alice"), "hurt Alice: cancelled", "hit Alice: cancelled");
		has(type("chat Alice /register secret1", "hurt Alice", "hit Alice"), "hurt Alice: allowed", "hit Alice: allowed");
	}

	@Test
	void quitClearsTheLock() throws Exception {
		start("config.yml", READY);
		type("join Alice op", "quit Alice");
		assertFalse(data("temp.yml").contains(ALICE));
		has(type("join Alice", "move Alice"), "move Alice: allowed");
	}

	@Test
	void reloadKeepsTheLocksOfPlayersOnline() throws Exception {
		start("config.yml", READY, "passwords.yml", ALICE + ": secret1");
		// After reload, Alice (password, not logged in) and Carol (no password) must still be
		// locked, and Bob, registered, free.
		type("join Alice op", "join Carol op", "join Bob op", "chat Bob /register secret1", "reload");
		has(type("move Alice", "move Carol", "move Bob"), "move Alice: cancelled", "move Carol: cancelled", "move Bob: allowed");
	}

	@Test
	void anAdminJoinsOnlyFromTheirAddress() throws Exception {
		start("config.yml", READY, "Admins.yml", "Enabled: true\n" + ALICE + ": 127.0.0.2\n");
		has(type("join Alice op 127.0.0.3"), "[Alice kicked] §cThe IP 127.0.0.3 does not match");
		String joined = type("join Alice op 127.0.0.2", "chat Alice /register secret1", "move Alice");
		assertFalse(joined.contains("kicked"));
		has(joined, "move Alice: allowed");
	}

	@Test
	void encryptGivesBase64() {
		// Core is made with a plain new, outside any server, so encrypt must work without the
		// plug-in being enabled.
		assertEquals("c2VjcmV0MQ==", new Core().encrypt("secret1"));
	}

	@Test
	void aMalformedPasswordsFileIsReportedAndTheStartGoesOn() throws Exception {
		// The load error is looked for on System.out rather than in out, so standard output is
		// captured only during the start and restored in finally for the later lines.
		PrintStream console = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true, UTF_8));
		try {
			// "a: [b" leaves a flow sequence unclosed, so passwords.yml is not valid YAML.
			start("config.yml", READY, "passwords.yml", "a: [b\n");
		} finally {
			System.setOut(console);
		}
		has(printed.toString(UTF_8), "[ERROR] Error while loading passwords.yml");
		has(type("join Alice op"), "Please register using");
	}

	@Test
	void commandsWithoutAPasswordOrPermissionDoNothing() throws Exception {
		start("config.yml", READY, "passwords.yml", ALICE + ": secret1");
		// The last printed line is the command's own report, so /login without a password printed
		// nothing.
		assertEquals("chat Alice: allowed", type("join Alice op", "chat Alice /login").lines().reduce((a, b) -> b).get());
		// Bob, op, registers without a password and stays locked; Carol, not op, gets nothing
		// stored.
		has(type("join Bob op", "chat Bob /register", "move Bob", "join Carol", "chat Carol /register x"), "move Bob: cancelled");
		assertEquals(ALICE + ": secret1", data("passwords.yml").trim());
	}
}
