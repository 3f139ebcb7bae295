package com.garnenia.rightplayer.monitor.helper;

/**
 * Prints each download callback to standard output, which goes to monitor.log once Launcher has
 * redirected it. It does nothing else.
 */
public class RPDListener implements DownLoadMediaListener {

    @Override
    public void downloadProgress(String filename, String url, long total_size, long current_size, long percent) {
        // Prints only the name and percent. The url and both sizes are ignored.
        System.out.println("Download of "+filename+" restarts and current percentage is: " + percent);
    }

    @Override
    public void currentByDownloaded(long currentbyte) {
        System.out.println("Current bytes downloaded: "+ currentbyte);
    }

    @Override
    public void finishResumeDownload(String filename, String fileUrl) {
        System.out.println("Download of file "+filename+" from url: "+fileUrl+" is done");
    }

    @Override
    public void successDownload(String filename, String fileUrl) {
        // The file name and URL are ignored here.
        System.out.println("success Download");
    }
}
