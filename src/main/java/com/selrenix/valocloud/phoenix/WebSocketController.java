/*
 * Keeps one WebSocket connection to the server's Phoenix endpoint and turns its traffic into app
 * events. Listener callbacks run on OkHttp's thread and hand their results to mainThreadHandler as
 * Messages: arg1 picks the action, arg2 carries a detail code and obj carries a Box. On connect
 * the ref counter is reset, a heartbeat timer starts, and the preferences and user channels are
 * joined. Replies update ChannelsController, quota changes are stored in UserData, and node or
 * share changes are posted to EventBus as MessageNodeChanged.
 */
package com.selrenix.valocloud.phoenix;

import android.net.Uri;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.selrenix.valocloud.eventbus.message.phoenix.MessageNodeChanged;
import com.selrenix.valocloud.model.ServerConfig;
import com.selrenix.valocloud.phoenix.model.Data;
import com.selrenix.valocloud.phoenix.model.Payload;
import com.selrenix.valocloud.phoenix.model.PhoenixMessage;
import com.selrenix.valocloud.phoenix.model.PreferencesAttr;
import com.selrenix.valocloud.phoenix.model.ServiceResponse;
import com.selrenix.valocloud.utils.Settings;
import com.selrenix.valocloud.utils.UserData;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.greenrobot.eventbus.EventBus;

public class WebSocketController {

    private static final String TAG = "SOCKETOUTPUT";

    public static final int MSG_WITH_DATA = 101;
    public static final int MSG_ACTION = 102;

    public static final int MSG_JOINED_TO_CHANNEL = 121;
    public static final int MSG_LEFT_CHANNEL = 122;
    public static final int MSG_CHANNEL_STATUS_CHANGED = 123;

    /**
     * These are codes for Message.arg1 that handlerCallBack switches on; a failure and a
     * disconnect are handled the same way.
     */
    public static final int MSG_ACTION_ON_CONNECT = 110;
    public static final int MSG_ACTION_ON_DISCONNECT = 111;
    public static final int MSG_ACTION_ON_FAILURE = 112;

    public static final int MSG_ACTION_CHANGED_PREFERENCES = 200;
    public static final int MSG_PREFERENCES_DISK_QUOTA = 201;
    public static final int MSG_PREFERENCES_BACKUP_ALLOW = 202;

    /**
     * MSG_ACTION_NODE_CHANGED goes in arg1; the create, delete, update and root-shared codes go in
     * arg2 and become the first argument of MessageNodeChanged.
     */
    public static final int MSG_ACTION_NODE_CHANGED = 300;
    public static final int MSG_ACTION_CREATE = 301;
    public static final int MSG_ACTION_DELETE = 302;
    public static final int MSG_ACTION_UPDATE = 303;
    public static final int MSG_ACTION_ROOT_SHARED_CHANGED = 304;

    /**
     * Ref number for outgoing Phoenix messages, increased before every join, leave or heartbeat so
     * that each sent message carries a new value.
     */
    private int messageIncrementId = 0;

    private OkHttpClient client;
    private EchoWebSocketListener listener;
    private WebSocket webSocket;
    private static WebSocketController instance;
    private CountDownTimer mCountDownTimer;
    private ChannelsController mChannelsController = new ChannelsController();
    /**
     * Topic names are fixed at construction from UserData.getUserId(), as preferences:<id> and
     * users:<id>, so they do not follow later changes to the user id.
     */
    private String channelPreferences;
    private String channelUser;

    private static final String QUERY = "socket/websocket";
    private static final String PARAM_TOKEN = "token";
    private static final String PARAM_TENANT = "tenant";

    /**
     * Built with no Looper argument, so it uses the looper of the thread that constructs the
     * singleton; handlerCallBack and the delayed reconnect run on that thread.
     */
    private Handler mainThreadHandler;

    /**
     * Runs the action named by msg.arg1, reading a Box from msg.obj for the codes that carry data.
     * Codes without a case are ignored, and returning true marks each message as handled.
     */
    private Handler.Callback handlerCallBack = new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            Box box = null;
            switch (msg.arg1) {
                case MSG_ACTION_ON_CONNECT:
                    onConnect();
                    break;

                case MSG_ACTION_ON_DISCONNECT:
                case MSG_ACTION_ON_FAILURE:
                    onDisconnect();
                    break;

                case WebSocketController.MSG_WITH_DATA:
                    box = (Box) msg.obj;
                    output(box.getData());
                    break;

                case MSG_CHANNEL_STATUS_CHANGED:
                    box = (Box) msg.obj;
                    onChannelStatusChanged(box.getData());
                    break;

                case MSG_ACTION_NODE_CHANGED:
                    box = (Box) msg.obj;
                    EventBus.getDefault().post(new MessageNodeChanged(msg.arg2, box.getData()));
                    break;
            }

            return true;
        }
    };

    public static WebSocketController getInstance() {

        if (instance == null)
            instance = new WebSocketController();

        return instance;
    }

    public static boolean isInstanceExist() {
        return instance != null;
    }

    private WebSocketController() {

        output("WebSocketController()");
        mainThreadHandler = new Handler(handlerCallBack);

        client = new OkHttpClient.Builder()
                .readTimeout(3, TimeUnit.SECONDS)
                .build();
        listener = new EchoWebSocketListener();

        channelPreferences = "preferences:" + UserData.getUserId();
        channelUser = "users:" + UserData.getUserId();
    }

    /**
     * Only the heartbeat stops; entries in ChannelsController are left as they are.
     */
    private void onDisconnect() {
        stopTimer();
    }

    /**
     * Runs on the handler thread after onOpen. Resetting the counter first makes the two joins
     * that follow carry refs 1 and 2, and startTimer replaces any timer left from an earlier
     * connection.
     */
    private void onConnect() {
        messageIncrementId = 0;

        startTimer();
        joinChannel(channelPreferences);
        joinChannel(channelUser);
    }

    private void onChannelStatusChanged(String topic) {

        mChannelsController.onStatusChanged(topic);
    }

    /**
     * Returns without connecting when createUrl yields null. Otherwise OkHttp connects in the
     * background, the webSocket reference is replaced, and results arrive through a fresh
     * EchoWebSocketListener.
     */
    public void open() {

        output("open()");

        String urlWithParams = createUrl();
        if (urlWithParams == null) return;

        Request request = new Request.Builder()
                .url(urlWithParams)
                .build();

        webSocket = client.newWebSocket(request, new EchoWebSocketListener());

    }

    /**
     * 1000 is the WebSocket normal-closure code; when the close completes, onClosed posts a
     * disconnect that stops the heartbeat.
     */
    public void close() {

        output("close()");

        if (webSocket != null)
            webSocket.close(1000 /*NORMAL_CLOSURE_STATUS*/, "");
    }

    /**
     * The Channel is registered under the same ref as its join message and before the message is
     * sent, so it is in place when the reply for its topic arrives. If the topic is already
     * registered, the counter still advances and the join is still sent.
     */
    public void joinChannel(String topic) {

        output("joinChannel() topic = " + topic);

        messageIncrementId++;

        Channel channel = new Channel(topic, messageIncrementId);
        mChannelsController.addChannel(channel);

        send(PhoenixMessage.getJoinChannelMessage(messageIncrementId, topic));
    }

    /**
     * The channel is marked as leaving before the message goes out, so the ok reply for this topic
     * makes ChannelsController remove it rather than mark it joined.
     */
    public void leaveChannel(String topic) {

        output("leaveChannel() topic = " + topic);

        mChannelsController.requestForLeave(topic);
        send(PhoenixMessage.getLeaveChannelMessage(++messageIncrementId, topic));

    }

    private void sendServiceMessage() {
        send(PhoenixMessage.getServiceMessage(++messageIncrementId));
    }

    private void onJoinChannel(int ref, String topic) {


    }

    private void onLeaveChannel(int ref, String topic) {

    }

    public void output(String data) {
        Log.d(TAG, "[Thread = " + Thread.currentThread().getName() + "] data : " + data);
    }


    /**
     * Sends raw text on the current socket; with no socket yet, the text is only logged.
     */
    public void sendString(String string) {

        if (webSocket != null) {
            webSocket.send(string);
            output("Sending >>> " + string);
        } else
            output("ERROR !!! webSocket == null" + string);
    }

    /**
     * Serializes the message with Jackson; on failure the stack trace is printed and nothing is
     * sent.
     */
    public void send(PhoenixMessage message) {
        ObjectMapper mapper = new ObjectMapper();

        try {
            sendString(mapper.writeValueAsString(message));
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }
    }

    private void stopTimer() {
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
            mCountDownTimer = null;
        }
    }

    /**
     * Stopping first keeps only one timer running. A 300000 ms countdown with 30000 ms ticks gives
     * about ten heartbeats per cycle, and onFinish starts the next cycle, so heartbeats go on
     * until onDisconnect stops the timer.
     */
    private void startTimer() {
        stopTimer();

        // heartbeat every 30 s, restarted every 5 min
        mCountDownTimer = new CountDownTimer(5 * 60 * 1000, 30000) {
            public void onTick(long millisUntilFinished) {
                sendServiceMessage();
            }

            public void onFinish() {
                startTimer();
            }
        };
        mCountDownTimer.start();
    }

    /**
     * Maps the host scheme, ignoring case, from http to ws and from https to wss, and returns null
     * for any other or missing scheme. Only the host name is carried over, followed by the
     * socket/websocket path and the encoded token and tenant query parameters.
     */
    private String createUrl() {

        Log.i(TAG, "createUrl()");

        String token = UserData.getUserToken();
        String tenant = ServerConfig.getTenant(Settings.getContext());

        String hostUrl = Settings.getFormattedHostUrl();
        Uri uri = Uri.parse(hostUrl);
        String scheme = uri.getScheme();
        String host = uri.getHost();

        String wsProtocol = null;
        if (scheme != null) {

            if (scheme.toLowerCase().equals("http"))
                wsProtocol = "ws";
            else
                if (scheme.toLowerCase().equals("https"))
                    wsProtocol = "wss";
        }

        String urlWithParams = null;
        if (wsProtocol != null)
            urlWithParams = new Uri.Builder()
                    .scheme(wsProtocol)
                    .authority(host)
                    .appendEncodedPath(QUERY)
                    .appendQueryParameter(PARAM_TOKEN, token)
                    .appendQueryParameter(PARAM_TENANT, tenant)
                    .build().toString();

        return urlWithParams;
    }

    /**
     * Callbacks here run on OkHttp's thread; connection events and channel replies are forwarded
     * to mainThreadHandler instead of being handled in place.
     */
    public class EchoWebSocketListener extends WebSocketListener {

        private ObjectMapper mMapper = new ObjectMapper();

        private void sendMessage(int messageId, int arg, Box box) {
            Message m = new Message();
            m.arg1 = messageId;
            m.arg2 = arg;

            if (box != null)
                m.obj = box;

            mainThreadHandler.sendMessage(m);
        }

        /**
         * Order matters here. Frames on the phoenix topic are dropped first, so they never reach
         * ChannelsController. A phx_reply with status ok becomes a channel status change carrying
         * the reply ref, and other replies are dropped. A parse failure prints the stack trace and
         * discards the frame.
         */
        private void processData(String data) {

            try {
                PhoenixMessage message = mMapper.readValue(data, PhoenixMessage.class);
                String topic = message.getTopic();
                String event = message.getEvent();

                if ("phoenix".equals(topic)) {
                    return;
                }
                if ("phx_reply".equals(event)) {
                    ServiceResponse res = mMapper.treeToValue(message.getPayload(), ServiceResponse.class);
                    if ("ok".equals(res.getStatus()))
                        sendMessage(MSG_CHANNEL_STATUS_CHANGED, message.getRef(), new Box(topic));
                    return;
                }

                // On the preferences topic, only data of type preference is read, as
                // PreferencesAttr attributes.
                if (channelPreferences.equals(topic)) {

                    JsonNode payload = message.getPayload();
                    Data blockData = mMapper.treeToValue(payload, Payload.class).getData();

                    if ("preference".equals(blockData.getType())) {
                        PreferencesAttr attr = mMapper.treeToValue(blockData.getAttributes(), PreferencesAttr.class);
                        handleChangedPreferences(attr);
                    }
                }

                if (channelUser.equals(topic))
                    message.getPayload();

                // For message events, node data maps a create, update or delete action to its arg2
                // code, with 0 for any other action. Share data is reported as a root-shared
                // change, and other types are ignored. The data id travels in the Box.
                if ("message".equals(event)) {

                    JsonNode payload = message.getPayload();
                    Payload block = mMapper.treeToValue(payload, Payload.class);
                    String actionType = block.getMeta().getEvent();
                    String type = block.getData().getType();
                    String uuid = block.getData().getId();

                    if ("node".equals(type)) {
                        int id = 0;
                        switch (actionType) {
                            case "create":
                                id = MSG_ACTION_CREATE;
                                break;
                            case "update":
                                id = MSG_ACTION_UPDATE;
                                break;
                            case "delete":
                                id = MSG_ACTION_DELETE;
                                break;
                        }
                        sendMessage(MSG_ACTION_NODE_CHANGED, id, new Box(uuid));
                    } else if ("share".equals(type)) {
                        sendMessage(MSG_ACTION_NODE_CHANGED, MSG_ACTION_ROOT_SHARED_CHANGED, new Box(uuid));
                    }

                    return;
                }

                message.getEvent().equals("message");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        /**
         * Runs on the socket thread and writes UserData directly. The handler message goes out
         * only when the value differs, so a quota of 10 received while 10 is stored changes
         * nothing.
         */
        private void handleChangedPreferences(PreferencesAttr attr) {

            long diskQuota = attr.getDisplaySizeQuota();
            if (UserData.getDiskQuota() != diskQuota) {
                // disk quota changed.
                UserData.storeDiskQuota(diskQuota);

                sendMessage(MSG_ACTION_CHANGED_PREFERENCES, MSG_PREFERENCES_DISK_QUOTA, null);
            }
        }

        /**
         * onConnect is posted to the handler instead of being called here, so the timer start and
         * the channel joins run on the handler thread.
         */
        @Override
        public void onOpen(WebSocket webSocket, Response response) {

            output("onOpen(WebSocket webSocket, Response response)");
            sendMessage(MSG_ACTION_ON_CONNECT, 0, null);
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {

            output("<<<  Receiving : " + text);

            processData(text);
       }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            output("Closing : " + code + " / " + reason);
        }

        /**
         * Stops the heartbeat through the handler and schedules open() on it 5000 ms later.
         * Because a failed retry lands here again, retries repeat about every 5 seconds while
         * connecting keeps failing.
         */
        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            sendMessage(MSG_ACTION_ON_FAILURE, 0, null);
            output("Error : " + t.getMessage());

            mainThreadHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    output(".......trying to reconnect");
                    open();
                }
            }, 5000);
        }

        /**
         * Unlike onFailure, a normal close schedules no reconnect.
         */
        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {

            sendMessage(MSG_ACTION_ON_DISCONNECT, 0, null);
            output("onClosed Code : " + code + " reason = " + reason);
        }
    }

    /**
     * Carries one string, either a topic or a node id, through Message.obj to the handler.
     */
    static public class Box {
        private String Data;

        public Box(String data) {
            Data = data;
        }

        public String getData() {
            return Data;
        }

        public void setData(String data) {
            Data = data;
        }
    }
}
