/*
 * Keeps a Socket.IO connection to a monitor server and carries out actions the server sends. The
 * constructor builds an OkHttp client on the platform default trust store, creates the socket and
 * registers its listeners. launchApp then connects. On each connect, joinRoom announces the
 * player. Every ON_MESSAGE payload is parsed into JSON and dispatched by processMessage on its
 * "action" field, and each action replies on EMIT_MESSAGE. The playerInfo and playerPath maps are
 * shared by these paths, and joinRoom changes them in place.
 */
package com.garnenia.rightplayer.monitor;

import com.garnenia.rightplayer.monitor.helper.Db;
import com.garnenia.rightplayer.monitor.helper.HttpPusher;
import com.garnenia.rightplayer.monitor.utils.Constants;
import com.garnenia.rightplayer.monitor.utils.OsUtils;
import com.garnenia.rightplayer.monitor.utils.PlayerUtils;
import com.garnenia.rightplayer.monitor.utils.ScheduleUtils;

import io.socket.client.Ack;
import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.net.URISyntaxException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

public class Supervisor {
    private Socket mSocket;
    /**
     * Must hold playerid and publickey, which identify this monitor in every message it sends.
     */
    private Map<String, String> playerInfo;
    private Map<String, String> playerPath;
    /**
     * A separate Db opened here, used by HARDWARE_INFO and by schedule handling.
     */
    private Db db;

    public Supervisor(String os, Map<String, String> playerInfo, Map<String, String> playerPath) {
        this.playerInfo = playerInfo;
        System.out.println(playerInfo);
        this.playerPath = playerPath;
        db = new Db(os);
        try {


            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the platform default trust anchors.
            trustManagerFactory.init((KeyStore) null);

            // Platform default trust manager used for the socket connection
            X509TrustManager trustManager = (X509TrustManager) trustManagerFactory.getTrustManagers()[0];

            SSLContext sslContext = SSLContext.getInstance("SSL");
            sslContext.init(null, new TrustManager[]{trustManager}, null);
            final SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();
            // The same socket factory and trust manager serve both HTTP polling and the WebSocket
            // transport, because the client is set as both factories below.
            OkHttpClient okHttpClient = new OkHttpClient.Builder()
                    .sslSocketFactory(sslSocketFactory, trustManager)
                    .build();

            IO.Options opts = new IO.Options();
            opts.callFactory = okHttpClient;
            opts.webSocketFactory = okHttpClient;

            // The server URL comes from the monitor.socket system property, with a fixed default.
            mSocket = IO.socket(System.getProperty("monitor.socket", "https://wsplayer.example/monitor"), opts);

            mSocket.on(Socket.EVENT_CONNECT, onConnect);
            mSocket.on(Socket.EVENT_DISCONNECT, onDisconnect);
            mSocket.on(Socket.EVENT_CONNECT_ERROR, onConnectError);
            // Timeouts share the error handler, so both only print.
            mSocket.on(Socket.EVENT_CONNECT_TIMEOUT, onConnectError);
            mSocket.on(Constants.SERVER_CHANNEL.ON_MESSAGE, onMessage);

        } catch (URISyntaxException e) {
            // Security setup exceptions are only printed. In that case mSocket stays null, and
            // launchApp's connect throws NullPointerException, which Launcher catches and prints.
            throw new RuntimeException(e);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        } catch (KeyStoreException e) {
            e.printStackTrace();
        }

    }

    public void launchApp() {
        // socket.io-client connects asynchronously, so the outcome arrives through the listeners
        // registered in the constructor.
        mSocket.connect();
    }

    public void stopApp() {
        mSocket.disconnect();
    }

    /*
     * Socket Methods
     * */
    private Emitter.Listener onConnect = new Emitter.Listener() {
        @Override
        public void call(Object... objects) {
            System.out.print("onConnect");
            joinRoom();
        }
    };

    private Emitter.Listener onDisconnect = new Emitter.Listener() {
        @Override
        public void call(Object... objects) {
            System.out.print("onDisconnect ");
        }
    };

    private Emitter.Listener onConnectError = new Emitter.Listener() {
        @Override
        public void call(Object... objects) {
            // Reads only the first argument, so it needs at least one.
            System.out.println("onConnectError " + objects[0].toString());
        }
    };

    private Emitter.Listener onMessage = new Emitter.Listener() {
        @Override
        public void call(Object... objects) {
            JSONObject data = null;
            try {
                // toString() lets both JSONObject and raw string payloads parse. On a JSON error
                // the message is printed and dropped.
                data = new JSONObject(objects[0].toString());
                processMessage(data);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    /*
     * Customs Methods
     * */
    private void joinRoom() {
        // These keys are stripped from the shared maps before sending. Because the maps are
        // changed in place, later PLAYER_INFO replies also lack them.
        playerPath.remove("_revision");
        playerPath.remove("_modified");
        playerPath.remove("_id");
        playerInfo.remove("_revision");
        playerInfo.remove("_modified");
        playerInfo.remove("_id");

        try {
            JSONObject data = new JSONObject();
            // Both OsUtils results are wrapped as JSON objects, so they must be maps or beans that
            // org.json accepts.
            data.put("os_info", new JSONObject(OsUtils.getSystemOs()));
            data.put("system_resources", new JSONObject(OsUtils.getSystemRessources()));


            // org.json wraps a Map value as a nested JSONObject.
            data.put("player_path", playerPath);
            data.put("player_info", playerInfo);
            // The server identifies this monitor by the player's playerid value.
            data.put("monitorid", playerInfo.get("playerid"));
            data.put("publickey", playerInfo.get("publickey"));
            // The server's acknowledgement is only printed, and its first argument must exist.
            mSocket.emit(Constants.SERVER_CHANNEL.EMIT_JOIN_ROOM, data, new Ack() {
                @Override
                public void call(Object... objects) {
                    System.out.print("ON_JOIN_ROOM " + objects[0].toString());
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void processMessage(JSONObject data) {
        try {
            // A missing "action" throws JSONException, which the catch at the end prints, and
            // nothing is sent.
            String action = data.getString("action");
            System.out.println("action -> " + action);
            // Every reply carries monitorid, publickey and the echoed action, so the server can
            // match it to its request.
            JSONObject tosend = new JSONObject();
            tosend.put("monitorid", playerInfo.get("playerid"));
            tosend.put("publickey", playerInfo.get("publickey"));
            tosend.put("action", action);
            // GET_ALL_PLAYER_INFO and any unknown action send no reply.
            switch (action) {
                case Constants.ACTIONS.PLAYER_INFO:
                    tosend.put("player_path", playerPath);
                    tosend.put("player_info", playerInfo);
                    // Adds whether the player process is currently running.
                    tosend.put("status", PlayerUtils.isPlayerRunning());
                    mSocket.emit(Constants.SERVER_CHANNEL.EMIT_MESSAGE, tosend, new Ack() {
                        @Override
                        public void call(Object... objects) {
                            System.out.print("ON_" + action + " " + objects[0].toString());
                        }
                    });
                    break;

                case Constants.ACTIONS.HARDWARE_INFO:
                    /*
                     * get player infos
                     * */
                    Map<String, String> playerPathsDB = db.getRightPlayerAppPaths();
                    String storagePath = playerPathsDB.get("storagePath");
                    Map<String, String> playerInfos = PlayerUtils.getPlayerInfo(storagePath);
                    Map<String, String> playerDbbInfos = db.getPlayerInfo();
                    for (Map.Entry<String, String> entry : playerInfos.entrySet()) {
                        if (playerDbbInfos.containsKey(entry.getKey())) {
                            db.updateRightPlayerInfo(entry.getKey(), playerDbbInfos.get(entry.getKey()), entry.getValue());
                        } else {
                            db.addRightPlayerInfo(entry.getKey(), entry.getValue());
                        }
                    }
                    tosend.put("os_info", new JSONObject(OsUtils.getSystemOs()));
                    tosend.put("system_resources", new JSONObject(OsUtils.getSystemRessources()));
                    System.out.println("tosend -> " + tosend);
                    mSocket.emit(Constants.SERVER_CHANNEL.EMIT_MESSAGE, tosend, new Ack() {
                        @Override
                        public void call(Object... objects) {
                            System.out.print("ON_" + action + " " + objects[0].toString());
                        }
                    });

                    break;


                case Constants.ACTIONS.GET_ALL_PLAYER_INFO:

                    break;

                case Constants.ACTIONS.REBOOT:
                    // The reply is emitted before the reboot call runs.
                    mSocket.emit(Constants.SERVER_CHANNEL.EMIT_MESSAGE, tosend, new Ack() {
                        @Override
                        public void call(Object... objects) {
                            System.out.print("ON_" + action + " " + objects[0].toString());
                        }
                    });
                    OsUtils.rebootPlayer();
                    break;
                case Constants.ACTIONS.RELAUNCH_PLAYER:
                    // The reply is emitted before the player is relaunched.
                    mSocket.emit(Constants.SERVER_CHANNEL.EMIT_MESSAGE, tosend, new Ack() {
                        @Override
                        public void call(Object... objects) {
                            System.out.print("ON_" + action + " " + objects[0].toString());
                        }
                    });
                    OsUtils.relaunchPlayer();
                    break;

                case Constants.ACTIONS.MONITOR_LOGS:
                    mSocket.emit(Constants.SERVER_CHANNEL.EMIT_MESSAGE, tosend, new Ack() {
                        @Override
                        public void call(Object... objects) {
                            System.out.print("ON_" + action + " " + objects[0].toString());
                        }
                    });
                    // The upload runs after the reply and reports its result only to an empty
                    // listener.
                    HttpPusher.sendDaemonLogs();
                    break;

                case Constants.ACTIONS.PLAYER_LOGS:
                    mSocket.emit(Constants.SERVER_CHANNEL.EMIT_MESSAGE, tosend, new Ack() {
                        @Override
                        public void call(Object... objects) {
                            System.out.print("ON_" + action + " " + objects[0].toString());
                        }
                    });
                    // The directory comes from playerPath's logPath entry, which is null if that
                    // key is absent.
                    HttpPusher.sendPlayerLogs(playerPath.get("logPath"));
                    break;

                case Constants.ACTIONS.GET_CAMPAIGN_SCHEDULE:
                    // The request must carry data.schedule_viewid. If it is missing, a
                    // JSONException is thrown before anything is emitted.
                    System.out.println("data -> " + data.getJSONObject("data").toString());
                    tosend.put("schedule_viewid", data.getJSONObject("data").getString("schedule_viewid"));
                    mSocket.emit(Constants.SERVER_CHANNEL.EMIT_MESSAGE, tosend, new Ack() {
                        @Override
                        public void call(Object... objects) {
                            System.out.print("ON_" + action + " " + objects[0].toString());
                        }
                    });
                    // The whole data object is handed over together with this class's Db.
                    ScheduleUtils.handleNewSchedule(data.getJSONObject("data"), db);
                    break;

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
