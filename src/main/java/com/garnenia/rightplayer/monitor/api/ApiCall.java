/*
 * Sends one log file to the supervisor logs API as a multipart form upload and reports the outcome
 * through a ResponseListener. The file is read into memory first, so a read error ends the call
 * with no request sent. Transport errors report code 0 and HTTP responses report their status
 * code.
 */
package com.garnenia.rightplayer.monitor.api;

import com.garnenia.rightplayer.monitor.utils.Constants;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class ApiCall {
    /**
     * One static client is shared by every upload, so all calls use its connection pool and
     * dispatcher threads.
     */
    private static final OkHttpClient client = new OkHttpClient();

    /**
     * Upload a log file to the supervisor logs API, as multipart/form-data part "file"
     */
    public static void uploadDaemondLogs(String filename, String filePath, ResponseListener<Void> listener) {
        // read the file now: a log may grow while it is sent
        byte[] content;
        try {
            content = Files.readAllBytes(Paths.get(filePath));
        } catch (IOException e) {
            // Code 0 means no HTTP status exists. This failure is reported on the caller's thread,
            // while every later outcome arrives on an OkHttp thread.
            listener.onFailure(0, e.toString());
            return;
        }
        RequestBody body = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("file", filename, RequestBody.create(content, MediaType.get("text/plain")))
                .build();
        Request request = new Request.Builder()
                .url(Constants.API.SUPERVISOR_LOGS)
                .post(body)
                .build();
        // enqueue returns at once, so the method ends before the upload does.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                listener.onFailure(0, e.toString());
            }

            @Override
            public void onResponse(Call call, Response response) {
                if (response.isSuccessful()) {
                    listener.onSuccess(response.code(), null);
                } else {
                    listener.onFailure(response.code(), response.message());
                }
                // No response body is read, and closing it releases the connection for reuse.
                response.close();
            }
        });
    }
}
