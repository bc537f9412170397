package com.android.shuguotalk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.view.View;

import com.android.shuguotalk.GroupTalk;
import com.android.shuguotalk.R;
import com.android.shuguotalk.TalkEnvironment;
import com.android.shuguotalk.TalkStandIn;
import com.android.shuguotalk.manager.VideoManager;
import com.android.shuguotalk_lib.upload.UploadOfflineVideoInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import api.LivemsImp;
import api.TaskInfo;

/**
 * A task's live video with no network: the portal starts it (LivemsImp.startVideo), and the screen
 * records the camera to an MP4 file instead, kept for upload when the user stops the video.
 */
@RunWith(RobolectricTestRunner.class)
public class OfflineVideoTest {

    /**
     * The upload tests share this number and look the task up by it.
     */
    static final String TASK = "T2024001";

    private static void network(boolean up) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // The network is always available but is connected only when up, and it is Wi-Fi either
        // way.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(up ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, up));
    }

    /** The network comes back, as the system tells the apps. */
    static void networkBack() {
        // The state is set before the broadcast, so receivers that read the active network find it
        // connected.
        network(true);
        RuntimeEnvironment.getApplication().sendBroadcast(new android.content.Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /** Logs in, starts the task's video with no network, records a while, then stops it as the user does. */
    static UploadOfflineVideoInfo recordOffline() throws Exception {
        // This gives the video screen a camera 0 to open.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        GroupTalk.login();
        // The user logs in first and then the network goes, so startVideo takes the offline path.
        network(false);
        TaskInfo task = new TaskInfo();
        task.mTaskNo = TASK;
        task.mProduceOrgName = "Works No. 1";
        task.mProdName = "Valves";
        task.mCheckPlanName = "Spring check";
        assertTrue(LivemsImp.getLivemsInstance(RuntimeEnvironment.getApplication()).startVideo(task, true));
        VideoActivity video = TalkStandIn.next(VideoActivity.class);
        View offlineTip = video.findViewById(R.id.offline_video_tip);
        TalkStandIn.await(() -> offlineTip.isShown() && VideoManager.getInstance().isLocalRecordStarted());
        // This records about two seconds of video, and the MP4 test expects a duration between 1
        // and 10 seconds.
        GroupTalk.pause(2000);

        video.findViewById(R.id.video_capture).performClick();
        // Stopping asks for confirmation, and its positive button ends the video.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive_btn).performClick();
        TalkStandIn.await(video::isFinishing);
        List<UploadOfflineVideoInfo> stored = new ArrayList<>();
        TalkStandIn.await(() -> {
            // The list is refilled on each poll, and the wait ends only when exactly one recording
            // is stored.
            stored.clear();
            stored.addAll(TalkEnvironment.getInstance().getApi().loadOfflineVideoUploadDB().values());
            return stored.size() == 1;
        });
        assertEquals(TASK, stored.get(0).getTaskNo());
        return stored.get(0);
    }

    /** The recording, read as its upload reads it (its content address). */
    static byte[] read(UploadOfflineVideoInfo video) throws IOException {
        // The local path is a content URI string, so it is read through the content resolver.
        try (java.io.InputStream in = RuntimeEnvironment.getApplication().getContentResolver()
                .openInputStream(android.net.Uri.parse(video.getLocalPath()))) {
            return in.readAllBytes();
        }
    }

    /**
     * This is a big-endian 32-bit read. Each byte is masked because Java bytes are signed. For
     * example, 00 00 01 00 gives 256.
     */
    private static int u32(byte[] b, int i) {
        return ((b[i] & 0xff) << 24) | ((b[i + 1] & 0xff) << 16) | ((b[i + 2] & 0xff) << 8) | (b[i + 3] & 0xff);
    }

    /** The boxes of an MP4 file by path (as "moov/trak/mdia"), each its payload. */
    private static void boxes(byte[] f, int from, int to, String path, java.util.Map<String, List<byte[]>> out) {
        // Each box starts with a 32-bit size (header included) and four ASCII type letters, then
        // its payload. Only the listed container types are walked into, and boxes sharing a path
        // are kept in file order.
        for (int i = from; i + 8 <= to; ) {
            int size = u32(f, i);
            String type = new String(f, i + 4, 4, java.nio.charset.StandardCharsets.US_ASCII);
            String p = path.isEmpty() ? type : path + "/" + type;
            out.computeIfAbsent(p, k -> new ArrayList<>()).add(java.util.Arrays.copyOfRange(f, i + 8, i + size));
            if (type.equals("moov") || type.equals("trak") || type.equals("mdia") || type.equals("minf")
                    || type.equals("stbl")) {
                boxes(f, i + 8, i + size, p, out);
            }
            i += size;
        }
    }

    @Test
    public void recordsTheCameraToAnMp4FileThatPlaysBack() throws Exception {
        UploadOfflineVideoInfo recorded = recordOffline();
        // kept as the task's video recorded offline (not in live mode), where the portal finds it
        List<api.OfflineVideoInfo> offline = LivemsImp.getLivemsInstance(RuntimeEnvironment.getApplication())
                .getOfflineVideoByLiveMode(false);
        assertEquals(1, offline.size());
        assertEquals(recorded.getLocalPath(), offline.get(0).mPath);
        byte[] mp4 = read(recorded);
        assertEquals(mp4.length, recorded.getFileSize());
        java.util.Map<String, List<byte[]>> boxes = new java.util.HashMap<>();
        boxes(mp4, 0, mp4.length, "", boxes);
        // one video track, H.264 of the camera's picture; its samples are whole IDR pictures
        assertEquals(1, boxes.get("moov/trak").size());
        byte[] stsz = boxes.get("moov/trak/mdia/minf/stbl/stsz").get(0);
        byte[] stco = boxes.get("moov/trak/mdia/minf/stbl/stco").get(0);
        // The stsz payload holds version and flags, then the sample size, then the count at 8 and
        // one size per sample from 12.
        int samples = u32(stsz, 8);
        assertTrue("samples: " + samples, samples >= 10);
        // The stco payload holds version and flags, then the count at 4, then one 32-bit offset
        // per sample from 8.
        assertEquals(samples, u32(stco, 4));
        for (int s = 0; s < samples; s++) {
            int offset = u32(stco, 8 + 4 * s);
            int size = u32(stsz, 12 + 4 * s);
            // Each sample is one NAL unit whose 4-byte length prefix covers the rest of the
            // sample. By H.264, a first byte of 0x65 marks an IDR slice.
            assertEquals(size - 4, u32(mp4, offset));
            assertEquals(0x65, mp4[offset + 4] & 0xff);
        }
        // ISO-8859-1 keeps one char per byte, so the type names are found in the raw bytes.
        String stsd = new String(boxes.get("moov/trak/mdia/minf/stbl/stsd").get(0), "ISO-8859-1");
        assertTrue(stsd.contains("avc1") && stsd.contains("avcC"));
        // the time scale and duration of the track: about the two seconds recorded
        byte[] mdhd = boxes.get("moov/trak/mdia/mdhd").get(0);
        // This reads the version 0 mdhd layout, with the time scale at 12 and the duration at 16.
        // For example, 180000 / 90000 gives 2.0 seconds.
        double seconds = (double) u32(mdhd, 16) / u32(mdhd, 12);
        assertTrue("seconds: " + seconds, seconds > 1 && seconds < 10);
    }

}
