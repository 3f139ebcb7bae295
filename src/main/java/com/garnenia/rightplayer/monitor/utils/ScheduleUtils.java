/*
 * Flattens a schedule JSON object from the server into a string map and stores it through Db. It
 * also has a download helper that wraps ResumableDownload and prints how many bytes were fetched.
 * Failures in either method are printed and swallowed.
 */
package com.garnenia.rightplayer.monitor.utils;

import com.garnenia.rightplayer.monitor.helper.Db;
import com.garnenia.rightplayer.monitor.helper.DownLoadMediaListener;
import com.garnenia.rightplayer.monitor.helper.ResumableDownload;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class ScheduleUtils {

    /**
     * Handle schedule received from server
     */
    public static void handleNewSchedule(JSONObject jsonObject, Db db) {
         // Add schedule in db
        try {
            Map<String, String> schedule = new HashMap<>();
            Iterator<?> keys = jsonObject.keys();
            while (keys.hasNext()) {
                String key = (String) keys.next();
                // Each top-level value is stored as its toString, so nested objects and arrays are
                // kept as their JSON text.
                schedule.put(key, jsonObject.get(key).toString());
            }

            // An exception from the insert is caught below as well, so the caller never learns
            // whether the schedule was stored.
            db.addScheduleInDb(schedule);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void testdownload(String downloadUrl, String filename, DownLoadMediaListener listener) {

        // test download
        long bytesDownloaded = 0;
        try {
            // If the download throws, bytesDownloaded stays 0 and nothing is printed but the stack
            // trace.
            bytesDownloaded = ResumableDownload.downloadFileWithResume(downloadUrl, filename, listener);
            System.out.println("Hey look there, " + bytesDownloaded + " of bytes have been downloaded");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
