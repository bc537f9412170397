/*
 * Sends chat and group requests through the inherited post and upload calls, then turns each reply
 * into listener callbacks. Public methods such as createRoom or sendText build form parameters
 * with HttpParams and tag the request with an Action. parsePostResult receives the reply together
 * with that Action and picks a handler. Each handler parses the JSON with fastjson, checks for
 * status 1, and posts the matching callback to the registered MessageListeners through
 * mMainHandler. Pushed messages arrive separately through MessageObserver into onNewMessage, which
 * routes them by command and room id.
 */
package com.android.shuguotalk_lib.message;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.android.logger.MLog;
import com.android.shuguotalk_lib.BaseController;
import com.android.shuguotalk_lib.datebase.DefaultDBServiceImpl;
import com.android.shuguotalk_lib.message.data.Follower;
import com.android.shuguotalk_lib.message.data.Message;
import com.android.shuguotalk_lib.message.data.Result;
import com.android.shuguotalk_lib.message.data.Room;
import com.android.shuguotalk_lib.message.utils.FileUtils;
import com.android.shuguotalk_lib.utils.Base64Util;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class MessageController extends BaseController<MessageController.MessageListener,
        MessageController.Action> {

    /**
     * Module prefixes placed between sUrlBase and an action name to form request URLs;
     * LIST_GROUP_MEMBERS uses MODE_GROUP and the other Actions use MODE_CHAT.
     */
    protected static final String MODE_CHAT = "MobileChatRoom&act=";
    protected static final String MODE_GROUP = "MobileGroup&act=";

    /**
     * Created lazily by getObserver and then reused.
     */
    private MessageObserver mMessageObserver;

    /**
     * Returns the one shared instance held by SingletonHelper.
     */
    public static MessageController getInstance() {
        return SingletonHelper.INSTANCE;
    }

    /**
     * Reads stored messages for roomId from the local database, not the server; no listener is
     * called.
     */
    public List<Message> getMessage(String roomId,Context applicationContext) {
        List<Message> messageList = DefaultDBServiceImpl.getInstance(applicationContext).getMessages(roomId);
        return messageList;
    }

    /**
     * Logs the message and stores it in the local database; nothing is sent to the server.
     */
    public void saveMessage(Message message,Context applicationContext){
        MLog.i(TAG,"saveMessage: "+message);
        DefaultDBServiceImpl.getInstance(applicationContext).insertMessage(message);
    }

    /**
     * Routes a reply to the handler for the Action it answers. A fastjson parse failure in any
     * handler is reported as onServerError with the raw reply text. LIST_O2O has no case, so its
     * reply is only passed to debug.
     */
    @Override
    protected void parsePostResult(Action action, String result) {
        // decodeUnicode is applied only to the logged copy; the handlers below receive the raw
        // reply.
        debug(action, decodeUnicode(result));
        try {
            switch (action) {
                case SEND_TEXT:
                    handleSendTextResult(result);
                    break;
                case SEND_FILE:
                    handleSendImageResult(result);
                    break;
                case LIST_ROOM:
                    handleListRoomResult(result);
                    break;
                case LIST_MEMBER:
                    handleListMemberResult(result);
                    break;
                case LIST_MESSAGE:
                case LIST_O2O_MESSAGE: //message and o2o message have the same data structure, so both use handleMessageResult.
                    handleMessageResult(result);
                    break;
                case ADD_MEMBER:
                    handleAddMemberResult(result);
                    break;
                case DELETE_MEMBER:
                    handleDeleteMemberResult(result);
                    break;
                case EXIT:
                    handleExitResult(result);
                    break;
                case CLEAR:
                    handleClearResult(result);
                    break;
                case LIST_GROUP_MEMBERS:
                    handleListGroupMembers(result);
                    break;
                case CREATE_ROOM:
                    handleCreateRoom(result);
                    break;
            }
        } catch (com.alibaba.fastjson.JSONException e) {
            onServerError(result);
            e.printStackTrace();
        }

    }

    /**
     * Hands the new numeric room id to listeners as a string, for example 42 becomes "42".
     */
    private void handleCreateRoom(String result) {
        Result.Create create = JSON.parseObject(result, Result.Create.class);
        // The server signals success with status 1; any other status goes to onMessageFailed.
        if (create.getStatus() == 1) {
            MLog.i(TAG, "handleCreateRoom: ");
            onCreateRoom(Integer.toString(create.getData().getRoomId()));
        } else {
            MLog.d(TAG, "error result");
            onMessageFailed();
        }
    }

    /**
     * Posts to mMainHandler, so listeners run on that handler's thread instead of the thread that
     * parsed the reply; the other on... helpers below follow the same pattern.
     */
    private void onCreateRoom(final String roomId) {

        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (MessageListener l : getListeners()) {
                    l.onCreateRoom(roomId);
                }
            }
        });
    }

    /**
     * On status 1 the member list goes to onListGroupMember; any other status reports failure.
     */
    private void handleListGroupMembers(String result) {
        Result.GroupMember groupMember = JSON.parseObject(result, Result.GroupMember.class);
        if (groupMember.getStatus() == 1) {
            onListGroupMember(groupMember.getData());
        } else {
            MLog.d(TAG, "error result");
            onMessageFailed();
        }
    }

    private void handleClearResult(String result) {
        Result.Clean clean = JSON.parseObject(result, Result.Clean.class);
    }

    /**
     * Parses with a generic TypeReference so that the data field becomes Result.Simple; status 1
     * notifies onExitRoom.
     */
    private void handleExitResult(String result) {
        Result.Exit<Result.Simple> exit = JSON.parseObject(result,
                new TypeReference<Result.Exit<Result.Simple>>() {});
        //jsonobject==被包含在Result.Exit<T>
        if (exit.getStatus() == 1) {
            onExitRoom();
        } else {
            MLog.d(TAG, "error result");
            onMessageFailed();
        }
    }

    private void onExitRoom() {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (MessageListener l : getListeners()) {
                    l.onExitRoom();
                }
            }
        });
    }

    private void handleDeleteMemberResult(String result) {
        Result.DeleteMember deleteMember = JSON.parseObject(result, Result.DeleteMember.class);

    }

    private void handleAddMemberResult(String result) {
        Result.AddMember addMember = JSON.parseObject(result, Result.AddMember.class);

    }

    /**
     * Handles message-history replies in two passes. First, org.json peeks at data.list[0]: if
     * that element has a noData key, its string goes to onNoData and nothing else is parsed;
     * otherwise its list_id becomes the room id. Then fastjson parses the whole reply, and each
     * message gets that room id and its content decoded by Base64Util before onMessage.
     */
    private void handleMessageResult(String result) {
        MLog.i(TAG, "handleMesageResult: result===" + result);
        JSONObject jsonObject1 = null;
        JSONObject jsonObject = null;
        JSONArray jsonarray = null;
        Boolean has = false;
        String noData = null;
        String roomId = "";
        // If any step here throws, including get(0) on an empty list, has stays false and roomId
        // stays empty, so the fastjson pass still runs with an empty room id.
        try {
            jsonObject = new JSONObject(result);

            jsonObject1 = new JSONObject(jsonObject.getString("data"));


            jsonarray = new JSONArray(jsonObject1.getString("list"));
            MLog.i(TAG, "handleMessageResult: js" + jsonarray.get(0));
            JSONObject json = (JSONObject)jsonarray.get(0);
            has = json.has("noData");
            if (!has) {
                // list_id is read as an int and turned into text, e.g. 15 becomes "15", to match
                // the string room ids that listeners compare in onNewMessage.
                roomId = Integer.toString(json.getInt("list_id"));
            }else{
                noData = json.getString("noData");

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (!has) {
            Result.MessageList<Message> messages = JSON.parseObject(result,
                    new TypeReference<Result.MessageList<Message>>() {});

            if (messages.getStatus() == 1) {
                //解析
                List<Message> msg = messages.getData().getList();
                // Every message in the page receives the room id taken from the first element.
                for (Message message : msg) {
                    message.setRoomId(roomId);
                    message.setContent(Base64Util.getUidFromBase64(message.getContent()));
                }
                MLog.d(TAG, "handleMessageResult " + msg);
                onMessage(msg);

            } else {
                MLog.d(TAG, "handleMessageResult error result");
                onMessageFailed();
            }
        }else{
            MLog.i(TAG, "handleMessageResult: has===" + has);
            onNoData(noData);
        }

    }


    /**
     * On status 1 the contact list goes to onContact; any other status reports failure.
     */
    private void handleListMemberResult(String result) {
        Result.Contact<Follower> contact = JSON.parseObject(result,
                new TypeReference<Result.Contact<Follower>>() {});
        if (contact.getStatus() == 1) {
            List<Follower> followerList = (List<Follower>) contact.getData().getList();
            onContact(contact.getData().getList());
        } else {
            MLog.d(TAG, "error result");
            onMessageFailed();
        }
    }

    /**
     * On status 1 the room list goes to onRoom; any other status reports failure.
     */
    private void handleListRoomResult(String result) {
        Result.FindRoom<Room> findRoom = JSON.parseObject(result,
                new TypeReference<Result.FindRoom<Room>>() {});

        if (findRoom.getStatus() == 1) {
            onRoom(findRoom.getData().getList());
        } else {
            MLog.d(TAG, "error result");
            onMessageFailed();

        }
    }

    /**
     * A sent-text reply has the same Result.Image shape as a file reply; each returned message has
     * its content decoded by Base64Util before onMessageSend.
     */
    private void handleSendTextResult(String result) {
        Result.Image<Message> sent = JSON.parseObject(result,
                new TypeReference<Result.Image<Message>>() {});
        if (sent.getStatus() == 1) {
            for (Message message : sent.getData()) {
                message.setContent(Base64Util.getUidFromBase64(message.getContent()));
            }
            onMessageSend(sent.getData());
        } else {
            MLog.d(TAG, "error result");
            onMessageFailed();
        }
    }

    /**
     * Shared by the status checks in the handlers and by onHttpError, so listeners get the same
     * callback for a rejected reply and for a network error.
     */
    private void onMessageFailed() {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (MessageListener l : getListeners()) {
                    l.onMessageFailed();
                }
            }
        });
    }

    /**
     * Unlike handleSendTextResult, this passes the returned messages to onImage without decoding
     * their content.
     */
    private void handleSendImageResult(String result) {
        Result.Image<Message> image = JSON.parseObject(result,
                new TypeReference<Result.Image<Message>>() {});
        if (image.getStatus() == 1) {
            onImage(image.getData());
        } else {
            MLog.d(TAG, "error result");
            onMessageFailed();

        }
    }

    /**
     * Posts a create request; the new room id comes back later through handleCreateRoom and
     * onCreateRoom.
     */
    public void createRoom(String uids) {
        debug();
        String params = HttpParams.prepare()
                .put("uids", uids)
                .build();
        post(Action.CREATE_ROOM, params);
    }

    /**
     * Posts with no extra parameters; the reply reaches listeners through onListRoom.
     */
    public void listRoom() {
        debug();
        String params = HttpParams.prepare()
                .build();
        post(Action.LIST_ROOM, params);
    }

    /**
     * Plain text to a room: the command passed on is null, so no type field is sent.
     */
    public void sendText(String roomId, String groupId, String content, String workmode) {
        debug(roomId, groupId, content);
        sendTextWidthRoom(roomId, groupId, content, null, workmode);
    }

    public void sendFile(String toUid, String filePath, String content, String workmode) {
        debug(toUid, filePath);
        sendFile(toUid, filePath, content, null, workmode);
    }

    /**
     * Builds an upload addressed by to_uid. For AUDIO or VIDEO files, the duration from FileUtils
     * is added as timing. Content is added only when it is non-empty. The type is the command
     * string when a command is given, otherwise the string of the file type.
     */
    private void sendFile(String toUid, String filePath, String content, Command cmd, String workmode) {
        HttpParams params = HttpParams.prepare()
                .put("to_uid", toUid);
        FileUtils.Type type = FileUtils.typeFromUri(filePath);
        switch (type) {
            case AUDIO:
            case VIDEO:
                params.put("timing", FileUtils.durationFromUri(filePath));
                break;
        }
        if (!TextUtils.isEmpty(content)) {
            params.put("content", content);
        }
        params.put("type", cmd != null ? cmd.toString() : type.toString());
        params.put("workmode", workmode);
        upload(Action.SEND_FILE, filePath, params.build());
    }

    /**
     * AUDIO_PLAY is sent as a file upload, with content passed as the file path and no text
     * content. Every other command is a text post whose type field is the command string, e.g.
     * ALERT_ON sends type "alert_create".
     */
    public void sendCommand(String roomId, String groupId, String content, Command commend, String workmode) {
        debug(roomId, groupId, content, commend);
        switch (commend) {
            case AUDIO_PLAY:
                sendFileWidthCmd(roomId, groupId, content, null, commend, workmode);
                break;
            default:
                sendTextWidthRoom(roomId, groupId, content, commend, workmode);
                break;
        }
    }


    /**
     * Text to a single user by to_uid; type is added only when cmd is not null.
     */
    public void sendTextWidthCmd(String toUid, String context, Command cmd, String workmode) {
        HttpParams params = HttpParams.prepare()
                .put("to_uid", toUid)
                .put("content", context);
        if (cmd != null) {
            params.put("type", cmd.toString());
        }
        params.put("workmode", workmode);
        post(Action.SEND_TEXT, params.build());

    }

    /**
     * Same parameter rules as the to_uid sendFile, but addressed by roomId and groupId.
     */
    private void sendFileWidthCmd(String roomId, String groupId, String filePath, String content,
                                 Command cmd, String workmode) {

        HttpParams params = HttpParams.prepare()
                .put("roomId", roomId)
                .put("groupId", groupId);
        FileUtils.Type type = FileUtils.typeFromUri(filePath);
        switch (type) {
            case AUDIO:
            case VIDEO:
                params.put("timing", FileUtils.durationFromUri(filePath));
                break;
        }
        if (!TextUtils.isEmpty(content)) {
            params.put("content", content);
        }
        params.put("type", cmd != null ? cmd.toString() : type.toString());
        params.put("workmode", workmode);
        upload(Action.SEND_FILE, filePath, params.build());
    }

    /**
     * Sends a file as a location message: type is always "map", and latitude, longitude and
     * address are sent with it.
     */
    public void sendFileWidthLocation(String roomId, String groupId, String filePath,
                                      String content, String workmode,
                                      String latitude,
                                      String longtitude,
                                      String address) {
        debug(roomId, groupId, filePath);
        sendFile(roomId, groupId, filePath, content, null,workmode,latitude,longtitude,address);
    }

    private void sendFile(String roomId, String groupId, String filePath,
                          String content, Command cmd, String workmode,String latitude,String longtitude,String address) {
        HttpParams params = HttpParams.prepare()
                .put("roomId", roomId)
                .put("groupId", groupId);
        if (!TextUtils.isEmpty(content)) {
            params.put("content", content);
        }

        params.put("type", "map");
        params.put("latitude", latitude);
        params.put("longitude", longtitude);
        params.put("address", address);

        params.put("workmode", workmode);
        upload(Action.SEND_FILE, filePath, params.build());
    }


    /**
     * Posts text to a room; without a command the type field is left out.
     */
    private void sendTextWidthRoom(String roomId, String groupId, String textContent,
                                  Command commend, String workmode) {
        HttpParams params = HttpParams.prepare()
                .put("roomId", roomId)
                .put("groupId", groupId)
                .put("content", textContent);
        if (commend != null) {
            params.put("type", commend.toString());
        }
        params.put("workmode", workmode);
        post(Action.SEND_TEXT, params.build());
    }

    public void listMessage(String roomId) {
        debug(roomId);
        String params = HttpParams.prepare()
                .put("roomId", roomId)
                .build();
        post(Action.LIST_MESSAGE, params);
    }

    /**
     * Adds msgId with the current message id alongside roomId.
     */
    public void listMessage(String roomId, int currentMessageId) {
        debug(roomId, currentMessageId);
        String params = HttpParams.prepare()
                .put("roomId", roomId)
                .put("msgId", currentMessageId)
                .build();
        post(Action.LIST_MESSAGE, params);
    }

    public void listMember(int roomId) {
        debug(roomId);
        String params = HttpParams.prepare()
                .put("roomId", roomId)
                .build();
        post(Action.LIST_MEMBER, params);
    }

    public void addMember(int roomId, int uid) {
        debug(roomId, uid);
        String params = HttpParams.prepare()
                .put("roomId", roomId)
                .put("uids", uid)
                .build();
        post(Action.ADD_MEMBER, params);
    }

    public void deleteMember(int roomId, int uid) {
        debug(roomId, uid);
        String params = HttpParams.prepare()
                .put("roomId", roomId)
                .put("uids", uid)
                .build();
        post(Action.DELETE_MEMBER, params);
    }

    public void exitRoom(int roomId) {
        debug(roomId);
        String params = HttpParams.prepare()
                .put("roomId", roomId)
                .build();
        post(Action.EXIT, params);
    }

    public void clearRoom(int roomId) {
        debug(roomId);
        String params = HttpParams.prepare()
                .put("roomId", roomId)
                .build();
        post(Action.CLEAR, params);
    }

    public void listGroupMembers(String groupId) {
        debug();
        String params = HttpParams.prepare()
                .put("groupId", groupId)
                .build();
        post(Action.LIST_GROUP_MEMBERS, params);
    }

    /**
     * One-to-one history is keyed by to_uid; its reply goes through handleMessageResult like room
     * history.
     */
    public void listO2OMessage(String uid) {
        debug(uid);
        String params = HttpParams.prepare()
                .put("to_uid", uid)
                .build();
        post(Action.LIST_O2O_MESSAGE, params);
    }

    public void listO2OMessage(String uid, int currentMessageId) {
        debug(uid, currentMessageId);
        String params = HttpParams.prepare()
                .put("to_uid", uid)
                .put("msgId", currentMessageId)
                .build();
        post(Action.LIST_O2O_MESSAGE, params);
    }

    public void listO2ORooms() {
        debug();
        String params = HttpParams.prepare()
                .build();
        post(Action.LIST_O2O, params);
    }

    /**
     * Plain text to one user: delegates to sendTextWidthCmd with no command, so no type is sent.
     */
    public void sendTextWidthConent(String uid, String context, String workmode) {
        debug(uid, context);
        sendTextWidthCmd(uid, context, null, workmode);
    }

    /**
     * Attachment upload to a room with no command, so the type falls back to the file type.
     */
    public void sendFileWidthAttach(String roomId, String groupId, String filePath, String content, String workmode) {
        debug(roomId, groupId, filePath);
        sendFileWidthCmd(roomId, groupId, filePath, content, null, workmode);
    }

    private void onRoom(final List<Room> rooms) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (MessageListener l : getListeners()) {
                    l.onListRoom(rooms);
                }
            }
        });

    }

    public void onContact(final List<Follower> followers) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (MessageListener l : getListeners()) {
                    l.onListContact(followers);
                }
            }
        });

    }


    public void onMessage(final List<Message> messages) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                MessageListener[] listeners = getListeners();
                MLog.i(TAG, "how many observers are there?  run: listeners[] = " + listeners);
                for (MessageListener l : listeners) {
                    l.onMessage(messages);
                }
            }
        });
    }

    public void onMessageSend(final List<Message> messages) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (MessageListener l : getListeners()) {
                    l.onMessageSend(messages);
                }
            }
        });
    }

    private void onImage(final List<Message> messages) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (MessageListener l : getListeners()) {
                    l.onImage(messages);
                }
            }
        });
    }

    private void onListGroupMember(final List<Follower> members) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {

                for (MessageListener l : getListeners()) {
                    l.onListGroupMember(members);
                }
            }
        });
    }

    /**
     * Routes a pushed message. Messages from this user's own uid are dropped unless they are
     * AUDIO_PLAY. Any non-NORMAL command goes to onNewCommand on every listener. NORMAL messages
     * go to listeners whose getRoomId equals the message's room id; only when none match do
     * listeners with an empty room id, the MessageListener default, receive the message.
     */
    public void onNewMessage(final Message message) {
        Command command = message.getCommand();
        // For example, this user's own ALERT_ON is dropped here, but this user's own AUDIO_PLAY
        // still reaches listeners.
        if (uid().equals(message.getFromUid()) && command != Command.AUDIO_PLAY) {
            return;
        }


        if (command != com.android.shuguotalk_lib.message.Command.NORMAL) {

            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    MLog.i(TAG, "run: mMainHandler");
                    for (MessageListener l : getListeners()) {
                        l.onNewCommand(command, message);
                    }
                }
            });
        } else {

            mMainHandler.post(new Runnable() {
                @Override
                public void run() {

                    MessageListener[] l = getListeners();
                    MLog.i(TAG,"run: MessageListener==="+l.length);
                    boolean hasClient = false;
                    for (MessageListener listener : l) {
                        // TextUtils.equals treats two nulls as equal, so a message with a null
                        // room id matches a listener that returns null.
                        if(TextUtils.equals(listener.getRoomId(), message.getRoomId())){
                            MLog.i(TAG,"run: message.getRoomId()==========="+message.getRoomId()+"listener.getRoomId() ==="+
                                    listener.getRoomId()+"listener==="+listener);
                            listener.onNewMessage(message);
                            hasClient = true;
                        }
                    }
                    // no listener is bound to this room id, so hand the message
                    // to the listeners that have no room id.
                    if(!hasClient){
                    for (MessageListener listener : l) {
                        if("".equals(listener.getRoomId())) {
                            listener.onNewMessage(message);
                        }
                    }
                    }
                }
            });
        }
    }

    /**
     * Every listener receives the noData string taken from the first list element by
     * handleMessageResult.
     */
    public void onNoData(final String msg) {
        if(msg.equals("data_is_new")){

        }
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                MessageListener ml[] = getListeners();
                MLog.i(TAG,"data_is_new = "+ml+"msg==="+msg);
                    for (MessageListener l : ml) {

                        l.onNoData(msg);
                    }

            }
        });

    }

    /**
     * Receives the raw reply text when fastjson cannot parse it.
     */
    public void onServerError(final String result) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (MessageListener l : getListeners()) {
                    l.onServerError(result);
                }
            }
        });

    }

    /**
     * Supplies arrays of the concrete listener type, matching the MessageListener[] that
     * getListeners yields in this class.
     */
    @Override
    protected MessageListener[] buildListeners(int size) {
        return new MessageListener[size];
    }

    @Override
    protected void parseGetResult(String result) {

    }


    /**
     * Network errors for every Action are reported only as onMessageFailed, so listeners cannot
     * tell which request failed.
     */
    @Override
    protected void onHttpError(Action action, Exception e) {
        debug(action, e);
        onMessageFailed();

    }

    /**
     * Holder class: the JVM initializes it on the first getInstance call, which creates exactly
     * one controller without explicit locking.
     */
    private static class SingletonHelper {
        private static final MessageController INSTANCE = new MessageController();
    }

    /**
     * Returns the MQTT observer that feeds pushed messages into onNewMessage, creating it on the
     * first call.
     */
    public MessageObserver getObserver() {
        if (mMessageObserver == null) {
            mMessageObserver = new MessageObserver();
        }
        return mMessageObserver;
    }

    /**
     * Each constant names a server action. The one-argument constructor uses MODE_CHAT, so
     * CREATE_ROOM resolves to sUrlBase + "MobileChatRoom&act=" + "create"; LIST_GROUP_MEMBERS uses
     * MODE_GROUP.
     */
    protected enum Action implements BaseController.Action {
        CREATE_ROOM("create"),
        SEND_TEXT("sendText"),
        SEND_FILE("sendFile"),
        LIST_ROOM("findRoom"),
        LIST_MEMBER("friends"),
        LIST_MESSAGE("messageList"),
        LIST_O2O_MESSAGE("messageO2OList"),
        LIST_O2O("findO2ORoom"),
        ADD_MEMBER("addMember"),
        DELETE_MEMBER("deleteMember"),
        EXIT("quit"),
        CLEAR("clearMessage"),
        LIST_GROUP_MEMBERS(MODE_GROUP, "members");

        /**
         * mUrl can be replaced by url() after construction.
         */
        private String mAction;
        private URL mUrl;

        Action(String module) {
            this(MODE_CHAT, module);
        }

        /**
         * Builds the URL once, when the enum is initialized, from the current sUrlBase; on
         * MalformedURLException the error is printed and mUrl stays null.
         */
        Action(String module, String action) {
            mAction = action;
            try {
                mUrl = new URL(sUrlBase + module + mAction);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }

        /**
         * Returns only the action name, without the module or the base URL.
         */
        @Override
        public String toString() {
            return mAction;
        }

        /**
         * Rebuilds the URL when sUrlBase does not start with the cached URL's host, using
         * MODE_GROUP for LIST_GROUP_MEMBERS and MODE_CHAT otherwise; if the rebuild throws, the
         * previous URL is kept.
         */
        public URL url() {
            if (!sUrlBase.startsWith(mUrl.getHost())) {
                try {
                    if (this == LIST_GROUP_MEMBERS) {
                        mUrl = new URL(sUrlBase + MODE_GROUP + mAction);
                    } else {
                        mUrl = new URL(sUrlBase + MODE_CHAT + mAction);
                    }
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
            }
            return mUrl;
        }
    }

    /**
     * Every callback defaults to doing nothing, so subclasses override only the ones they need;
     * the controller invokes them from runnables posted to mMainHandler.
     */
    public abstract static class MessageListener implements Listener {
        protected void onListRoom(List<Room> rooms) {
        }

        protected void onListContact(List<Follower> followers) {
        }

        protected void onImage(List<Message> messages) {
        }

        protected void onListGroupMember(List<Follower> members) {
        }

        protected void onNewMessage(Message message) {

        }

        protected void onMessage(List<Message> messages) {
        }

        protected void onMessageFailed() {

        }

        protected void onMessageSend(List<Message> messages) {
        }

        protected void onExitRoom() {
        }

        protected void onCreateRoom(String roomId) {

        }

        /**
         * The empty-string default marks a listener as a fallback receiver: onNewMessage gives it
         * NORMAL messages that no room-specific listener matched.
         */
        protected String getRoomId() {
            return "";
        }

        protected void onServerError(String result) {
        }

        protected void onNoData(String msg) {
        }

        /**
         * Receives every non-NORMAL pushed message that onNewMessage does not drop, whatever its
         * room id.
         */
        protected void onNewCommand(Command commands, Message message) {

        }
    }

}
