/*
 * Runs downloadFileWithResume against a local HttpServer serving a 20000-byte body. The listener
 * turns the progress, finish and success callbacks into strings in heard and ignores per-chunk
 * counts. The range field records the last Range header. Setting honourRanges to false makes the
 * server answer 200 with the full body.
 */
package com.garnenia.rightplayer.monitor.helper;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

public class ResumableDownloadTest {
    private final byte[] media = new byte[20000];
    private final List<String> heard = new ArrayList<>();
    private final DownLoadMediaListener listener = new DownLoadMediaListener() {
        @Override
        public void downloadProgress(String filename, String url, long total_size, long current_size, long percent) {
            heard.add("restart " + total_size + " " + current_size + " " + percent);
        }

        @Override
        public void currentByDownloaded(long currentByte) {
        }

        @Override
        public void finishResumeDownload(String filename, String fileUrl) {
            heard.add("finish");
        }

        @Override
        public void successDownload(String filename, String fileUrl) {
            heard.add("success");
        }
    };
    private HttpServer server;
    private String range;
    private boolean honourRanges = true;
    private String url;

    @Before
    public void startServer() throws IOException {
        // The halves hold different byte values, so bytes appended at the wrong offset change the
        // file.
        Arrays.fill(media, 0, 10000, (byte) 1);
        Arrays.fill(media, 10000, 20000, (byte) 2);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/media.mp4", exchange -> {
            range = exchange.getRequestHeaders().getFirst("Range");
            // The digits of "bytes=5000-" give 5000. A value of 0 sends 200 with the full body,
            // and any other value sends 206 with the rest.
            int from = range != null && honourRanges ? Integer.parseInt(range.replaceAll("\\D", "")) : 0;
            // The declared length is the remaining bytes, which the downloader adds to the file's
            // size.
            exchange.sendResponseHeaders(from > 0 ? 206 : 200, media.length - from);
            exchange.getResponseBody().write(media, from, media.length - from);
            exchange.close();
        });
        server.start();
        // Each test appends the path. /gone.mp4 has no context, so the server answers 404.
        url = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void halfWrittenFileIsCompleted() throws Exception {
        Path file = Files.createTempFile("media", ".mp4");
        // 5000 of 20000 bytes are present, so 15000 should arrive, with a progress report of
        // 20000, 5000 and 25.
        Files.write(file, Arrays.copyOf(media, 5000));
        assertEquals(15000, ResumableDownload.downloadFileWithResume(url + "/media.mp4", file.toString(), listener));
        assertEquals("bytes=5000-", range);
        assertEquals(List.of("restart 20000 5000 25", "finish", "success"), heard);
        assertArrayEquals(media, Files.readAllBytes(file));
    }

    @Test
    public void serverIgnoringRangesStartsTheFileOver() throws Exception {
        honourRanges = false;
        Path file = Files.createTempFile("media", ".mp4");
        // The server ignores the Range header and answers 200, so the 5000 zero bytes are
        // overwritten and all 20000 bytes count. Only success is heard.
        Files.write(file, new byte[5000]);
        assertEquals(20000, ResumableDownload.downloadFileWithResume(url + "/media.mp4", file.toString(), listener));
        assertEquals(List.of("success"), heard);
        assertArrayEquals(media, Files.readAllBytes(file));
    }

    @Test
    public void errorStatusLeavesTheFile() throws Exception {
        Path file = Files.createTempFile("media", ".mp4");
        Files.write(file, Arrays.copyOf(media, 5000));
        // The 404 throws before the file is opened or any callback runs.
        assertThrows(IOException.class, () -> ResumableDownload.downloadFileWithResume(url + "/gone.mp4", file.toString(), listener));
        assertArrayEquals(Arrays.copyOf(media, 5000), Files.readAllBytes(file));
        assertEquals(List.of(), heard);
    }
}
