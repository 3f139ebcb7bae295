/*
 * Holds the fixed strings the monitor shares: the socket address and namespace, the application
 * folder name, the folder and file names under the player root, REST URLs, socket event names and
 * the action names carried in server messages.
 */
package com.garnenia.rightplayer.monitor.utils;

public class Constants {

    public static final String SOCKET_ENDPOINT = "https://socket.example/monitor";
    public static final String SOCKET_NAMESPACE = "/monitor";
    /**
     * Used as the folder name appended to the home or APPDATA path when the player's root folder
     * is built.
     */
    public static final String APP_NAME = "RightPlayer";

    public static class FILES {
        public static final String CAMPAIGN_FOLDER = "campaign";
        public static final String TEMPLATE_FOLDER = "templates";
        public static final String LOG_FOLDER = "logs";
        public static final String STORAGE_FOLDER = "storage";
        public static final String DOWNLOADS_FOLDER = "downloads";
        /**
         * Read from the player's storage folder to get the player's stored info as a flat JSON
         * map.
         */
        public static final String PLAYER_STORAGE_FILE = "player_data.json";
    }

    public static class API {
        /**
         * Read once, when the API class is first loaded, from the monitor.api system property,
         * with a default if it is unset. The URLs below are built from it at that moment, so
         * setting the property any later changes none of them.
         */
        public static final String BASE = System.getProperty("monitor.api", "http://api.example");
        public static final String SUPERVISOR_LAUNCH = BASE + "/api/v3/supervisor/launch";
        public static final String SUPERVISOR_LOGS = BASE + "/api/v3/supervisor/logs";
        public static final String PLAYER_LOGS = BASE + "/api/v3/player/logs";
    }

    public static class SERVER_CHANNEL {
        public static final String EMIT_JOIN_ROOM = "join";
        public static final String ON_MESSAGE = "message";
        public static final String EMIT_MESSAGE = "ack_message";
    }

    public static class ACTIONS {
        public static final String HARDWARE_INFO = "get_player_hardware_info";
        public static final String REBOOT = "reboot";
        public static final String RELAUNCH_PLAYER = "relaunch";
        public static final String PLAYER_LOGS = "get_player_logs";
        public static final String MONITOR_LOGS = "get_monitor_logs";
        public static final String PLAYER_INFO = "player_info";
        public static final String GET_ALL_PLAYER_INFO = "get_all_player_infos";
        /**
         * Unlike the other action names, this one uses hyphens, so it must match the server's
         * spelling exactly.
         */
        public static final String GET_CAMPAIGN_SCHEDULE = "send-campaign-schedule";

    }

}
