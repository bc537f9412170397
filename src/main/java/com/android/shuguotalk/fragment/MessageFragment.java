/*
 * Chat screen for one conversation. The arguments choose the mode: a group, when room_id is
 * non-empty, or one-to-one with toUid. room() turns that mode into the room key used to filter
 * every incoming message. onCreateView registers a MessageController listener, loads the stored
 * messages, then asks the server for the list. Each callback then funnels into addMessages, which
 * drops other rooms and duplicates, sorts, and refreshes the adapter. The send actions (text,
 * held-button voice, picked photo, location) all go to MessageController with the same room or
 * user and the workmode flag. Sent messages come back through the same listener. onDestroyView
 * removes the listener, stops recording and frees the player.
 */
package com.android.shuguotalk.fragment;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.logger.MLog;
import com.android.shuguotalk.AppUtil;
import com.android.shuguotalk.R;
import com.android.shuguotalk.SoundMeter;
import com.android.shuguotalk.activity.PhotoSelectActivity;
import com.android.shuguotalk.emojicon.EmojiconEditText;
import com.android.shuguotalk.emojicon.EmojiconRecentsManager;
import com.android.shuguotalk.emojicon.EmojiconTextView;
import com.android.shuguotalk.emojicon.emoji.Emojicon;
import com.android.shuguotalk.locationshare.DaoHangActivity;
import com.android.shuguotalk.locationshare.ShareLocationActivity;
import com.android.shuguotalk.manager.Navigator;
import com.android.shuguotalk_lib.message.MessageController;
import com.android.shuguotalk_lib.message.data.Message;

import net.tsz.afinal.FinalBitmap;

import org.fenvavia.ngn.NgnEngine;
import org.fenvavia.nsq.OnLocalSoundListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One conversation: the messages of a group's chat room (room id + group id) or of a one-to-one
 * chat (the other user's uid, whose room is "-" + uid as MessageObserver names it). It lists the
 * server's messages and the room's recordings kept by the message DAO, adds those that arrive, and
 * sends text with emoji, voice (held button), a picked photo and, in a group, a shared location.
 * A tap on a message shows its image, plays its voice or talk recording, or navigates to its
 * location.
 */
public class MessageFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {
    private static final String TAG = "MessageFragment";
    private static final String ARG_TO_UID = "to_uid";
    private static final String ARG_ROOM_ID = "room_id";
    private static final String ARG_GROUP_ID = "group_id";
    private static final String ARG_UID = "uid";
    /**
     * Request codes for onActivityResult, which tells the photo picker's result apart from the
     * location picker's.
     */
    private static final int REQUEST_PHOTO = 1;
    private static final int REQUEST_LOCATION = 2;

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    private String toUid;
    private String roomId;
    private String groupId;
    /**
     * Kept sorted by Message's own ordering after every addition. Both the adapter and the list's
     * click position index into it directly.
     */
    private final List<Message> messages = new ArrayList<Message>();
    private MessageAdapter adapter;
    private EmojiconEditText input;
    private GridView emojiPanel;
    private Button voiceButton;
    private SoundMeter soundMeter;
    /**
     * Path returned by the current recording. It is cleared after each send, so a release without
     * a fresh start sends nothing.
     */
    private String recordPath;
    /**
     * At most one player at a time: play() releases the old one before making a new one.
     */
    private MediaPlayer player;
    private FinalBitmap imageLoader;

    /**
     * The controller calls every listener it holds. getRoomId reports this screen's room, and
     * addMessages filters again by room anyway.
     */
    private final MessageController.MessageListener messageListener = new MessageController.MessageListener() {
        @Override
        protected String getRoomId() {
            return room();
        }

        @Override
        protected void onMessage(List<Message> list) {
            addMessages(list);
        }

        @Override
        protected void onMessageSend(List<Message> list) {
            // The input is cleared only when the sent batch belongs to this room, so another
            // screen's send leaves the typed text alone.
            if (addMessages(list)) {
                input.setText("");
            }
        }

        @Override
        protected void onImage(List<Message> list) {
            addMessages(list);
        }

        @Override
        protected void onNewMessage(Message message) {
            addMessages(Collections.singletonList(message));
        }

        @Override
        protected void onMessageFailed() {
            Toast.makeText(getContext(), R.string.send_failed, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onRequestFailed() {
            onMessageFailed();
        }
    };

    public static MessageFragment newInstance(String toUid, String uid) {
        MessageFragment fragment = new MessageFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TO_UID, toUid);
        args.putString(ARG_UID, uid);
        fragment.setArguments(args);
        return fragment;
    }

    public static MessageFragment newInstance(String roomId, String groupId, String uid) {
        MessageFragment fragment = new MessageFragment();
        Bundle args = new Bundle();
        args.putString(ARG_ROOM_ID, roomId);
        args.putString(ARG_GROUP_ID, groupId);
        args.putString(ARG_UID, uid);
        fragment.setArguments(args);
        return fragment;
    }

    private boolean isGroup() {
        return !TextUtils.isEmpty(roomId);
    }

    private String room() {
        // A one-to-one room key is "-" plus the other uid. For example, toUid "42" gives "-42",
        // which is compared with each message's room id.
        return isGroup() ? roomId : "-" + toUid;
    }

    private String workmode() {
        // Sent as the string "yes" or "no" with every text, file and location message.
        return AppUtil.isWorkMode(getContext()) ? "yes" : "no";
    }

    /** Adds the messages of this room not listed yet; true when the list holds them. */
    private boolean addMessages(List<Message> list) {
        boolean ours = false;
        for (Message m : list) {
            // Messages of other rooms are skipped, but they still trigger the sort and refresh
            // below.
            if (!room().equals(m.getRoomId())) {
                continue;
            }
            ours = true;
            boolean known = false;
            for (Message old : messages) {
                // A message with id 0 never matches, so every message without a server id is
                // added, even if it repeats. Otherwise, an id already in the list marks the
                // message as known.
                known |= m.getMessageID() != 0 && old.getMessageID() == m.getMessageID();
            }
            if (!known) {
                messages.add(m);
            }
        }
        Collections.sort(messages);
        refreshView();
        // True when any message was for this room, duplicates included. onMessageSend relies on
        // this to clear the input.
        return ours;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            toUid = args.getString(ARG_TO_UID);
            roomId = args.getString(ARG_ROOM_ID);
            groupId = args.getString(ARG_GROUP_ID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_message, container, false);
        ListView list = (ListView) root.findViewById(R.id.message_list);
        adapter = new MessageAdapter();
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
        input = (EmojiconEditText) root.findViewById(R.id.message_input);
        emojiPanel = (GridView) root.findViewById(R.id.emoji_panel);
        emojiPanel.setOnItemClickListener(this);
        root.findViewById(R.id.send).setOnClickListener(this);
        root.findViewById(R.id.emoji_btn).setOnClickListener(this);
        root.findViewById(R.id.photo_btn).setOnClickListener(this);
        View location = root.findViewById(R.id.location_btn);
        location.setOnClickListener(this);
        // a shared location goes to a room: MessageController sends none to one user
        location.setVisibility(isGroup() ? View.VISIBLE : View.GONE);
        voiceButton = (Button) root.findViewById(R.id.voice_btn);
        voiceButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    startVoice();
                } else if (event.getAction() == MotionEvent.ACTION_UP
                        || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    sendVoice();
                }
                // Consuming every event keeps the up or cancel event coming to this button. A
                // cancel also ends the recording and sends it.
                return true;
            }
        });
        soundMeter = new SoundMeter(getContext());
        imageLoader = AppUtil.createImageCache(getContext());

        MessageController controller = MessageController.getInstance();
        controller.addListener(messageListener);
        // Stored messages show at once, and the list request that follows brings the server's
        // messages through onMessage.
        addMessages(controller.getMessage(room(), getContext().getApplicationContext()));
        if (isGroup()) {
            controller.listMessage(roomId);
        } else {
            controller.listO2OMessage(toUid);
        }
        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with addListener in onCreateView, so a destroyed view no longer receives
        // callbacks.
        MessageController.getInstance().removeListener(messageListener);
        soundMeter.stopRecording();
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.send) {
            String text = input.getText().toString().trim();
            // Blank or whitespace-only input sends nothing. The field is cleared only when the
            // send comes back through onMessageSend.
            if (text.isEmpty()) {
                return;
            }
            if (isGroup()) {
                MessageController.getInstance().sendText(roomId, groupId, text, workmode());
            } else {
                MessageController.getInstance().sendTextWidthConent(toUid, text, workmode());
            }
        } else if (v.getId() == R.id.emoji_btn) {
            if (emojiPanel.getVisibility() == View.VISIBLE) {
                emojiPanel.setVisibility(View.GONE);
            } else {
                showEmojiPanel();
            }
        } else if (v.getId() == R.id.photo_btn) {
            startActivityForResult(Navigator.buildPhotoSelectIntent(getActivity(),
                    PhotoSelectActivity.WAY_PICK, PhotoSelectActivity.USAGE_IM, "image"), REQUEST_PHOTO);
        } else if (v.getId() == R.id.location_btn) {
            startActivityForResult(new Intent(getActivity(), ShareLocationActivity.class), REQUEST_LOCATION);
        }
    }

    /** The recently used emoji first, then the others of the panel. */
    private void showEmojiPanel() {
        List<Emojicon> emojicons = new ArrayList<Emojicon>(EmojiconRecentsManager.getInstance(getContext()));
        for (String emoji : getResources().getStringArray(R.array.emojicons)) {
            // Compared by emoji text, so an emoji already among the recents isn't listed twice.
            if (!emojicons.contains(Emojicon.fromString(emoji))) {
                emojicons.add(Emojicon.fromString(emoji));
            }
        }
        // Resource id 0 is never inflated, because getView builds or reuses an EmojiconTextView
        // itself.
        emojiPanel.setAdapter(new ArrayAdapter<Emojicon>(getContext(), 0, emojicons) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                EmojiconTextView view = convertView != null ? (EmojiconTextView) convertView
                        : new EmojiconTextView(parent.getContext());
                view.setText(getItem(position).getEmojiString());
                return view;
            }
        });
        emojiPanel.setVisibility(View.VISIBLE);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent == emojiPanel) {
            Emojicon emojicon = (Emojicon) parent.getItemAtPosition(position);
            // The selection is -1 when the field has no cursor, so it is clamped to 0. min/max
            // also handle a selection made backwards.
            int start = Math.max(input.getSelectionStart(), 0);
            int end = Math.max(input.getSelectionEnd(), 0);
            input.getText().replace(Math.min(start, end), Math.max(start, end), emojicon.getEmojiString());
            // Moves the emoji into the recents, which the panel lists first the next time it
            // opens.
            EmojiconRecentsManager.getInstance(getContext()).push(emojicon);
            return;
        }
        // The message list is the only other source of item clicks, and its positions match the
        // messages list one to one.
        Message m = messages.get(position);
        if ("image".equals(m.getType())) {
            Navigator.startImageViewer(getActivity(), m.getAttachUrl());
        } else if ("map".equals(m.getType())) {
            Intent intent = new Intent(getActivity(), DaoHangActivity.class);
            intent.putExtra("latitude", m.getLatitude());
            intent.putExtra("longitude", m.getLongitude());
            intent.putExtra("address", m.getAddress());
            startActivity(intent);
        } else if ("ptt_audio".equals(m.getType())) {
            // a talk recording (the voice frames as they came) plays through the engine's local player
            NgnEngine.getInstance().getmNsqMainManagerService().playLocalSound(m.getAttachUrl(), new OnLocalSoundListener() {
                @Override
                public void onStart(String path) {
                }

                @Override
                public void onInterrupt() {
                }

                @Override
                public void onComplete(String path) {
                }
            });
        } else if ("audio".equals(m.getType())) {
            // Plain voice messages play through MediaPlayer, unlike talk recordings.
            play(m.getAttachUrl());
        }
    }

    private void play(String path) {
        if (player != null) {
            player.release();
        }
        // Playback starts only once asynchronous preparation finishes, in onPrepared.
        player = new MediaPlayer();
        try {
            player.setDataSource(path);
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.start();
                }
            });
            player.prepareAsync();
        } catch (Exception e) {
            // A bad path or source is only logged, and nothing plays.
            MLog.e(TAG, "play " + path + ": " + e);
        }
    }

    private void startVoice() {
        // The file name is the current time in ms plus ".amr", so each recording gets its own
        // file.
        recordPath = soundMeter.startRecording(System.currentTimeMillis() + ".amr");
        voiceButton.setText(R.string.voice_release_text);
    }

    private void sendVoice() {
        soundMeter.stopRecording();
        voiceButton.setText(R.string.talk_btn_text);
        if (!TextUtils.isEmpty(recordPath)) {
            // Voice uses the same file route as photos: room and group in a group chat, or the
            // other uid one to one.
            sendFile(recordPath);
        }
        recordPath = null;
    }

    private void sendFile(String path) {
        if (isGroup()) {
            MessageController.getInstance().sendFileWidthAttach(roomId, groupId, path, null, workmode());
        } else {
            MessageController.getInstance().sendFile(toUid, path, null, workmode());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker or a missing result intent sends nothing.
        if (resultCode != Activity.RESULT_OK || data == null) {
            return;
        }
        if (requestCode == REQUEST_PHOTO) {
            String path = data.getStringExtra(PhotoSelectActivity.RESULT_PATH);
            if (!TextUtils.isEmpty(path)) {
                sendFile(path);
            }
        } else if (requestCode == REQUEST_LOCATION) {
            String mapPath = data.getStringExtra("mappath");
            String address = data.getStringExtra("addr");
            // ShareLocationActivity has told the user when it found no place or snapshot
            if (mapPath != null && address != null) {
                // Sent to the room with the snapshot image path, the latitude and longitude
                // strings, and the address.
                MessageController.getInstance().sendFileWidthLocation(roomId, groupId, mapPath, null, workmode(),
                        data.getStringExtra("la"), data.getStringExtra("lo"), address);
            }
        }
    }

    public void refreshView() {
        // A no-op until onCreateView has built the adapter.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Back first closes the emoji panel; otherwise it is not consumed here.
     */
    public boolean onBackPressed() {
        if (emojiPanel != null && emojiPanel.getVisibility() == View.VISIBLE) {
            emojiPanel.setVisibility(View.GONE);
            return true;
        }
        return false;
    }

    /** A row: the sender, then the text, the voice's length or the address, and the image. */
    private class MessageAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return messages.size();
        }

        @Override
        public Object getItem(int position) {
            return messages.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            if (view == null) {
                // Recycled rows are reused, and every field is set again below so no old values
                // stay behind.
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_message, parent, false);
            }
            Message m = messages.get(position);
            ((TextView) view.findViewById(R.id.message_from)).setText(AppUtil.getRealName(m.getFromUid()));
            TextView content = (TextView) view.findViewById(R.id.message_content);
            ImageView image = (ImageView) view.findViewById(R.id.message_image);
            // a voice message (its timing in seconds), or a talk recording the message DAO keeps (in ms)
            if ("audio".equals(m.getType())) {
                content.setText(getString(R.string.voice_message, m.getTiming()));
            } else if ("ptt_audio".equals(m.getType())) {
                // The stored timing is a string of milliseconds, rounded to whole seconds. For
                // example, "2600" gives 3. A non-numeric value would throw here.
                content.setText(getString(R.string.voice_message, Math.round(Long.parseLong(m.getTiming()) / 1000f)));
            } else if ("map".equals(m.getType())) {
                content.setText(m.getAddress());
            } else {
                content.setText(m.getContent());
            }
            // Image and map messages both show a picture from the attachment URL: a map shows the
            // location snapshot.
            boolean picture = "image".equals(m.getType()) || "map".equals(m.getType());
            image.setVisibility(picture ? View.VISIBLE : View.GONE);
            if (picture) {
                imageLoader.display(image, m.getAttachUrl());
            }
            return view;
        }
    }
}
