package org.fenvavia.poc.talk;

import static org.junit.Assert.assertEquals;

import com.android.shuguotalk.GroupTalk;
import com.android.shuguotalk.TalkStandIn;
import com.android.shuguotalk.VoicePeer;

import ly.bit.nsq.util.ConnectionUtils;

import org.fenvavia.ngn.NgnEngine;
import org.fenvavia.ngn.services.IPocNsqMainManagerService;
import org.fenvavia.ngn.services.IPocSession;
import org.fenvavia.ngn.services.IPocTalkService;
import org.fenvavia.ngn.sip.PocSessionType;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Which talk is heard when two groups talk at once: PocTalkManager decides, by the groups' levels
 * before the order the talks began in.
 */
@RunWith(RobolectricTestRunner.class)
public class PocTalkManagerTest {

    @Test
    public void theGroupOfTheHigherLevelIsHeard() throws Exception {
        GroupTalk.enterGroup(GroupTalk.login()).finish();
        // Waits until the new group's session exists.
        GroupTalk.addGroup(GroupTalk.group("2902", "Command", 3902, "normal", 2), () -> command() != null);
        // Waits until 1001 has joined it before anyone talks.
        TalkStandIn.await(() -> command().getParticipants().contains("1001"));
        IPocNsqMainManagerService voice = NgnEngine.getInstance().getmNsqMainManagerService();

        VoicePeer inCommand = new VoicePeer("1002").enter("3902");
        inCommand.send(ConnectionUtils.requestTalk(1));
        TalkStandIn.await(() -> voice.getListener() == command());

        // a talk that starts later in the lower group is not heard over it
        IPocTalkService talk = NgnEngine.getInstance().getTalkService();
        VoicePeer inTeam = new VoicePeer("1002").enter(GroupTalk.ROOM);
        inTeam.send(ConnectionUtils.requestTalk(1));
        // The team's session shows TAKEN, yet the listener must not move to it.
        TalkStandIn.await(() -> talk.getTalkState(GroupTalk.session().getId()) == TBCPEventType.TAKEN);
        // Gives a wrong switch time to happen before the check.
        GroupTalk.pause(300);
        assertEquals(command(), voice.getListener());
        assertEquals(TBCPEventType.LISTENING, talk.getTalkState(command().getId()));

        // once it ends, the lower group is heard
        inCommand.send(ConnectionUtils.releaseTalk());
        // After the release the listener moves to the team's session.
        TalkStandIn.await(() -> voice.getListener() == GroupTalk.session());
    }

    private static IPocSession command() {
        return NgnEngine.getInstance().getCallService().getSession("3902", PocSessionType.chat);
    }
}
