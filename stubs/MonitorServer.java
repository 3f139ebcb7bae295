/*
 * Stand-in for the RightPlayer monitoring server and its log API, for runs and tests on this machine.
 * The real server commands the monitors: this one acks what they emit, prints it, and sends each line
 * typed on its standard input (a JSON message such as {"action":"player_info"}) as event "message".
 * The log API part saves the files posted to /api/v3/supervisor/logs in a folder.
 * Usage: MonitorServer SOCKET_PORT API_PORT UPLOAD_FOLDER
 */
package stubs;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIONamespace;
import com.corundumstudio.socketio.SocketIOServer;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class MonitorServer {
    // what the monitors sent, each with its "event" name ("join", "ack_message" or "upload")
    public final BlockingQueue<Map<String, Object>> received = new LinkedBlockingQueue<>();
    private final SocketIOServer socketServer;
    private final SocketIONamespace namespace;
    private final HttpServer api;

    public MonitorServer(int socketPort, int apiPort, File uploads) throws IOException {
        Configuration config = new Configuration();
        config.setHostname("127.0.0.1");
        config.setPort(socketPort);
        socketServer = new SocketIOServer(config);
        namespace = socketServer.addNamespace("/monitor");
        for (String event : new String[]{"join", "ack_message"}) {
            namespace.addEventListener(event, Map.class, (client, data, ackRequest) -> {
                System.out.println(event + " " + data);
                Map<String, Object> entry = new LinkedHashMap<String, Object>(data);
                entry.put("event", event);
                received.add(entry);
                Map<String, Object> answer = new LinkedHashMap<>();
                answer.put("status", "received");
                answer.put("event", event);
                answer.put("action", data.get("action"));
                answer.put("monitorid", data.get("monitorid"));
                ackRequest.sendAckData(answer);
            });
        }
        socketServer.start();

        uploads.mkdirs();
        api = HttpServer.create(new InetSocketAddress("127.0.0.1", apiPort), 0);
        api.createContext("/api/v3/supervisor/logs", exchange -> {
            // multipart/form-data: save the part named "file" under its filename
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
            int part = body.indexOf("name=\"file\"; filename=\"");
            int code = 400;
            if ("POST".equals(exchange.getRequestMethod()) && type != null && type.contains("boundary=") && part >= 0) {
                String boundary = "\r\n--" + type.substring(type.indexOf("boundary=") + 9);
                int nameStart = part + 23;
                String name = new File(body.substring(nameStart, body.indexOf('"', nameStart))).getName();
                int start = body.indexOf("\r\n\r\n", part) + 4;
                byte[] content = body.substring(start, body.indexOf(boundary, start)).getBytes(StandardCharsets.ISO_8859_1);
                Files.write(new File(uploads, name).toPath(), content);
                System.out.println("upload " + name + " " + content.length + " bytes");
                Map<String, Object> entry = new LinkedHashMap<>();
                entry.put("event", "upload");
                entry.put("name", name);
                received.add(entry);
                code = 200;
            }
            exchange.sendResponseHeaders(code, -1);
            exchange.close();
        });
        api.start();
    }

    public void send(String message) {
        namespace.getBroadcastOperations().sendEvent("message", message);
    }

    public void stop() {
        socketServer.stop();
        api.stop(0);
    }

    public static void main(String[] args) throws Exception {
        MonitorServer server = new MonitorServer(Integer.parseInt(args[0]), Integer.parseInt(args[1]), new File(args[2]));
        System.out.println("monitoring server on port " + args[0] + ", log API on port " + args[1] + ", uploads in " + args[2]);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            server.send(line);
        }
        server.stop();
    }
}
