/*
 * Downloads a URL into a local file and continues from the file's current length when the server
 * honours an HTTP Range request. The existing length decides whether a Range header is sent. The
 * reply status then decides whether the stream appends (206) or truncates (200). Statuses of 400
 * or more throw before the file is opened, leaving it unchanged.
 */
package com.garnenia.rightplayer.monitor.helper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ResumableDownload {

    /**
     * Download url into filename, resuming from the bytes already in the file
     * @return the number of bytes downloaded by this call
     */
    public static long downloadFileWithResume(String url, String filename, DownLoadMediaListener listener) throws IOException {
        File file = new File(filename);
        // A missing or empty file means no Range header, so a plain full request is sent.
        long existing = file.exists() ? file.length() : 0;
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (existing > 0) {
            // For example, an existing length of 5000 gives "bytes=5000-".
            connection.setRequestProperty("Range", "bytes=" + existing + "-");
        }
        int status = connection.getResponseCode();
        if (status >= HttpURLConnection.HTTP_BAD_REQUEST) {
            connection.disconnect();
            throw new IOException("Download of " + url + " failed: HTTP " + status);
        }

        // 206: the server sends the rest; 200: it ignores ranges and the file starts over
        boolean resumed = status == HttpURLConnection.HTTP_PARTIAL;
        if (resumed) {
            // A 206 reply's length covers only the remaining bytes. For example, 5000 existing
            // plus 15000 remaining gives a total of 20000 and a percent of 5000*100/20000 = 25.
            long total = existing + connection.getContentLengthLong();
            listener.downloadProgress(filename, url, total, existing, existing * 100 / total);
        }

        long downloaded = 0;
        // The append flag follows the status, so a 200 reply rewrites the file from byte 0.
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file, resumed)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                downloaded += read;
                // This count covers only this call's bytes and excludes the bytes already on disk.
                listener.currentByDownloaded(downloaded);
            }
        }

        if (resumed) {
            listener.finishResumeDownload(filename, url);
        }
        listener.successDownload(filename, url);
        // The result excludes earlier bytes: 15000 after resuming that example, and 20000 after a
        // restart.
        return downloaded;
    }
}
