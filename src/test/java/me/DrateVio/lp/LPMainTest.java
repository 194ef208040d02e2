/*
 * Drives the plug-in named by plugin.yml through the console Server stub and checks what it prints
 * and what it leaves in config.yml. Each test gets a new temporary folder and a new Server built
 * on it. Input goes in either one line at a time through line or as a script through run. All
 * output collects in one shared buffer, and config checks read the YAML file from disk.
 */
package me.DrateVio.lp;

import static org.junit.jupiter.api.Assertions.*;

import java.io.*;
import java.net.*;
import java.nio.file.Files;
import java.util.logging.*;

import org.bukkit.Server;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LPMainTest {

	/**
	 * P prefixes plug-in messages, END starts the closing line run prints, and KICK is the reason
	 * shown after "was refused" or "was kicked" for a connection from an address that is not
	 * whitelisted.
	 */
	static final String P = "§6[LockProxy]§r ", END = "Input ended; online: ", KICK = ": §cConnect through the proxy.\n";

	@TempDir
	File dir;
	/**
	 * Never cleared within a test, so run returns everything printed so far, including output of
	 * earlier line calls and of earlier runs.
	 */
	ByteArrayOutputStream out = new ByteArrayOutputStream();
	Server host;

	@BeforeEach
	void enable() throws Exception {
		// Building the Server loads, initialises and enables the plug-in, which writes config.yml
		// into plugins/LockProxy under the temporary folder.
		host = new Server(dir, new PrintStream(out, true, "UTF-8"));
	}

	String run(String... lines) throws Exception {
		// Returns only after input ends and every scheduled task has run, so delayed kicks are
		// already in the output.
		host.run(new BufferedReader(new StringReader(String.join("\n", lines))));
		return out.toString("UTF-8");
	}

	String config() throws Exception {
		return Files.readString(dir.toPath().resolve("plugins/LockProxy/config.yml"));
	}

	void whitelistInFile(String ips) throws Exception {
		// Works only while the file still holds the literal "IPs: []", that is, an empty
		// whitelist.
		Files.writeString(dir.toPath().resolve("plugins/LockProxy/config.yml"), config().replace("IPs: []", "IPs: " + ips));
	}

	@Test
	void enableWritesConfigAndKeepsHandEditThatListShows() throws Exception {
		assertTrue(config().contains("IPs: []"));
		whitelistInFile("[127.0.0.5, 127.0.0.6]");
		// A second Server on the same folder reads the edited file; since the whole buffer is
		// compared, neither enable may print anything.
		enable();
		assertEquals("§7- 127.0.0.5\n§7- 127.0.0.6\n" + END + "[]\n", run("lockproxy list"));
	}

	@Test
	void helpForNoOrUnknownArgument() throws Exception {
		host.line("lockproxy");
		String help = out.toString("UTF-8");
		// The buffer already holds the help from the bare command, so the run output minus END
		// must be that help twice.
		assertEquals(help + help, run("lockproxy nonsense").replace(END + "[]\n", ""));
		assertEquals(8, help.split("\n").length);
		assertTrue(help.contains("§e/lockproxy setup §7- Toggles the setup mode.\n§6-----------------\n"));
	}

	@Test
	void addIpSavesAndEndsSetup() throws Exception {
		// The two usage errors come from an addip with no address and one with two.
		assertEquals(P + "§a127.0.0.5 whitelisted.\n" + P + "§c127.0.0.5 is already whitelisted.\n" + (P + "§cUsage: /lockproxy addip <ip>\n").repeat(2)
				+ END + "[]\n", run("lockproxy addip 127.0.0.5", "lockproxy addip 127.0.0.5", "lockproxy addip", "lockproxy addip 1 2"));
		// The save is in block style, and setup: false shows that adding an address also ended
		// setup mode.
		assertTrue(config().contains("IPs:\n  - 127.0.0.5\n  Modes:\n    setup: false"));
	}

	@Test
	void removeIpAndItsAliases() throws Exception {
		for(String alias : new String[]{"removeip", "remip", "delip", "deleteip"}){
			host.line("lockproxy addip 127.0.0.5");
			host.line("lockproxy " + alias + " 127.0.0.5");
			// endsWith checks only the newest message, because each pass appends to the same
			// buffer.
			assertTrue(out.toString("UTF-8").endsWith(P + "§a127.0.0.5 removed.\n") && config().contains("IPs: []"));
		}
		assertTrue(run("lockproxy delip 127.0.0.5", "lockproxy delip").endsWith(P + "§c127.0.0.5 is not whitelisted.\n"
				+ P + "§cUsage: /lockproxy removeip <ip>\n" + END + "[]\n"));
	}

	@Test
	void reloadReadsHandEdit() throws Exception {
		// Listing first makes the plug-in read its config before the file is edited, so the later
		// list proves reload read the file again.
		host.line("lockproxy list");
		whitelistInFile("[127.0.0.5]");
		assertEquals(P + "§aReloaded.\n§7- 127.0.0.5\n" + END + "[]\n", run("lockproxy reload", "lockproxy list"));
	}

	@Test
	void debugToggles() throws Exception {
		host.line("lockproxy debug");
		assertTrue(config().contains("debug: true"));
		assertTrue(run("lockproxy debug").startsWith(P + "Debug mode: true\n" + P + "Debug mode: false\n") && config().contains("debug: false"));
	}

	@Test
	void setupTogglesOnlyOnWithEmptyWhitelist() throws Exception {
		host.line("lockproxy setup");
		assertTrue(config().contains("setup: false"));
		// The buffer starts with the reply to the earlier toggle; once an address is listed,
		// turning setup on is refused.
		assertTrue(run("lockproxy setup", "lockproxy addip 127.0.0.5", "lockproxy setup").startsWith(P + "Setup mode: false\n"
				+ P + "Setup mode: true\n" + P + "§a127.0.0.5 whitelisted.\n" + P + "§cEmpty the whitelist first.\n"));
	}

	@Test
	void playerRefusedWithoutPermission() throws Exception {
		// Joined players get false from hasPermission in the stub, so only the console may run
		// commands.
		assertTrue(run("join Bob 127.0.0.7", "as Bob lockproxy list").contains("to Bob: " + P + "§cNo permission.\n"));
	}

	@Test
	void loginFilteredByWhitelist() throws Exception {
		// With an address listed, setup mode is over, so Direct is refused at login rather than
		// admitted for setup.
		assertTrue(run("lockproxy addip 127.0.0.5", "join Direct 127.0.0.6", "join Proxied 127.0.0.5").endsWith(
				"Direct was refused" + KICK + "Proxied joined from 127.0.0.5\n" + END + "[Proxied]\n"));
	}

	@Test
	void setupCapturesProxyAddress() throws Exception {
		// Setup admits both players; the first to register the BungeeCord channel has its address
		// saved. Other's kick prints after Direct's refusal, so it comes from a scheduled task.
		assertTrue(run("join Proxied 127.0.0.7", "join Other 127.0.0.8", "channel Proxied BungeeCord", "join Direct 127.0.0.8").endsWith(
				"Direct was refused" + KICK + "Other was kicked" + KICK + END + "[Proxied]\n"));
		assertTrue(config().contains("IPs:\n  - 127.0.0.7\n  Modes:\n    setup: false"));
	}

	@Test
	void setupKicksWithoutProxyChannel() throws Exception {
		assertTrue(run("join Lone 127.0.0.7", "channel Lone Other").endsWith("Lone was kicked: §cThe server is in setup mode.\n" + END + "[]\n"));
		assertTrue(config().contains("IPs: []"));
	}

	@Test
	void duplicateNameRefused() throws Exception {
		// bob is refused while Bob is online, so names are compared ignoring case.
		assertTrue(run("join Bob 127.0.0.7", "join bob 127.0.0.7", "channel Bob BungeeCord").endsWith(
				"bob was refused" + KICK + END + "[Bob]\n"));
	}

	@Test
	void debugLogsJoinsOnlyWhenOn() throws Exception {
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		StreamHandler handler = new StreamHandler(log, new SimpleFormatter());
		Logger.getLogger("LockProxy").addHandler(handler);
		run("join Quiet 127.0.0.7", "lockproxy debug", "join Loud 127.0.0.8");
		handler.flush();
		// Exactly one record: SimpleFormatter's header line then the message, so Quiet, who joined
		// before debug was on, logged nothing.
		assertTrue(log.toString().matches("[^\n]*\nINFO: Loud logs in from /127.0.0.8\n"));
	}

	@Test
	void callsForOtherPlugins() throws Exception {
		LPMain core = LPMain.getCore();
		core.whitelist(new InetSocketAddress("127.0.0.5", 25565));
		assertTrue(config().contains("IPs:\n  - 127.0.0.5\n"));
		// Port 1 is accepted after whitelisting with port 25565, so only the host part is matched.
		assertTrue(core.allow("127.0.0.5") && core.allow(InetAddress.getByName("127.0.0.5")) && core.allow(new InetSocketAddress("127.0.0.5", 1)));
	}
}
