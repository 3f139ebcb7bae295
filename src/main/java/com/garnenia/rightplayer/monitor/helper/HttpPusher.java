/*
 * Uploads log files through ApiCall: either the monitor's own monitor.log under the player root,
 * or today's player log from a given directory. Both uploads pass listeners with empty bodies, so
 * success and failure are silently ignored.
 */
package com.garnenia.rightplayer.monitor.helper;

import com.garnenia.rightplayer.monitor.api.ApiCall;
import com.garnenia.rightplayer.monitor.api.ResponseListener;
import com.garnenia.rightplayer.monitor.utils.OsUtils;
import com.garnenia.rightplayer.monitor.utils.Utils;

import java.io.File;
import java.util.Calendar;

public class HttpPusher {
    public static void  sendDaemonLogs(){
        String filename = "monitor.log";
        // Uses the same root and file name that Launcher writes standard output to.
        String filePath = OsUtils.getRightPlayerRootPath(OsUtils.getOs()) + File.separator + filename;
        ApiCall.uploadDaemondLogs(filename, filePath, new ResponseListener<Void>() {
            @Override
            public void onFailure(int statusCode, String errorMessage) {

            }

            @Override
            public void onSuccess(int statusCode, Void result) {

            }
        });
    }

    public static void sendPlayerLogs(String playerlogPath){
        String dateStr = Utils.datetoString(Calendar.getInstance().getTime())  ;
        // Keeps the text before the first space of the formatted date. For example, "2020-01-05
        // 10:00" gives rightplayer-2020-01-05.log.
        String filename = "rightplayer-"+dateStr.split(" ")[0]+".log";
        // Joins with "/", while sendDaemonLogs uses File.separator.
        String filePath = playerlogPath+"/"+filename;
        ApiCall.uploadDaemondLogs(filename, filePath, new ResponseListener<Void>() {
            @Override
            public void onFailure(int statusCode, String errorMessage) {

            }

            @Override
            public void onSuccess(int statusCode, Void result) {

            }
        });
    }
}
