package net.obvabex.oasis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ComponentEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Each test starts the stand-in server on a new folder with the plugin loaded from its plugin.yml, then types
// console lines and players' actions as the README shows. Each test has players of its own: OASIS.noCommandPlayers is static.
class OASISTest {
	/**
	 * A fresh folder per test, so config.yml and IPs.yml are written anew from the plugin's
	 * defaults each time.
	 */
	@TempDir
	File folder;
	/**
	 * Collects every line the server prints, for the console and for players alike; run() and
	 * printed() read it.
	 */
	final ByteArrayOutputStream out = new ByteArrayOutputStream();
	Server server;
	OASIS plugin;

	@BeforeEach
	void start() throws Exception {
		// Autoflush and UTF-8 on both ends keep the § colour codes whole when printed() decodes
		// the bytes back.
		server = new Server(folder, new PrintStream(out, true, StandardCharsets.UTF_8));
		OASIS.noCommandPlayers.clear();
		// Loading reads plugin.yml through the test class loader and registers the command labels
		// before the plugin is enabled.
		plugin = (OASIS) server.load(getClass().getClassLoader());
		server.getPluginManager().enablePlugin(plugin);
	}

	String printed() {
		return out.toString(StandardCharsets.UTF_8);
	}

	// What the lines printed
	String run(String... lines) {
		// Output is only ever appended, so the length before the lines marks where their text
		// starts: with 120 characters already printed, the substring from 120 is returned.
		int from = printed().length();
		for (String line : lines)
			server.execute(line);
		return printed().substring(from);
	}

	YamlConfiguration file(String name) {
		// Reads the file from disk on every call, so it shows what the plugin last saved.
		return YamlConfiguration.loadConfiguration(new File(folder, "plugins/OASIS/" + name));
	}

	// Changes config.yml as an admin would, then /oasis reload
	String configure(Object... pathsAndValues) throws IOException {
		YamlConfiguration config = file("config.yml");
		// Arguments come in path, value pairs: ("a", true, "b", "pw") sets a to true and b to pw;
		// an odd count fails at i + 1.
		for (int i = 0; i < pathsAndValues.length; i += 2)
			config.set((String) pathsAndValues[i], pathsAndValues[i + 1]);
		// Saving comes before the reload, which reads the files from disk.
		config.save(new File(folder, "plugins/OASIS/config.yml"));
		return run("oasis reload");
	}

	// Waits for an async task; a file being written may not read yet
	static void await(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// A RuntimeException from the condition, such as one from reading a half-written file,
			// counts as not yet.
			try {
				if (condition.getAsBoolean())
					return;
			} catch (RuntimeException e) {
			}
			// Fails the test once ten seconds have passed without the condition holding; the
			// condition is always tried before this check.
			assertTrue(System.currentTimeMillis() < end, "timed out");
			Thread.sleep(20);
		}
	}

	void awaitAttempt(String player, String ip) throws InterruptedException {
		// True once the address is listed under Attempted.<player> in IPs.yml.
		await(() -> file("IPs.yml").getStringList("Attempted." + player).contains(ip));
	}

	// A player on the allowed list, in and let go at once by /oasis add
	void joinFree(String player, String ip) {
		// The address must be allowed before the join, or the join is refused; the second add,
		// with no address, comes after it.
		run("oasis add " + player + " " + ip, "join " + player + " " + ip, "oasis add " + player);
	}

	static int count(String text, String part) {
		// Splitting with limit -1 keeps trailing empty pieces, so a match at the very end still
		// counts, and quote makes [ and other signs literal: count("ab ab", "ab") splits into "",
		// " ", "" and gives 2.
		return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
	}

	@Test
	void startWritesBothFilesAndHandsOnTheCommandsAndStopDisables() {
		YamlConfiguration config = file("config.yml");
		// Every key of the bundled config.yml, nested ones included through getKeys(true), must be
		// in the written file.
		YamlConfiguration defaults = YamlConfiguration.loadConfiguration(getClass().getResourceAsStream("/config.yml"));
		for (String key : defaults.getKeys(true))
			assertTrue(config.isSet(key), key);
		assertTrue(config.isSet("Players"));
		assertTrue(file("IPs.yml").isSet("Allowed") && file("IPs.yml").isSet("Attempted"));
		// The name and both aliases from plugin.yml reach the same command.
		for (String label : List.of("oasis", "oa", "oas"))
			assertTrue(run(label + " list").contains("The lists are empty."), label);
		assertTrue(run("op Olga").contains("Opped Olga"));
		server.stop();
		// Disabling is the last thing printed on stop, and it leaves the plugin's config field
		// null.
		assertTrue(printed().endsWith("Disabling OASIS\n"));
		assertNull(plugin.config);
	}

	@Test
	void commandListIsGreenWhereTheSenderHasThePermission() {
		String console = run("oasis");
		// §a is green and §c red; the console has every permission, so no entry is red.
		assertTrue(console.contains("§a/oasis reload") && !console.contains("§c"));
		joinFree("Cleo", "127.0.0.2");
		String player = run("chat Cleo /oasis");
		// A plain player lacks the reload permission, shown red, but has the registration one,
		// shown green.
		assertTrue(player.contains("[Cleo] §eReload OASIS: §c/oasis reload"));
		assertTrue(player.contains("[Cleo] §eRegister a password: §a/oasis reg [password]"));
		// Too many words for add fall back to the command list.
		assertTrue(run("oasis add a b c").contains("Commands:"));
	}

	@Test
	void reloadReadsBothFilesAndWarnsOfAWaitingRoomWithoutLocation() throws IOException {
		YamlConfiguration ips = file("IPs.yml");
		// IPs.yml is changed behind the plugin's back, so only the reload below can make Rita show
		// up.
		ips.set("Allowed.Rita", List.of("127.0.0.3"));
		ips.save(new File(folder, "plugins/OASIS/IPs.yml"));
		String reload = configure("General.WaitingRoom.enabled", true);
		assertTrue(reload.contains("Config files successfully reloaded."));
		assertTrue(reload.contains("Waiting-Room disabled because location is not set!"));
		assertTrue(run("oasis list allowed").contains("§aRita"));
	}

	@Test
	void forcereloadLeavesOneListenerAndTheCommands() throws InterruptedException {
		assertTrue(run("oasis forcereload").contains("Disabling OASIS\nEnabling OASIS\n"));
		// One broadcast per join: a listener left over from the first enable would print the line
		// twice.
		assertEquals(1, count(run("join Kurt 127.0.0.4"), "tried to log into the server."));
		awaitAttempt("Kurt", "127.0.0.4");
		assertTrue(run("oasis list").contains("§cKurt"));
	}

	@Test
	void addMovesTheAttemptedAddressesToTheAllowedList() throws InterruptedException {
		assertTrue(run("oasis add").contains("You have to specify a player to add to the list."));
		assertTrue(run("oasis add Nobody").contains("Error: That player does not exist on the allowed list."));
		run("join Abe 127.0.0.5");
		awaitAttempt("Abe", "127.0.0.5");
		assertTrue(run("oasis add Abe").contains("You have successfully added Abe to the allowed list."));
		// The attempted address moves over: it is now allowed and the Attempted entry is gone, so
		// the same join is let in.
		assertEquals(List.of("127.0.0.5"), file("IPs.yml").getStringList("Allowed.Abe"));
		assertFalse(file("IPs.yml").isSet("Attempted.Abe"));
		assertTrue(run("join Abe 127.0.0.5").contains("Abe joined"));
	}

	@Test
	void oneAddressIsAddedAndRemovedAndAMalformedOneRefused() {
		run("oasis add Bea 127.0.0.6");
		assertEquals(List.of("127.0.0.6"), file("IPs.yml").getStringList("Allowed.Bea"));
		assertTrue(run("oasis remove Bea 127.0.0.6").contains("You have successfully removed 127.0.0.6 from Bea's IP list."));
		// Removing one address leaves Bea an empty allowed list and puts the address on Attempted;
		// adding it back takes it off again.
		assertEquals(List.of(), file("IPs.yml").getStringList("Allowed.Bea"));
		assertEquals(List.of("127.0.0.6"), file("IPs.yml").getStringList("Attempted.Bea"));
		run("oasis add Bea 127.0.0.6");
		assertEquals(List.of(), file("IPs.yml").getStringList("Attempted.Bea"));
		// Three parts, an octet over 255 and a letter are each refused by add and by remove.
		for (String malformed : List.of("127.0.0", "127.0.0.256", "127.0.0.x"))
			assertTrue(run("oasis add Bea " + malformed, "oasis remove Bea " + malformed).endsWith("not a valid IP Address.\n"), malformed);
	}

	@Test
	void removeMovesTheAllowedAddressesBackToAttempted() {
		run("oasis add Cal 127.0.0.7");
		assertTrue(run("oasis remove Cal").contains("You have successfully removed Cal from the allowed list."));
		assertFalse(file("IPs.yml").isSet("Allowed.Cal"));
		assertEquals(List.of("127.0.0.7"), file("IPs.yml").getStringList("Attempted.Cal"));
		assertTrue(run("oasis remove Cal").contains("Error: That player does not exist on the allowed list."));
	}

	@Test
	void listShowsThePlayersOrAPlayersAddressesByFilter() {
		assertTrue(run("oasis list").contains("The lists are empty."));
		assertTrue(run("oasis list allowed").contains("The allowed list is empty."));
		assertTrue(run("oasis list attempted").contains("The attempted list is empty."));
		run("oasis add Dan 127.0.0.8", "oasis add Dan 127.0.0.9", "oasis remove Dan 127.0.0.9", "oasis add Eve 127.0.0.10", "oasis remove Eve");
		String all = run("oasis list");
		assertTrue(all.contains("§aDan") && all.contains("§cEve"));
		assertFalse(run("oasis list allowed").contains("Eve"));
		assertTrue(run("oasis list attempted").contains("§cEve"));
		String dan = run("oasis list Dan");
		// A player's filter colours each address by the list it sits on.
		assertTrue(dan.contains("§a127.0.0.8") && dan.contains("§c127.0.0.9"));
		// Zoe has no entry, so the name is taken as an unknown filter.
		assertTrue(run("oasis list Zoe").contains("The only available list filters are: attempted, allowed, or [player]."));
	}

	@Test
	void theWaitingRoomIsToggledAndSetWhereThePlayerStands() {
		run("op Wren");
		joinFree("Wren", "127.0.0.11");
		run("move Wren 5 70 -7");
		assertTrue(run("chat Wren /oasis wr").contains("Waiting-Room enabled!"));
		assertTrue(file("config.yml").getBoolean("General.WaitingRoom.enabled"));
		run("chat Wren /oasis wr set");
		// The coordinates come out whole from 5.0, 70.0 and -7.0, while yaw and pitch, 0 at spawn
		// and kept by the move, print as floats.
		assertEquals("world,5,70,-7,0.0,0.0", file("config.yml").getString("General.WaitingRoom.location"));
		assertTrue(run("chat Wren /oasis wr").contains("Waiting-Room disabled!"));
		assertFalse(file("config.yml").getBoolean("General.WaitingRoom.enabled"));
		assertTrue(run("oasis wr").contains("You must be a player to use this command."));
	}

	@Test
	void passwordsAreRegisteredAndRemovedWithTheirErrors() {
		joinFree("Pam", "127.0.0.12");
		assertTrue(run("chat Pam /oasis reg").contains("Please enter a password."));
		assertTrue(run("chat Pam /oasis login x").contains("Register first: /oasis reg [password]"));
		assertTrue(run("chat Pam /oasis unreg x").contains("You have not registered yet"));
		assertTrue(run("chat Pam /oasis reg secret").contains("You have successfully registered a password."));
		// The stored password must not hold the plain text.
		assertFalse(file("config.yml").getString("Players.Pam.password").contains("secret"));
		assertTrue(run("chat Pam /oasis reg other").contains("You already have a password."));
		assertTrue(run("chat Pam /oasis unreg wrong").contains("Invalid Password."));
		assertTrue(run("chat Pam /oasis unreg secret").contains("Password successfully removed."));
		// Unregistering leaves an empty string rather than removing the key.
		assertEquals("", file("config.yml").getString("Players.Pam.password"));
	}

	@Test
	void aPlayerWithAPasswordIsHeldUntilLogin() throws InterruptedException {
		joinFree("Lou", "127.0.0.13");
		// The quit and rejoin make the password apply: the join after registering is the one held.
		run("chat Lou /oasis reg pw", "quit Lou");
		assertTrue(run("join Lou 127.0.0.13").contains("Lou joined"));
		awaitAttempt("Lou", "127.0.0.13");
		// While held, /oasis list is cancelled at preprocessing, yet /oasis login below gets
		// through.
		assertTrue(run("chat Lou /oasis list").contains("Lou's /oasis list was cancelled."));
		assertTrue(run("chat Lou /oasis login nope").contains("[Lou] §9[OASIS] §cInvalid Password."));
		assertTrue(run("chat Lou /oasis login pw").contains("[Lou] §9[OASIS]§a You have been successfully authenticated."));
		assertTrue(run("place Lou").contains("Lou place: done"));
	}

	@Test
	void opAsksAPlayerForThePasswordWhenProtected() throws IOException {
		configure("General.opProtection.protect", true, "General.opProtection.password", "pw");
		assertTrue(run("op Ollie").contains("Opped Ollie"));
		joinFree("Ollie", "127.0.0.14");
		joinFree("Nat", "127.0.0.15");
		// Nat is no op, so even the right password is refused.
		assertTrue(run("chat Nat /op Max pw").contains("Access Denied: You are not allowed to set OPs."));
		assertTrue(run("chat Ollie /op Max").contains("Access Denied: Invalid Password."));
		assertTrue(run("chat Ollie /op Max nope").contains("Access Denied: Invalid Password."));
		// Neither a missing nor a wrong password ops Max.
		assertFalse(Bukkit.getOfflinePlayer("Max").isOp());
		assertTrue(run("chat Ollie /op Max pw").contains("[Ollie] Opped Max"));
		assertTrue(Bukkit.getOfflinePlayer("Max").isOp());
	}

	@Test
	void anAllowedAddressIsLetInAndHeldForFiveSeconds() throws InterruptedException {
		run("oasis add Ada 127.0.0.16");
		assertTrue(run("join Ada 127.0.0.16").contains("Ada joined"));
		// Right after joining, even an allowed player's block placing is cancelled.
		assertTrue(run("place Ada").contains("Ada place: cancelled"));
		// The release comes from a later task; await's ten seconds cover the five-second hold.
		await(() -> printed().contains("[Ada] §9[OASIS]§a You have been successfully authenticated."));
		assertTrue(run("place Ada").contains("Ada place: done"));
	}

	@Test
	void anUnknownAttemptIsRecordedKickedAndBroadcast() throws InterruptedException {
		run("op Opal");
		joinFree("Opal", "127.0.0.17");
		String kick = run("join Ike 127.0.0.18");
		assertTrue(kick.contains("Ike was kicked: §9     [OASIS] §cAccess Denied:\n   Your address is not on this server's allowed list.\n"));
		// Sent twice: once to the console and once to the opped Opal.
		assertEquals(2, count(kick, "§9[OASIS] §cIke§r tried to log into the server."));
		assertTrue(kick.contains("[Opal] §9[OASIS] §cIke§r tried to log into the server."));
		awaitAttempt("Ike", "127.0.0.18");
	}

	@Test
	void specificModeTakesThePlayersOwnAddressesAndListModeAnyAllowedOne() throws Exception {
		run("oasis add Una 127.0.0.19", "oasis add Vic 127.0.0.20");
		assertTrue(run("join Vic 127.0.0.19").contains("Vic was kicked"));
		awaitAttempt("Vic", "127.0.0.19");
		configure("General.IPVerification", "list");
		assertTrue(run("join Vic 127.0.0.19").contains("Vic joined"));
		assertTrue(run("join Wes 127.0.0.19").contains("Wes was kicked"));
		awaitAttempt("Wes", "127.0.0.19");
	}

	@Test
	void aNewPlayerWaitsInTheWaitingRoomUntilAdded() throws Exception {
		configure("General.WaitingRoom.enabled", true, "General.WaitingRoom.location", "world,1,2,3,0,0");
		String join = run("join Gus 127.0.0.21");
		// With the room at world,1,2,3 the player lands at 1.0, 2.1, 3.0 as printed.
		assertTrue(join.contains("Gus joined") && join.contains("Gus was teleported to world 1.0 2.1 3.0."));
		awaitAttempt("Gus", "127.0.0.21");
		// Teleports are cancelled while the player waits in the room.
		assertTrue(run("tp Gus 0 0 0").contains("Gus's teleport was cancelled"));
		String add = run("oasis add Gus");
		// Adding Gus makes him run a spawn command, which this server does not know.
		assertTrue(add.contains("[Gus] Unknown command: spawn"));
		assertTrue(add.contains("[Gus] §9[OASIS]§a You have been successfully authenticated."));
		assertTrue(run("tp Gus 0 0 0").contains("Gus was teleported to world 0.0 0.0 0.0."));
	}

	@Test
	void theDialogBoxAddsANewPlayerOnYes() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless(), "no display");
		configure("General.DialogBox", true);
		// Yes is pressed once the dialog is shown: JOptionPane clears its value when it sees itself shown
		Toolkit.getDefaultToolkit().addAWTEventListener(event -> {
			// Each shown window is searched, and the click is queued on the event thread rather
			// than made inside the listener.
			if (event.getID() == ComponentEvent.COMPONENT_SHOWN && event.getSource() instanceof Window window && yesButton(window) != null)
				SwingUtilities.invokeLater(yesButton(window)::doClick);
		}, AWTEvent.COMPONENT_EVENT_MASK);
		run("join Dee 127.0.0.22");
		await(() -> file("IPs.yml").getStringList("Allowed.Dee").contains("127.0.0.22"));
	}

	static JButton yesButton(Container container) {
		// Depth first: a component's children are searched before its later siblings, and the
		// first Yes button found wins; null when there is none.
		for (Component component : container.getComponents()) {
			JButton button = component instanceof JButton found && "Yes".equals(found.getText()) ? found : null;
			if (button == null && component instanceof Container inner)
				button = yesButton(inner);
			if (button != null)
				return button;
		}
		return null;
	}

	@Test
	void aHeldPlayerIsStoppedSparedAndRespawnsInTheWaitingRoom() throws Exception {
		// Only the location is set, not enabled, yet the respawn below still uses it.
		configure("General.WaitingRoom.location", "world,1,2,3,0,0");
		joinFree("Hal", "127.0.0.23");
		run("chat Hal /oasis reg pw", "quit Hal", "join Hal 127.0.0.23");
		awaitAttempt("Hal", "127.0.0.23");
		String held = run("place Hal", "break Hal", "interact Hal", "chat Hal /list", "tp Hal 9 9 9", "damage Hal 5", "respawn Hal");
		// Place, break, interact, the /list chat and the teleport are each cancelled with a
		// warning: five of each.
		assertEquals(5, count(held, "[Hal] §9[OASIS]§c Please wait while you are authenticated..."));
		assertEquals(5, count(held, "cancelled"));
		// Damage is cancelled to 0.0, and respawning puts Hal at the room's location rather than
		// at spawn.
		assertTrue(held.contains("Hal took 0.0 damage.") && held.contains("Hal respawned at world 1.0 2.1 3.0."));
		String reminded = "Please login to your account: /oasis login [password]";
		String first = run("move Hal 4 5 6");
		assertTrue(first.contains(reminded) && first.contains("Hal stays at world 1.0 2.1 3.0."));
		// The reminder comes with the first move; moves 2 through 60 stay silent and move 61
		// reminds again, so it repeats once per 60 moves.
		for (int move = 2; move <= 60; move++)
			assertFalse(run("move Hal 4 5 6").contains(reminded), "move " + move);
		assertTrue(run("move Hal 4 5 6").contains(reminded));
		run("quit Hal");
		// Quitting takes the held player off the static set.
		assertFalse(OASIS.noCommandPlayers.contains("Hal"));
		joinFree("Fay", "127.0.0.24");
		// A free player respawns at the server's spawn, not in the room.
		assertTrue(run("respawn Fay").contains("Fay respawned at world 0.0 64.0 0.0."));
	}

	@Test
	void consoleOnlyCommandsRefusePlayers() throws IOException {
		configure("General.ConsoleOnlyCommands", true);
		joinFree("Cora", "127.0.0.25");
		// With console-only on, a player's command is refused while the same list works from the
		// console.
		assertTrue(run("chat Cora /oasis list").contains("[Cora] §9[OASIS] §cOnly the console can use this command."));
		assertTrue(run("oasis list").contains("Players List:"));
	}
}
