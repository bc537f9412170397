package com.android.shuguotalk_lib.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.android.shuguotalk.GroupTalk;
import com.android.shuguotalk.TalkEnvironment;
import com.android.shuguotalk.TalkStandIn;
import com.android.shuguotalk_lib.api.API;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Video order codes: the talk server hands out a new code on request; the module keeps the codes
 * it used, newest first, in its database, where the next start finds them.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoOrderCodeTest {

    @Test
    public void newCodesComeFromTheServerAndAreKeptNewestFirst() throws Exception {
        GroupTalk.login();
        API api = TalkEnvironment.getInstance().getApi();
        List<String> got = new ArrayList<>();
        api.registerObserver(new IVideoOrderCodeObserver() {
            @Override
            public void onCreateVideoCodeResult(int state, VideoOrderCode code, String msg) {
                got.add(state + ":" + (code == null ? msg : code.getVideoOrderCode()));
            }
        });
        // Each answer reaches the observer asynchronously. Waiting for the first before asking
        // again keeps got in request order, so got.get(1) holds the newer code.
        api.getNewOrderCodeFromSerer();
        TalkStandIn.await(() -> got.size() == 1);
        api.getNewOrderCodeFromSerer();
        TalkStandIn.await(() -> got.size() == 2);
        // Success is state 0 with a 16-digit code. A failed request adds the message instead,
        // which then shows in the assertion text.
        assertTrue(got.toString(), got.get(0).matches("0:\\d{16}") && got.get(1).matches("0:\\d{16}"));
        List<VideoOrderCode> used = api.getUsedVideoCode();
        // substring(2) drops the "0:" prefix. The second code heads the used list because it is
        // newest.
        assertEquals(got.get(1).substring(2), used.get(0).getVideoOrderCode());
        assertEquals(got.get(0).substring(2), used.get(1).getVideoOrderCode());

        // the next start of the service reads them back from the database
        TalkStandIn.await(() -> {
            DefautVideoOrderCodeServiceImpl.getInstance().start(RuntimeEnvironment.getApplication());
            return api.getUsedVideoCode().size() == 2;
        });
        assertEquals(got.get(1).substring(2), api.getUsedVideoCode().get(0).getVideoOrderCode());
    }
}
