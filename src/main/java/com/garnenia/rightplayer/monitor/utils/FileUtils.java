/*
 * Copies a file to a target path and overwrites any existing target. I/O failures are only
 * printed, so the caller cannot tell whether the copy happened.
 */
package com.garnenia.rightplayer.monitor.utils;

import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class FileUtils {

    /**
     * Copy file from src to dest
     */
    public static void copyFile(String src, String dest) {
        try {
            Files.copy(FileSystems.getDefault().getPath(src), FileSystems.getDefault().getPath(dest), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
