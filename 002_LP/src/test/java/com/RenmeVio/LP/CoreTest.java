/*
 * Runs part 002's plug-in through StandInServer the same way, but the server starts in @BeforeEach
 * with no files written, so each test begins from the config.yml the plug-in writes itself. In
 * this part the password hashes live in config.yml, keyed by UUID beside the settings, so config()
 * reads that one file for both.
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

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/** The commands and events of part 002, typed into the stand-in server that runs this part's own classes. */
class CoreTest {
	private static final String ALICE = "10920508-d5d8-3eed-93d2-92f193afe7d7";

	@TempDir
	Path dir;
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	private StandInServer server;

	/**
	 * Each test gets its own temp folder and a freshly enabled server.
	 */
	@BeforeEach
	void start() throws Exception {
		server = new StandInServer(dir.toFile(), new File("target/classes"), new PrintStream(out, true, UTF_8));
	}

	private String type(String... lines) throws Exception {
		out.reset();
		for (String line : lines)
			server.type(line);
		return out.toString(UTF_8);
	}

	private String config() throws Exception {
		return Files.readString(dir.resolve("plugins/LP/config.yml"));
	}

	private static void has(String text, String... parts) {
		for (String part : parts)
			assertTrue(text.contains(part), () -> "no «" + part + "» in:\n" + text);
	}

	@Test
	void startWritesTheConfig() throws Exception {
		has(config(), "Password-Size: true", "Password-Bigger-Than-Length: 6");
	}

	@Test
	void anOperatorJoiningIsLockedAndPrompted() throws Exception {
		has(type("join Alice op", "move Alice"), "Please register using /register <Password>", "move Alice: cancelled");
		has(type("chat Alice /register secret1", "quit Alice", "join Alice op"), "Please login using /login <Password>");
		// Bob joins without op and stays free.
		has(type("join Bob", "move Bob"), "move Bob: allowed");
	}

	@Test
	void registerStoresThePasswordOnce() throws Exception {
		has(type("join Alice op", "chat Alice /register secret1", "move Alice"), "Password set as: secret1", "move Alice: allowed");
		// The hash goes into config.yml under Alice's UUID, not into a separate passwords file.
		has(config(), ALICE + ": PBKDF2$");
		assertFalse(config().contains("secret1"));
		has(type("chat Alice /register other"), "User already registered!");
	}

	@Test
	void loginTakesOnlyTheRightPassword() throws Exception {
		type("join Alice op", "chat Alice /register secret1", "chat Alice /logout");
		has(type("chat Alice /login guess", "move Alice"), "The password, guess does not match the right password!", "move Alice: cancelled");
		has(type("chat Alice /login secret1", "move Alice"), "Successfully logged in!", "move Alice: allowed");
		has(type("chat Alice /login secret1"), "Already logged in!");
		// The config is replaced by one holding a plain password; reload rereads it, and login
		// accepts the plain form.
		Files.writeString(dir.resolve("plugins/LP/config.yml"), "Password-Size: true\n" + ALICE + ": plain1\n");
		has(type("reload", "chat Alice /logout", "chat Alice /login plain1"), "Successfully logged in!");
	}

	@Test
	void logoutLocksAgain() throws Exception {
		has(type("join Alice op", "chat Alice /register secret1", "chat Alice /logout", "move Alice"), "move Alice: cancelled");
	}

	@Test
	void changePasswordWantsTheOldOneAndEnoughLength() throws Exception {
		type("join Alice op", "chat Alice /register secret1");
		// With the default limit of 6, "short" (5 letters) is refused; the wording differs from
		// part 001.
		has(type("chat Alice /changepassword secret1 short"), "Please use a password with more than 5 letters");
		has(type("chat Alice /changepassword secret1 secret22", "chat Alice /logout", "chat Alice /login secret22"),
				"Password set as: secret22", "Successfully logged in!");
		assertFalse(config().contains("secret"));
		has(type("join Bob", "op Bob", "chat Bob /changepassword a bbbbbbbb"), "You are not registered!");
	}

	@Test
	void aLockedPlayerCanDoNothingButLoginOrRegister() throws Exception {
		type("join Alice op");
		// teleport is among the actions blocked in this part.
		for (String word : new String[] { "move", "teleport", "break", "place", "drop", "interact", "bed" }) {
			has(type(word + " Alice"), word + " Alice: cancelled");
			has(type("chat Alice /register secret1", "chat Alice /logout", "chat Alice /login secret1", word + " Alice"),
					word + " Alice: allowed");
			type("chat Alice /logout");
		}
		has(type("chat Alice hello", "chat Alice /spawn"), "Please login using", "chat Alice: cancelled");
		assertFalse(type("chat Alice /login secret1", "chat Alice hello", "chat Alice /spawn").contains("cancelled"));
	}

	@Test
	void damageReachesOnlyALoggedInPlayer() throws Exception {
		has(type("join Alice op", "hurt Alice", "hit Alice"), "hurt Alice: cancelled", "hit Alice: cancelled");
		has(type("chat Alice /register secret1", "hurt Alice", "hit Alice"), "hurt Alice: allowed", "hit Alice: allowed");
	}

	@Test
	void quitClearsTheLock() throws Exception {
		// After quitting, Alice rejoining without op is free at once.
		has(type("join Alice op", "quit Alice", "join Alice", "move Alice"), "move Alice: allowed");
	}

	@Test
	void commandsWithoutAPasswordOrPermissionDoNothing() throws Exception {
		// The last line is the command's report, so /register without a password printed nothing.
		assertEquals("chat Alice: allowed", type("join Alice op", "chat Alice /register").lines().reduce((a, b) -> b).get());
		// Alice stays locked, and Carol, not op, gets no password stored.
		has(type("move Alice", "join Carol", "chat Carol /register x"), "move Alice: cancelled");
		// Only the two default settings remain, so no password line was added.
		assertEquals(2, config().lines().count(), config());
	}
}
