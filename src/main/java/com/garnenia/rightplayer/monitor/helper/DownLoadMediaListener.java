/*
 * Callbacks for a media download: progress with sizes and percent, bytes so far, resume finished,
 * success.
 */
package com.garnenia.rightplayer.monitor.helper;

public interface DownLoadMediaListener {
    void downloadProgress(String filename, String url, long total_size, long current_size, long percent);
    void currentByDownloaded(long currentByte);
    void finishResumeDownload(String filename, String fileUrl);
    void successDownload(String filename, String fileUrl);
}
