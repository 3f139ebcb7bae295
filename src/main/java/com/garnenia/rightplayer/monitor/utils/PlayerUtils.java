/*
 * Builds the player's folder paths for an OS key, and reads the player's stored info JSON. Path
 * building takes the home directory from OsUtils and, on Linux, runs the snap check to choose
 * between a plain home folder and the snap revision folder. The storagePath it returns is the
 * folder getPlayerInfo expects.
 */
package com.garnenia.rightplayer.monitor.utils;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public class PlayerUtils {
    /**
     * Get rightplayer paths
     * @param os the operation system
     * @return RightPlayer home, root and sub folder paths
     */
    public static Map<String, String> getRightPlayerPaths(String os) {
        // Every path starts as "", so an OS key with no case here ("solaris") returns the home
        // value and empty strings for the rest.
        Map<String, String> paths = new HashMap<>();

        String homePath = "";
        String rootPath = "";
        String campaignPath = "";
        String storagePath = "";
        String downloadPath = "";
        String templatePath = "";
        String logPath = "";
        // get player folder path
        homePath = OsUtils.getRightPlayerRootPath(os);
        switch (os) {
            case "win":
                // get the folder path
                rootPath = homePath + "\\" + Constants.APP_NAME;
                campaignPath = rootPath + "\\" + Constants.FILES.CAMPAIGN_FOLDER;
                storagePath = rootPath + "\\" + Constants.FILES.STORAGE_FOLDER;
                downloadPath = rootPath + "\\" + Constants.FILES.DOWNLOADS_FOLDER;
                templatePath = rootPath + "\\" + Constants.FILES.TEMPLATE_FOLDER;
                logPath = rootPath + "\\" + Constants.FILES.LOG_FOLDER;
                break;
            case "linux":
                // Runs `snap list` on every call.
                String snap = OsUtils.executeSnapChecking("rightplayer");
                if (snap == null) {
                    rootPath = homePath + "/" + Constants.APP_NAME;
                    campaignPath = rootPath + "/" + Constants.FILES.CAMPAIGN_FOLDER;
                    storagePath = rootPath + "/" + Constants.FILES.STORAGE_FOLDER;
                    downloadPath = rootPath + "/" + Constants.FILES.DOWNLOADS_FOLDER;
                    templatePath = rootPath + "/" + Constants.FILES.TEMPLATE_FOLDER;
                    logPath = rootPath + "/" + Constants.FILES.LOG_FOLDER;
                } else {
                    // Splits the "name-version-revision" string from the snap check. The revision
                    // becomes the folder, e.g. "rightplayer-1.2.0-42" gives
                    // home/snap/rightplayer/42/RightPlayer.
                    String[] snapElements = snap.split("-");
                    String folder = snapElements[2];
                    String version = snapElements[1];
                    rootPath = homePath+ "/snap/rightplayer/" + folder + "/" + Constants.APP_NAME;
                    campaignPath = rootPath + "/" + Constants.FILES.CAMPAIGN_FOLDER;
                    storagePath = rootPath + "/" + Constants.FILES.STORAGE_FOLDER;
                    downloadPath = rootPath + "/" + Constants.FILES.DOWNLOADS_FOLDER;
                    templatePath = rootPath + "/" + Constants.FILES.TEMPLATE_FOLDER;
                    logPath = rootPath + "/" + Constants.FILES.LOG_FOLDER;
                }
                break;
            case "mac":
                homePath = OsUtils.getRightPlayerRootPath("mac");
                rootPath = homePath + "/" + Constants.APP_NAME;
                campaignPath = rootPath + "/" + Constants.FILES.CAMPAIGN_FOLDER;
                storagePath = rootPath + "/" + Constants.FILES.STORAGE_FOLDER;
                downloadPath = rootPath + "/" + Constants.FILES.DOWNLOADS_FOLDER;
                templatePath = rootPath + "/" + Constants.FILES.TEMPLATE_FOLDER;
                logPath = rootPath + "/" + Constants.FILES.LOG_FOLDER;
                break;
        }

        // Callers look paths up by these exact keys.
        paths.put("homePath", homePath);
        paths.put("rootPath", rootPath);
        paths.put("campaignPath", campaignPath);
        paths.put("storagePath", storagePath);
        paths.put("downloadPath", downloadPath);
        paths.put("templatePath", templatePath);
        paths.put("logPath", logPath);
        return paths;
    }

    /**
     * Read the player info from the player storage file
     * @param storagePath (Rightplayer storage folder full path)
     */
    public static Map<String, String> getPlayerInfo(String storagePath) {
        Map<String, String> response = null;
        try {
            // parse
            ObjectMapper mapper = new ObjectMapper();
            // Always joins with "/" and decodes the bytes with the platform default charset.
            String content = new String(Files.readAllBytes(FileSystems.getDefault().getPath(storagePath + "/" + Constants.FILES.PLAYER_STORAGE_FILE)));
            // The file must be a flat JSON object whose values map to strings.
            response = mapper.readValue(content, new TypeReference<Map<String,String>>(){});
            // Copies playerid under the monitorid key. If playerid is absent, monitorid maps to
            // null.
            response.put("monitorid", response.get("playerid"));

        } catch (IOException e) {
            e.printStackTrace();
        }
        // Null if the file cannot be read or parsed, because Jackson's parse errors are
        // IOExceptions too.
        return response;
    }

    /**
     * isPlayerRunning
     * @return Running
     */
    public static String isPlayerRunning() {
        // Returns this constant without checking any process.
        return "Running";
    }
}
