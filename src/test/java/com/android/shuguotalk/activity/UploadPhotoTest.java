/*
 * Runs a camera photo through the upload list twice: once with the HTTP server stopped, where the
 * row shows a failure and no report is posted, and once as a retry from the failed row, which
 * uploads. takePicture answers the photo screen's camera request by writing a 64x48 PNG to the
 * EXTRA_OUTPUT path and returning RESULT_OK. Reports are looked up by description through
 * Uploads.report and compared with what TalkStandIn.talk stored. The last part fires the location
 * timer, sets a GPS fix, and checks that the next photo's location equals the SGLocation
 * conversion of that fix.
 */
package com.android.shuguotalk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.android.shuguotalk.activity.Uploads.report;
import static com.android.shuguotalk.activity.Uploads.rowResult;
import static com.android.shuguotalk.activity.Uploads.uploadList;
import static com.android.shuguotalk.activity.Uploads.uploadPhoto;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.Button;
import android.widget.ListView;

import com.android.shuguotalk.R;
import com.android.shuguotalk.TalkScreens;
import com.android.shuguotalk.TalkStandIn;
import com.android.shuguotalk_lib.location.SGLocation;
import com.android.shuguotalk_lib.net.HttpURLs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;
import java.util.Map;

/**
 * A photo taken with the camera is uploaded from the "more" menu; with the server down it fails, and a retry sends it.
 * With a GPS fix, the photo carries it in the map's coordinates.
 */
@RunWith(RobolectricTestRunner.class)
public class UploadPhotoTest {

    @Before
    public void setUp() throws Exception {
        TalkStandIn.use();
    }

    /** The camera the photo screen opens takes a picture into the file it was given. */
    private static void takePicture(PhotoSelectActivity select) {
        // getNextStartedActivityForResult takes the pending start off the shadow's list, so
        // takePicture answers one camera request per call.
        Intent camera = shadowOf(select).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The picture is written to the file named in EXTRA_OUTPUT; the result carries no data
        // intent, hence the null below.
        File out = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        try (FileOutputStream png = new FileOutputStream(out)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        } catch (Exception e) {
            // IO failures become an AssertionError because this method is used as a Consumer,
            // which cannot throw checked exceptions.
            throw new AssertionError(e);
        }
        shadowOf(select).receiveResult(camera, Activity.RESULT_OK, null);
    }

    @Test
    public void uploadFailsWhileTheServerIsDownAndSucceedsOnRetry() throws Exception {
        UploadListActivity list = uploadList();
        // where the device is: its network location
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        // Set as the network provider's last known location, this is where the device is before
        // any GPS fix; the first report is checked against it with 0.02 degrees of slack.
        here.setLatitude(31.2304);
        here.setLongitude(121.4737);
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
        // The port is read from the API address before the server stops, so it can be started
        // again on the same port.
        int port = URI.create(HttpURLs.getAPIAddress("")).getPort();
        // The finally block starts the server again whatever the wait for the failure does.
        TalkStandIn.talk.stop();
        try {
            UploadDetailActivity detail = uploadPhoto(list, R.id.talk_photo_btn, UploadPhotoTest::takePicture, "Gate 2");
            TalkStandIn.await(() -> detail.isFinishing() && "上传失败".equals(rowResult(list, 0)));
        } finally {
            TalkStandIn.talk.start(port);
        }
        // A failed upload must have posted no report with its description.
        assertNull(report("Gate 2"));

        ListView rows = list.findViewById(R.id.upload_list);
        // The item click is given a freshly built row view for position 0, the failed photo.
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        UploadDetailActivity retry = TalkStandIn.next(UploadDetailActivity.class);
        Button upload = retry.findViewById(R.id.upload_image_btn);
        // A detail screen opened from an existing row labels its button for uploading again.
        assertEquals("重新上传", upload.getText().toString());
        upload.performClick();
        TalkStandIn.await(() -> retry.isFinishing() && "上传成功".equals(rowResult(list, 0)));
        // The retry reuses the same row: the list still holds one entry.
        assertEquals(1, rows.getAdapter().getCount());
        Map<String, String> report = report("Gate 2");
        assertEquals("image", report.get("fileType"));
        // "longitude,latitude" in the map's coordinates, a few hundred metres off the device's
        String[] at = report.get("location").split(",");
        // The 0.02-degree tolerance allows the map coordinates to sit a few hundred metres from
        // the raw ones.
        assertEquals(121.4737, Double.parseDouble(at[0]), 0.02);
        assertEquals(31.2304, Double.parseDouble(at[1]), 0.02);
        byte[] stored = TalkStandIn.talk.uploads.get(report.get("fileName"));
        // The reported size must equal the byte count the server stored under the reported file
        // name.
        assertEquals(stored.length, Long.parseLong(report.get("fileSize")));
        assertTrue(report.get("fileUrl").endsWith("/download/" + report.get("fileName")));

        // the location timer fires and takes the device's GPS fix; a photo then carries that fix in the map's coordinates
        shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE))
                .fireAlarm(TalkScreens.locationTimer());
        // Idling runs the fired location timer's work before the GPS fix is simulated.
        shadowOf(Looper.getMainLooper()).idle();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(31.2304);
        fix.setLongitude(121.4737);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locations).simulateLocation(fix);
        // A posted reportLocation call is the sign that the fix was taken; only then is the next
        // photo taken.
        TalkStandIn.await(() -> TalkStandIn.talk.posted.stream().anyMatch(m -> "MobileUserLocation/reportLocation".equals(m.get("call"))));
        UploadDetailActivity gps = uploadPhoto(list, R.id.talk_photo_btn, UploadPhotoTest::takePicture, "Gate 3");
        TalkStandIn.await(() -> gps.isFinishing() && report("Gate 3") != null);
        // The expected value applies the same GPS conversion to the same coordinates, so the
        // report must match it to within 1e-9.
        SGLocation once = new SGLocation();
        once.setLatitude(31.2304);
        once.setLongitude(121.4737);
        once.setResultType(SGLocation.LocationType.TYPE_GPS);
        SGLocation.convertGPS2BaiduGPS(once);
        at = report("Gate 3").get("location").split(",");
        assertEquals(once.getLongitude(), Double.parseDouble(at[0]), 1e-9);
        assertEquals(once.getLatitude(), Double.parseDouble(at[1]), 1e-9);
    }
}
