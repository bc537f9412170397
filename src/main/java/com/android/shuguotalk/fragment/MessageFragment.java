package com.android.shuguotalk.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.android.shuguotalk.AppUtil;
import com.android.shuguotalk.R;
import com.android.shuguotalk_lib.message.MessageController;
import com.android.shuguotalk_lib.message.data.Message;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Text messages of one group room (room id + group id) or of a one-to-one chat (the other user's
 * uid): lists them from the server, adds new ones as they arrive, and sends typed text.
 */
public class MessageFragment extends Fragment {
    private static final String ARG_TO_UID = "to_uid";
    private static final String ARG_ROOM_ID = "room_id";
    private static final String ARG_GROUP_ID = "group_id";
    private static final String ARG_UID = "uid";

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    private String toUid;
    private String roomId;
    private String groupId;
    private final List<Message> messages = new ArrayList<Message>();
    private ArrayAdapter<String> adapter;

    private final MessageController.MessageListener messageListener = new MessageController.MessageListener() {
        @Override
        protected String getRoomId() {
            return roomId == null ? "" : roomId;
        }

        @Override
        protected void onMessage(List<Message> list) {
            messages.clear();
            addMessages(list);
        }

        @Override
        protected void onMessageSend(List<Message> list) {
            addMessages(list);
        }

        @Override
        protected void onNewMessage(Message message) {
            if (isOurs(message)) {
                addMessages(Collections.singletonList(message));
            }
        }

        @Override
        public void onRequestFailed() {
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

    private boolean isOurs(Message m) {
        return isGroup() ? roomId.equals(m.getRoomId())
                : TextUtils.isEmpty(m.getGroupId()) && (TextUtils.equals(toUid, m.getFromUid()));
    }

    private void addMessages(List<Message> list) {
        if (list != null) {
            messages.addAll(list);
            Collections.sort(messages);
        }
        refreshView();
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
        adapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1);
        list.setAdapter(adapter);
        final EditText input = (EditText) root.findViewById(R.id.message_input);
        Button send = (Button) root.findViewById(R.id.send);
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = input.getText().toString().trim();
                if (text.isEmpty()) {
                    return;
                }
                String workmode = AppUtil.isWorkMode(getContext()) ? "yes" : "no";
                if (isGroup()) {
                    MessageController.getInstance().sendText(roomId, groupId, text, workmode);
                } else {
                    MessageController.getInstance().sendTextWidthConent(toUid, text, workmode);
                }
                input.setText("");
            }
        });
        MessageController.getInstance().addListener(messageListener);
        if (isGroup()) {
            MessageController.getInstance().listMessage(roomId);
        } else {
            MessageController.getInstance().listO2OMessage(toUid);
        }
        refreshView();
        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        MessageController.getInstance().removeListener(messageListener);
    }

    public void refreshView() {
        if (adapter == null) {
            return;
        }
        adapter.clear();
        for (Message m : messages) {
            adapter.add(AppUtil.getRealName(m.getFromUid()) + ": " + m.getContent());
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Back is not consumed here.
     */
    public boolean onBackPressed() {
        return false;
    }
}
