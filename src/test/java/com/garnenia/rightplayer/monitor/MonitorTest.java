/*
 * Starts the whole monitor once per class through Launcher.runApp against a MonitorServer on two
 * free local ports. user.home points at a temp folder holding player_data.json and a Db pre-filled
 * with older values. Tests send socket messages and then wait on the server's received queue for
 * matching join, ack_message or upload entries. Reboot and relaunch are checked through the
 * command record in stubs instead. The join captured at startup is shared by several tests.
 */
package com.garnenia.rightplayer.monitor;

import com.garnenia.rightplayer.monitor.helper.Db;
import com.garnenia.rightplayer.monitor.utils.PlayerUtils;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.MonitorServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The monitor as Launcher runs it, against the monitoring server and log API stand-ins
 */
public class MonitorTest {
    /**
     * Deleted at startup so lines from an earlier run cannot satisfy awaitCommands.
     */
    private static final File COMMANDS_LOG = new File("stubs/commands.log");
    /**
     * Kept so stopMonitor can restore standard output if the run replaced it.
     */
    private static final PrintStream out = System.out;
    private static MonitorServer server;
    private static Path home;
    private static Path uploads;
    /**
     * The join arrives only once, at connect, so it is kept for the tests that read it.
     */
    private static Map<String, Object> join;

    @BeforeClass
    public static void startMonitor() throws Exception {
        home = Files.createTempDirectory("monitor-home");
        uploads = home.resolve("uploads");
        Path storage = Files.createDirectories(home.resolve("RightPlayer/storage"));
        Files.createDirectories(home.resolve("RightPlayer/logs"));
        Files.writeString(storage.resolve("player_data.json"), "{\"playerid\":\"P-1\",\"publickey\":\"k-1\",\"name\":\"Lobby\"}");
        // Must be set before Db and Launcher run, because the tests expect monitor.db, monitor.log
        // and the player paths under this folder.
        System.setProperty("user.home", home.toString());
        COMMANDS_LOG.delete();

        // what an earlier start stored: a changed name and a key gone from player_data.json since
        Db db = new Db("linux");
        db.addRightPlayerInfo("playerid", "P-1");
        db.addRightPlayerInfo("name", "Old");
        db.addRightPlayerInfo("stale", "x");
        db.close();

        int socketPort = freePort();
        int apiPort = freePort();
        server = new MonitorServer(socketPort, apiPort, uploads.toFile());
        // These point the monitor at the local servers and must be set before Launcher.runApp.
        System.setProperty("monitor.socket", "http://127.0.0.1:" + socketPort + "/monitor");
        System.setProperty("monitor.api", "http://127.0.0.1:" + apiPort);
        Launcher.runApp();
        // P-1 is the playerid from player_data.json. Setup fails after 15 s without this join.
        join = await("join", "monitorid", "P-1");
    }

    @AfterClass
    public static void stopMonitor() {
        Launcher.supervisor.stopApp();
        server.stop();
        System.setOut(out);
    }

    @Before
    public void forgetEarlierMessages() {
        // messageWithoutActionIsNotAnswered reads the very next entry, so leftovers from earlier
        // tests would break it.
        server.received.clear();
    }

    @Test
    public void startLogsAndSyncsPlayerDataIntoDb() throws Exception {
        Map<?, ?> paths = (Map<?, ?>) join.get("player_path");
        // The expected paths are built with '/' separators.
        assertEquals(home + "/RightPlayer/storage", paths.get("storagePath"));
        assertEquals(home + "/RightPlayer/logs", paths.get("logPath"));
        Map<?, ?> player = (Map<?, ?>) join.get("player_info");
        assertEquals("Lobby", player.get("name"));
        assertEquals("k-1", player.get("publickey"));
        // "stale" exists only in the Db, so its absence shows that keys missing from
        // player_data.json are dropped.
        assertFalse(player.containsKey("stale"));
        assertTrue(Files.readString(home.resolve("monitor.log")).contains("onConnect"));
    }

    @Test
    public void snapPlayerFolderComesFromPaddedSnapList() throws Exception {
        File snaps = new File("stubs/snaps");
        // The third column, 45, becomes the revision folder in rootPath.
        Files.writeString(snaps.toPath(), "rightplayer 2.1.0 45\n");
        try {
            assertEquals(home + "/snap/rightplayer/45/RightPlayer", PlayerUtils.getRightPlayerPaths("linux").get("rootPath"));
        } finally {
            snaps.delete();
        }
    }

    @Test
    public void joinSendsMachineAndPlayer() {
        assertEquals("k-1", join.get("publickey"));
        assertEquals(home.toString(), ((Map<?, ?>) join.get("os_info")).get("userhome"));
        assertEquals(Runtime.getRuntime().availableProcessors() + "", ((Map<?, ?>) join.get("system_resources")).get("total_cpu"));
    }

    @Test
    public void playerInfoIsAnswered() throws Exception {
        server.send("{\"action\":\"player_info\"}");
        Map<String, Object> answer = await("ack_message", "action", "player_info");
        assertEquals("Running", answer.get("status"));
        assertEquals("Lobby", ((Map<?, ?>) answer.get("player_info")).get("name"));
        assertEquals(home + "/RightPlayer", ((Map<?, ?>) answer.get("player_path")).get("rootPath"));
    }

    @Test
    public void hardwareInfoIsAnswered() throws Exception {
        server.send("{\"action\":\"get_player_hardware_info\"}");
        Map<String, Object> answer = await("ack_message", "action", "get_player_hardware_info");
        assertEquals(home.toString(), ((Map<?, ?>) answer.get("os_info")).get("userhome"));
        assertTrue(((Map<?, ?>) answer.get("system_resources")).containsKey("total_disk_size"));
    }

    @Test
    public void rebootIsAnsweredThenRuns() throws Exception {
        // The PATH check comes first so a real reboot command never runs.
        sendThroughStandIns("{\"action\":\"reboot\"}");
        await("ack_message", "action", "reboot");
        awaitCommands("shutdown -r now");
    }

    @Test
    public void relaunchIsAnsweredThenRuns() throws Exception {
        sendThroughStandIns("{\"action\":\"relaunch\"}");
        await("ack_message", "action", "relaunch");
        // The kill and the start must appear as consecutive lines in this order.
        awaitCommands("killall -r rightplayer", "rightplayer");
    }

    @Test
    public void campaignScheduleIsAnswered() throws Exception {
        server.send("{\"action\":\"send-campaign-schedule\",\"data\":{\"schedule_viewid\":\"SV-1\",\"campaign\":\"C-1\"}}");
        assertEquals("SV-1", await("ack_message", "action", "send-campaign-schedule").get("schedule_viewid"));
    }

    @Test
    public void messageWithoutActionIsNotAnswered() throws Exception {
        // No ack may come for this message, so the first entry polled must be the ack for
        // player_info.
        server.send("{\"schedule_viewid\":\"SV-1\"}");
        server.send("{\"action\":\"player_info\"}");
        Map<String, Object> next = server.received.poll(15, TimeUnit.SECONDS);
        assertNotNull(next);
        assertEquals("player_info", next.get("action"));
    }

    @Test
    public void monitorLogsAreUploaded() throws Exception {
        server.send("{\"action\":\"get_monitor_logs\"}");
        await("ack_message", "action", "get_monitor_logs");
        await("upload", "name", "monitor.log");
        String uploaded = Files.readString(uploads.resolve("monitor.log"));
        assertTrue(uploaded.contains("action -> get_monitor_logs"));
        // The live log keeps growing after the upload, so the uploaded copy only has to be its
        // prefix.
        assertTrue(Files.readString(home.resolve("monitor.log")).startsWith(uploaded));
    }

    @Test
    public void todaysPlayerLogIsUploaded() throws Exception {
        // LocalDate prints as yyyy-MM-dd, giving today's player log name.
        String name = "rightplayer-" + LocalDate.now() + ".log";
        Files.writeString(home.resolve("RightPlayer/logs/" + name), "played C-1\n");
        server.send("{\"action\":\"get_player_logs\"}");
        await("ack_message", "action", "get_player_logs");
        await("upload", "name", name);
        assertEquals("played C-1\n", Files.readString(uploads.resolve(name)));
    }

    @Test
    public void missingPlayerLogIsNotUploaded() throws Exception {
        // Removes a log that todaysPlayerLogIsUploaded may have left, because test order is not
        // fixed.
        Files.deleteIfExists(home.resolve("RightPlayer/logs/rightplayer-" + LocalDate.now() + ".log"));
        server.send("{\"action\":\"get_player_logs\"}");
        await("ack_message", "action", "get_player_logs");
        server.send("{\"action\":\"player_info\"}");
        await("ack_message", "action", "player_info");
        // After the player_info ack, nothing more, including an upload, may arrive within 1 s.
        assertNull(server.received.poll(1, TimeUnit.SECONDS));
    }

    // reboot and relaunch run machine commands: only with the stand-ins first on PATH
    private static void sendThroughStandIns(String message) {
        assertTrue("stubs/bin must come first on PATH", System.getenv("PATH").startsWith(new File("stubs/bin").getAbsolutePath()));
        server.send(message);
    }

    private static int freePort() throws IOException {
        // Port 0 lets the system choose a port. The socket closes on return so the monitor or
        // server can bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    // the next thing the stand-in received as event with field = value, skipping others
    private static Map<String, Object> await(String event, String field, String value) throws InterruptedException {
        // Entries polled before the deadline that do not match are dropped from the queue.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            Map<String, Object> entry = server.received.poll(1, TimeUnit.SECONDS);
            if (entry != null && event.equals(entry.get("event")) && value.equals(entry.get(field))) {
                return entry;
            }
        }
        throw new AssertionError("no " + event + " with " + field + " " + value);
    }

    // the commands, one after the other, in the stand-ins' record
    private static void awaitCommands(String... commands) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            // indexOfSubList requires the commands as consecutive trimmed lines. The file is
            // reread every 200 ms until 15 s pass.
            if (COMMANDS_LOG.exists() && Collections.indexOfSubList(Files.readAllLines(COMMANDS_LOG.toPath()).stream().map(String::trim).toList(), List.of(commands)) >= 0) {
                return;
            }
            Thread.sleep(200);
        }
        throw new AssertionError("the stand-ins did not record " + List.of(commands));
    }
}
