package com.garnenia.rightplayer.monitor.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Utils {

    /**
     * Format a date as yyyy-MM-dd HH:mm:ss
     */
    public static String datetoString(Date date) {
        // A formatter per call, as SimpleDateFormat is not thread-safe.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
    }
}
