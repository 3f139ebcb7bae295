/*
 * Starts the monitor. It finds the OS and sends standard output to a monitor.log file under the
 * player root. It makes sure the player app paths are stored in Db, then brings Db's player info
 * in line with what PlayerUtils reads from the storage path. Finally it hands the stored info and
 * paths to a Supervisor and connects it. The order matters: Db is closed before Supervisor opens
 * its own Db.
 */
package com.garnenia.rightplayer.monitor;

import com.garnenia.rightplayer.monitor.helper.Db;
import com.garnenia.rightplayer.monitor.utils.OsUtils;
import com.garnenia.rightplayer.monitor.utils.PlayerUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Map;

public class Launcher {
    static Supervisor supervisor;

    public static void main(String[] args) {
        runApp();
    }

    public static void runApp() {
        String os = OsUtils.getOs();
        // A null OS exits with status 0 here, because the switch below throws NullPointerException
        // on a null String.
        if (os == null) {
            System.exit(0);
        }
        String homePath = OsUtils.getRightPlayerRootPath(os);
        // Windows needs a backslash separator. Any OS value other than these three leaves homePath
        // as the bare root path.
        switch (os) {
            case "linux":
                homePath = homePath + "/monitor.log";
                break;
            case "mac":
                homePath = homePath + "/monitor.log";
                break;
            case "win":
                homePath = homePath + "\\monitor.log";
                break;
        }

        File file = new File(homePath);
        FileOutputStream fos = null;
        try {
            // A new FileOutputStream truncates the file, so each start begins an empty log. If the
            // file can't be opened, standard output is left unchanged.
            fos = new FileOutputStream(file);
            PrintStream ps = new PrintStream(fos);
            System.setOut(ps);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        /* Open db and check for player path
         *  If player path exist return
         *  else get installed player path
         */
        Db db = new Db(os);
        Map<String, String> playerPathsDB = db.getRightPlayerAppPaths();
        // Paths are detected and stored only when Db holds none. They are then re-read so that
        // playerPathsDB reflects what Db actually kept.
        if (playerPathsDB.size() == 0) {
            Map<String, String> playerPaths = PlayerUtils.getRightPlayerPaths(os);
            db.addRightPlayerAppPaths(playerPaths);
            playerPathsDB = db.getRightPlayerAppPaths();
        }

        // If the storage path is unknown, stop
        if (!playerPathsDB.containsKey("storagePath")) {
            // Without storagePath no player info can be read, so the process exits with status 0.
            System.exit(0);
        }
        /*
         * get player infos
         * */
        String storagePath = playerPathsDB.get("storagePath");
        Map<String, String> playerInfo = PlayerUtils.getPlayerInfo(storagePath);
        Map<String, String> playerDbbInfos = db.getPlayerInfo();
        // Upsert: a key already in Db is updated with its old and new value, and an unknown key is
        // added. For example, stored {a=1} and read {a=2, b=3} gives an update of a from 1 to 2
        // plus an add of b.
        for (Map.Entry<String, String> entry : playerInfo.entrySet()) {
            if (playerDbbInfos.containsKey(entry.getKey())) {
                db.updateRightPlayerInfo(entry.getKey(), playerDbbInfos.get(entry.getKey()), entry.getValue());
            } else {
                db.addRightPlayerInfo(entry.getKey(), entry.getValue());
            }
        }

        // clean not updated data
        playerDbbInfos = db.getPlayerInfo();
        // Db is re-read after the upsert. Any stored key missing from the fresh read is removed,
        // so Db ends with exactly the keys in playerInfo.
        for (Map.Entry<String, String> entry : playerDbbInfos.entrySet()) {
            if (!playerInfo.containsKey(entry.getKey())) {
                db.removeRightPlayerInfo(entry.getKey(), entry.getValue());
            }
        }

        // This final read is what Supervisor receives.
        playerDbbInfos = db.getPlayerInfo();
        db.close();

        /*
         * supervise app
         * */
        supervisor = new Supervisor(os, playerDbbInfos, playerPathsDB);
        // Connection failures are printed to the redirected output instead of ending main.
        try {
            supervisor.launchApp();
        } catch (Exception e) {
            System.out.println("error start -> " + e.toString());
        }

    }


}
