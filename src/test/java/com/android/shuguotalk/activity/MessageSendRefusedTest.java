package com.android.shuguotalk.activity;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;
import android.widget.TextView;

import com.android.shuguotalk.R;
import com.android.shuguotalk.TalkStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * A send the talk server refuses: the user is told and keeps his text. In a JVM of its own, as the
 * user leaves the stand-in's group for good.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageSendRefusedTest {

    @Test
    public void sendRefusedByTheServerIsReportedAndTheTextKept() throws Exception {
        MessageActivity chat = MessageActivityTest.openChat(MessageActivityTest.openGroupTalk());
        ListView list = (ListView) chat.findViewById(R.id.message_list);
        // Zhang San leaves the group on his other phone while the conversation is open here
        MessageActivityTest.postAs("90001", "talk123", "MobileGroup&act=quit", "groupId=2001", null);

        // Counted after the quit and before the send: the refused message must not be added.
        int count = list.getCount();
        ((TextView) chat.findViewById(R.id.message_input)).setText("Anyone there?");
        chat.findViewById(R.id.send).performClick();
        // The list and the input are checked only once the failure toast has shown.
        TalkStandIn.await(() -> "发送失败".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(count, list.getCount());
        // The typed text is kept for another try.
        assertEquals("Anyone there?", ((TextView) chat.findViewById(R.id.message_input)).getText().toString());
    }
}
