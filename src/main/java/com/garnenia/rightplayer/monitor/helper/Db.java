package com.garnenia.rightplayer.monitor.helper;

import com.garnenia.rightplayer.monitor.utils.OsUtils;

import java.util.HashMap;
import java.util.Map;

import org.dizitart.no2.Cursor;
import org.dizitart.no2.Document;
import org.dizitart.no2.Nitrite;
import org.dizitart.no2.NitriteCollection;
import org.dizitart.no2.filters.Filters;

/**
 * Nitrite store keeping one single-field document per key for paths and player info. Readers
 * flatten all documents into one map.
 */
public class Db {
    private Nitrite db;
    private NitriteCollection collectionPlayer;
    private NitriteCollection collectionPaths;
    private NitriteCollection collectionSchedules;

    /**
     * An os other than these three leaves path as the root directory itself.
     */
    public Db(String os) {
        String path = OsUtils.getRightPlayerRootPath(os);
        switch (os) {
            case "win":
                path = path + "\\monitor.db";
                break;
            case "linux":
                path = path + "/monitor.db";
                break;
            case "mac":
                path = path + "/monitor.db";
                break;
        }
        // Compressed file store, opened if present and created otherwise.
        db = Nitrite.builder()
                .compressed()
                .filePath(path)
                .openOrCreate();

        collectionPlayer = db.getCollection("player");
        collectionPaths = db.getCollection("paths");
        collectionSchedules = db.getCollection("schedules");
    }

    public Map<String, String> getRightPlayerAppPaths() {
        Map<String, String> app_paths = new HashMap<>();

        Cursor cursor = collectionPaths.find();
        for (Document document : cursor) {
            for (Map.Entry<String, Object> entry : document.entrySet()) {
                // Later documents overwrite earlier ones with the same key. Values are
                // stringified, and Nitrite's _id, _revision and _modified fields are copied too.
                app_paths.put(entry.getKey(), entry.getValue().toString());
            }
        }
        return app_paths;
    }

    public void addRightPlayerAppPaths(Map<String, String> paths) {
        for (Map.Entry<String, String> entry : paths.entrySet()) {
            collectionPaths.insert(Document.createDocument(entry.getKey(), entry.getValue()));
        }
    }

    public void updateRightPlayerAppPath(String key, String oldValue, String newValue) {
        // Matches on the current value of key, so oldValue must equal the stored value. If nothing
        // matches, nothing is updated.
        collectionPaths.update(Filters.eq(key, oldValue), Document.createDocument(key, newValue));
    }

    public Map<String, String> getPlayerInfo() {
        Map<String, String> player_info = new HashMap<>();

        Cursor cursor = collectionPlayer.find();
        for (Document document : cursor) {
            for (Map.Entry<String, Object> entry : document.entrySet()) {
                player_info.put(entry.getKey(), entry.getValue().toString());
            }
        }
        return player_info;
    }

    public void addRightPlayerInfo(String key, String value) {
        // No check for an existing key. A duplicate adds a second document, and readers keep
        // whichever they see last.
        collectionPlayer.insert(Document.createDocument(key, value));
    }

    public void updateRightPlayerInfo(String key, String oldValue, String newValue) {
        collectionPlayer.update(Filters.eq(key, oldValue), Document.createDocument(key, newValue));
    }

    public void removeRightPlayerInfo(String key, String value) {
        // Removes every document whose key holds this value.
        collectionPlayer.remove(Filters.eq(key, value));
    }

    public void addScheduleInDb(Map<String, String> schedule){
        // Unlike player info, a schedule is stored as one multi-field document.
        Document DocSchedule = new Document();
        for (Map.Entry<String, String> entry : schedule.entrySet()) {
            DocSchedule.put(entry.getKey(), entry.getValue());
        }
        collectionSchedules.insert(DocSchedule);
    }

    public void close() {
        db.close();
    }
}
