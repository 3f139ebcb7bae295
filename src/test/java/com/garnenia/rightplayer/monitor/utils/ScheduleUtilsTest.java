/*
 * Checks that handleNewSchedule stores the message fields in the "schedules" collection of
 * monitor.db under user.home. The temp home is set only for the call and is restored in finally
 * for later tests.
 */
package com.garnenia.rightplayer.monitor.utils;

import com.garnenia.rightplayer.monitor.helper.Db;

import java.nio.file.Files;
import java.nio.file.Path;

import org.dizitart.no2.Document;
import org.dizitart.no2.Nitrite;
import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class ScheduleUtilsTest {

    @Test
    public void newScheduleIsStoredInSchedules() throws Exception {
        String userHome = System.getProperty("user.home");
        Path home = Files.createTempDirectory("schedule-home");
        System.setProperty("user.home", home.toString());
        try {
            Db db = new Db(OsUtils.getOs());
            ScheduleUtils.handleNewSchedule(new JSONObject("{\"schedule_viewid\":\"SV-1\",\"campaign\":\"C-1\"}"), db);
            db.close();
        } finally {
            System.setProperty("user.home", userHome);
        }

        // The file is opened directly only after db.close(), at the same path under the temp home,
        // and its first document is read.
        Nitrite nitrite = Nitrite.builder().compressed().filePath(home.resolve("monitor.db").toFile()).openOrCreate();
        Document schedule = nitrite.getCollection("schedules").find().firstOrDefault();
        nitrite.close();
        assertEquals("SV-1", schedule.get("schedule_viewid"));
        assertEquals("C-1", schedule.get("campaign"));
    }
}
