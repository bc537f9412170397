/*
 * A Robolectric suite that drives the group conversation screen end to end. setUp mounts storage
 * and opens the group's talk screen, then its conversation. Each test taps, types or touches views
 * and then polls with TalkStandIn.await until the list's last message matches. The other member's
 * messages are posted over HTTP by postAs, which authorizes first and then sends the call with the
 * returned token pair. The NearbyPlaces shadow stands in for the platform Geocoder for every test
 * in the class. openGroupTalk, openChat, last, row, postAs and sendAsLiSi are package-visible, so
 * the other conversation tests reuse them.
 */
package com.android.shuguotalk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.text.Spanned;
import android.text.style.DynamicDrawableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.shuguotalk.AppUtil;
import com.android.shuguotalk.GroupTalk;
import com.android.shuguotalk.R;
import com.android.shuguotalk.TalkEnvironment;
import com.android.shuguotalk.TalkStandIn;
import com.android.shuguotalk.emojicon.emoji.Emojicon;
import com.android.shuguotalk.locationshare.DaoHangActivity;
import com.android.shuguotalk.locationshare.ShareLocationActivity;
import com.android.shuguotalk.storage.StoragePaths;
import com.android.shuguotalk_lib.message.data.Message;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * A group's conversation, opened from the group's talk screen after the talk login, against the
 * talk stand-in, and a one-to-one one from its member list; Li Si (90002) is the other member and
 * sends from his own client over HTTP. The device's geocoder finds a street address and a place nearby.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MessageActivityTest.NearbyPlaces.class)
public class MessageActivityTest {
    /**
     * Set anew by setUp before each test; the tests read the group conversation through list and
     * last().
     */
    private TalkActivity talk;
    private MessageActivity chat;
    private ListView list;

    /**
     * The steps depend on each other: the conversation is reached from the talk screen's message
     * button, and the list is looked up in the conversation just opened.
     */
    @Before
    public void setUp() throws Exception {
        // the device's storage is mounted (Robolectric resets it for each test)
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        talk = openGroupTalk();
        chat = openChat(talk);
        list = (ListView) chat.findViewById(R.id.message_list);
    }

    /** The talk app's main screen, then the group's row: its talk screen, once in the group's session. */
    static TalkActivity openGroupTalk() throws Exception {
        TalkStandIn.use();
        // the module keeps its login for the JVM: the talk app opens again on the main screen
        return GroupTalk.enterGroup(AppUtil.isLoggedIn() ? TalkStandIn.welcome(MainActivity.class) : GroupTalk.login());
    }

    /** The talk screen's message button: the group's conversation, once listed. */
    static MessageActivity openChat(TalkActivity talk) throws Exception {
        talk.findViewById(R.id.message_btn).performClick();
        MessageActivity chat = TalkStandIn.next(MessageActivity.class);
        ListView list = (ListView) chat.findViewById(R.id.message_list);
        // Messages load asynchronously, so this returns only once at least one is listed; callers
        // can then read position 0 or getCount() - 1 without meeting an empty list.
        TalkStandIn.await(() -> list.getCount() > 0);
        return chat;
    }

    /**
     * The newest message in this test's group conversation.
     */
    private Message last() {
        return last(list);
    }

    /**
     * Reads position getCount() - 1, so the list must not be empty; await conditions that use it
     * either follow openChat's wait or check the count first, as the one-to-one test does.
     */
    static Message last(ListView list) {
        return (Message) list.getItemAtPosition(list.getCount() - 1);
    }

    /** The platform geocoder of a device online: a point's street address, then a place 0.05° north-east. */
    @Implements(Geocoder.class)
    public static class NearbyPlaces {
        /**
         * Returning true lets code that checks Geocoder.isPresent() go on to ask for addresses.
         */
        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        /**
         * The answer does not depend on max. For a point at 31.2, 121.5 it returns the street line
         * with no coordinates set, then "The Bund" at 31.25, 121.55.
         */
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int max) {
            Address street = new Address(Locale.CHINA);
            street.setAddressLine(0, "1 Nanjing Road");
            // Only this second address has a feature name and coordinates; its feature name is
            // what a shared location message carries as its address.
            Address place = new Address(Locale.CHINA);
            place.setFeatureName("The Bund");
            place.setAddressLine(0, "5 Zhongshan Road");
            place.setLatitude(latitude + 0.05);
            place.setLongitude(longitude + 0.05);
            return Arrays.asList(street, place);
        }
    }

    /** What a user's own client posts to a talk server call ("Mod&act=x"; with a file: multipart, the fields in the query). */
    static JsonObject postAs(String login, String password, String call, String fields, byte[] file) throws Exception {
        // The data server's local port comes from TalkEnvironment. Each call adds its module and
        // act after "mod=", as in "Oauth&act=authorize".
        String base = "http://127.0.0.1:" + TalkEnvironment.getInstance().getDataServerPortLocal()
                + "/SG_sns/index.php?app=api&mod=";
        // The first request posts the login and password as a form body; the token pair is read
        // from the response's "data" object.
        JsonObject token = JsonParser.parseString(post(base + "Oauth&act=authorize",
                "login=" + login + "&password=" + password, null)).getAsJsonObject().getAsJsonObject("data");
        // Both tokens go in front of the call's own fields, joined with "&", so the caller's
        // fields must already be in query form.
        String auth = "oauth_token=" + token.get("oauth_token").getAsString()
                + "&oauth_token_secret=" + token.get("oauth_token_secret").getAsString() + "&" + fields;
        // With no file, the tokens and fields are the form body. With a file, they move into the
        // URL, because the body carries the multipart part. For example, sendFile from Li Si posts
        // to "...mod=MobileChatRoom&act=sendFile&oauth_token=...&roomId=3001..." with the picture
        // as the body.
        return JsonParser.parseString(file == null ? post(base + call, auth, null) : post(base + call + "&" + auth, null, file))
                .getAsJsonObject();
    }

    /** A chat call act sent by Li Si (90002), the group's other member. */
    static JsonObject sendAsLiSi(String act, String fields, byte[] file) throws Exception {
        // The call string becomes "MobileChatRoom&act=" plus the act, such as "sendText" or
        // "sendFile".
        return postAs("90002", "talk456", "MobileChatRoom&act=" + act, fields, file);
    }

    private static String post(String url, String form, byte[] file) throws Exception {
        // setDoOutput makes HttpURLConnection send a POST. The response body is returned as UTF-8
        // text, and an error status makes getInputStream throw, which fails the test.
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setDoOutput(true);
        if (file != null) {
            // The boundary "xx" must match the delimiters written below.
            c.setRequestProperty("Content-Type", "multipart/form-data;boundary=xx");
        }
        DataOutputStream out = new DataOutputStream(c.getOutputStream());
        if (file == null) {
            // The form is written exactly as given, so callers URL-encode their values themselves,
            // as the tests do with URLEncoder.
            out.write(form.getBytes(StandardCharsets.UTF_8));
        } else {
            // A single part named "f" with filename "f" and no part Content-Type. Lines end in
            // CRLF, and the closing delimiter carries the trailing "--".
            out.writeBytes("--xx\r\nContent-Disposition: form-data; name=\"f\";filename=\"f\"\r\n\r\n");
            out.write(file);
            out.writeBytes("\r\n--xx--\r\n");
        }
        // The request body is finished before the response is read.
        out.close();
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    public void conversationListsSendsAndReceivesText() throws Exception {
        // Position 0 is the conversation's first message, already listed because openChat waited
        // for a non-empty list.
        assertEquals("Welcome to the team", ((Message) list.getItemAtPosition(0)).getContent());

        ((TextView) chat.findViewById(R.id.message_input)).setText("On my way");
        chat.findViewById(R.id.send).performClick();
        TalkStandIn.await(() -> "On my way".equals(last().getContent()));
        // A send clears the input only once it succeeds; MessageSendRefusedTest checks that a
        // refused send keeps the text.
        assertEquals("", ((TextView) chat.findViewById(R.id.message_input)).getText().toString());
        assertEquals("1001", last().getFromUid());

        // Li Si's reply comes over MQTT to the group's topic
        sendAsLiSi("sendText", "roomId=3001&groupId=2001&content=" + URLEncoder.encode("See you", "UTF-8"), null);
        TalkStandIn.await(() -> "See you".equals(last().getContent()));
        assertEquals("1002", last().getFromUid());
    }

    @Test
    public void oneToOneConversationFromTheMemberList() throws Exception {
        ListView members = (ListView) talk.findViewById(R.id.persion_join_list);
        // A one-element array lets the lambda record the found position; it stays -1 until Li Si's
        // row appears.
        int[] liSi = {-1};
        // The member list fills asynchronously, so the search is repeated. Each pass builds every
        // row and clicks the row whose checkbox tag is Li Si's uid "1002", which selects him.
        TalkStandIn.await(() -> {
            for (int i = 0; i < members.getCount(); i++) {
                View row = members.getAdapter().getView(i, null, members);
                if ("1002".equals(row.findViewById(R.id.checkbox).getTag())) {
                    liSi[0] = i;
                    members.performItemClick(row, i, 0);
                }
            }
            return liSi[0] >= 0;
        });
        // With Li Si selected, the message button opens a one-to-one conversation titled with his
        // name and without a location button.
        talk.findViewById(R.id.button_message).performClick();
        MessageActivity o2o = TalkStandIn.next(MessageActivity.class);
        assertEquals("Li Si", ((TextView) o2o.findViewById(R.id.home)).getText().toString());
        assertEquals(View.GONE, o2o.findViewById(R.id.location_btn).getVisibility());
        ListView talkList = (ListView) o2o.findViewById(R.id.message_list);

        ((TextView) o2o.findViewById(R.id.message_input)).setText("Are you at gate B?");
        o2o.findViewById(R.id.send).performClick();
        TalkStandIn.await(() -> talkList.getCount() > 0 && "Are you at gate B?".equals(last(talkList).getContent()));
        // his answer comes to Zhang San's own topic; the group's messages stay out
        sendAsLiSi("sendText", "to_uid=1001&content=Yes", null);
        TalkStandIn.await(() -> "Yes".equals(last(talkList).getContent()));
        // Every listed message, from either side, has room id "-1002", so nothing from the group's
        // room 3001 has been mixed in.
        for (int i = 0; i < talkList.getCount(); i++) {
            assertEquals("-1002", ((Message) talkList.getItemAtPosition(i)).getRoomId());
        }
    }

    private static byte[] picture() {
        // A 40x30 single-colour PNG. Its 4:3 shape is what the viewer test checks, and its byte
        // length is compared with the saved file, so encoding it twice must give the same length.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF2E7D32);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** The row the list shows for a message. */
    static View row(ListView list, int position) {
        // A null convertView makes the adapter build a fresh row from its current state, so rows
        // read after a click show the new marks.
        return list.getAdapter().getView(position, null, list);
    }

    @Test
    public void emojiFromThePanelIsTypedShownAndKeptAsRecent() throws Exception {
        chat.findViewById(R.id.emoji_btn).performClick();
        GridView panel = (GridView) chat.findViewById(R.id.emoji_panel);
        assertEquals(View.VISIBLE, panel.getVisibility());
        int thumbsUp = 0;
        // Scans the panel's positions until it reaches the thumbs-up emoji; the click then uses
        // that index as both position and id.
        while (!Emojicon.fromString("👍").equals(panel.getItemAtPosition(thumbsUp))) {
            thumbsUp++;
        }
        panel.performItemClick(null, thumbsUp, thumbsUp);
        TextView input = (TextView) chat.findViewById(R.id.message_input);
        assertEquals("👍", input.getText().toString());
        // the emoji shows as its image (emoji_1f44d)
        assertEquals(1, ((Spanned) input.getText()).getSpans(0, 2, DynamicDrawableSpan.class).length);

        // back closes the panel first
        chat.onBackPressed();
        // The first back press only hides the panel; the screen stays open.
        assertEquals(View.GONE, panel.getVisibility());
        assertFalse(chat.isFinishing());

        chat.findViewById(R.id.send).performClick();
        TalkStandIn.await(() -> "👍".equals(last().getContent()));
        CharSequence shown = ((TextView) row(list, list.getCount() - 1).findViewById(R.id.message_content)).getText();
        // The sent message's row shows the same single image span as the input did.
        assertEquals(1, ((Spanned) shown).getSpans(0, shown.length(), DynamicDrawableSpan.class).length);

        // the panel opens with the recent emoji first
        chat.findViewById(R.id.emoji_btn).performClick();
        // Once sent, the thumbs-up emoji moves to the panel's first position as a recent one.
        assertEquals(Emojicon.fromString("👍"), panel.getItemAtPosition(0));
    }

    @Test
    public void pickedPhotoIsSent() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "site.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(picture());
        }
        chat.findViewById(R.id.photo_btn).performClick();
        // Robolectric does not start the picker, so the test builds it with the intent the photo
        // button started for a result.
        IntentForResult select = shadowOf(chat).getNextStartedActivityForResult();
        PhotoSelectActivity picker = Robolectric.buildActivity(PhotoSelectActivity.class, select.intent).setup().get();
        // the picker asks the gallery for an image, which hands back the chosen file
        IntentForResult gallery = shadowOf(picker).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
        assertEquals("image/*", gallery.intent.getType());
        // The gallery's answer is a file Uri for the PNG written above.
        shadowOf(picker).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        assertTrue(picker.isFinishing());
        // The picker's result code and intent are handed back to the chat as the answer to its own
        // request.
        shadowOf(chat).receiveResult(select.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

        TalkStandIn.await(() -> "image".equals(last().getType()) && "1001".equals(last().getFromUid()));
        // Downloading the attachment and comparing byte counts shows that the upload kept the
        // whole file.
        try (InputStream in = new URL(last().getAttachUrl()).openStream()) {
            assertEquals(file.length(), in.readAllBytes().length);
        }
    }

    @Test
    public void receivedImageOpensInTheViewerAndIsSaved() throws Exception {
        sendAsLiSi("sendFile", "roomId=3001&groupId=2001&type=image", picture());
        TalkStandIn.await(() -> "image".equals(last().getType()) && "1002".equals(last().getFromUid()));
        // Clicking the received image's row opens the viewer.
        list.performItemClick(row(list, list.getCount() - 1), list.getCount() - 1, 0);
        ImageViewerActivity viewer = TalkStandIn.next(ImageViewerActivity.class);
        ImageView image = (ImageView) viewer.findViewById(R.id.showImage);
        // FinalBitmap loads it from the server and the viewer fits it to the screen (40x30 scaled up)
        TalkStandIn.await(() -> image.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() * 3
                == ((BitmapDrawable) image.getDrawable()).getBitmap().getHeight() * 4);

        viewer.findViewById(R.id.btn_save).performClick();
        // The substring keeps the leading '/', so a URL ending "/a.png" gives "/a.png", and
        // File(dir, "/a.png") still resolves inside dcimDir.
        String name = last().getAttachUrl().substring(last().getAttachUrl().lastIndexOf('/'));
        TalkStandIn.await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("图片已保存"));
        assertEquals(picture().length, new File(StoragePaths.dcimDir, name).length());
    }

    @Test
    public void heldVoiceButtonSendsARecordingAndAReceivedOnePlays() throws Exception {
        TextView voice = (TextView) chat.findViewById(R.id.voice_btn);
        // Pressing the button starts a recording and changes its label; releasing it sends the
        // recording and restores the label.
        voice.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertEquals("松开发送", voice.getText().toString());
        voice.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        assertEquals("按住说话", voice.getText().toString());
        TalkStandIn.await(() -> "audio".equals(last().getType()) && "1001".equals(last().getFromUid()));

        // The body is only a few bytes; timing=3 is what the row shows as 3″.
        sendAsLiSi("sendFile", "roomId=3001&groupId=2001&type=audio&timing=3", new byte[]{'#', '!', 'A', 'M', 'R'});
        TalkStandIn.await(() -> "audio".equals(last().getType()) && "1002".equals(last().getFromUid()));
        assertEquals("[语音] 3″", ((TextView) row(list, list.getCount() - 1).findViewById(R.id.message_content)).getText().toString());
        // Registers the attachment's URL with ShadowMediaPlayer as a 3000 ms clip with no
        // preparation delay, so the player can prepare and start it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(last().getAttachUrl()), new ShadowMediaPlayer.MediaInfo(3000, 0));
        ShadowMediaPlayer[] played = new ShadowMediaPlayer[1];
        // Captures the shadow of the player that the app creates when the row is clicked.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> played[0] = shadow);
        list.performItemClick(row(list, list.getCount() - 1), list.getCount() - 1, 0);
        TalkStandIn.await(() -> played[0] != null && played[0].getState() == ShadowMediaPlayer.State.STARTED);
    }

    @Test
    public void placePickedOnTheMapScreenIsShared() throws Exception {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(31.2);
        here.setLongitude(121.5);
        // A current timestamp makes the fix look fresh.
        here.setTime(System.currentTimeMillis());
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // The last known GPS fix is the position the map screen starts from.
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

        chat.findViewById(R.id.location_btn).performClick();
        IntentForResult share = shadowOf(chat).getNextStartedActivityForResult();
        ShareLocationActivity map = Robolectric.buildActivity(ShareLocationActivity.class, share.intent).setup().get();
        // the map follows the fix and lists its address, then the places nearby (PoiAdapter), the first one marked
        TalkStandIn.await(() -> map.findViewById(R.id.pb_location_load_bar).getVisibility() == View.GONE);
        ListView places = (ListView) map.findViewById(R.id.lv_location_position);
        // Two rows, from NearbyPlaces: the street address first, then the place.
        assertEquals(2, places.getCount());
        assertEquals("1 Nanjing Road", ((TextView) row(places, 0).findViewById(R.id.tv_poi_name)).getText().toString());
        assertNotNull(((ImageView) row(places, 0).findViewById(R.id.img_cur_point)).getDrawable());
        assertEquals("5 Zhongshan Road", ((TextView) row(places, 1).findViewById(R.id.tv_poi_address)).getText().toString());

        // Picking the second row moves the mark from the first row to it.
        places.performItemClick(row(places, 1), 1, 1);
        assertNull(((ImageView) row(places, 0).findViewById(R.id.img_cur_point)).getDrawable());
        assertNotNull(((ImageView) row(places, 1).findViewById(R.id.img_cur_point)).getDrawable());
        map.findViewById(R.id.tv_send).performClick();
        TalkStandIn.await(map::isFinishing);
        // The map's result is handed back to the chat as the answer to its location request, which
        // sends the map message.
        shadowOf(chat).receiveResult(share.intent, shadowOf(map).getResultCode(), shadowOf(map).getResultIntent());

        TalkStandIn.await(() -> "map".equals(last().getType()) && "1001".equals(last().getFromUid()));
        // the place picked, at the fix in Baidu's coordinates (BD-09 lies a little north-east of GPS)
        // plus 0.05°, with the map's snapshot
        assertEquals("The Bund", last().getAddress());
        // The expected values are the place's coordinates from NearbyPlaces: 31.2 + 0.05 and 121.5
        // + 0.05. The tolerances allow for the BD-09 shift.
        assertEquals(31.25, Double.parseDouble(last().getLatitude()), 0.01);
        assertEquals(121.55, Double.parseDouble(last().getLongitude()), 0.02);
        // The map snapshot is uploaded as the message's attachment and is not empty.
        assertTrue(new URL(last().getAttachUrl()).openStream().readAllBytes().length > 0);
    }

    @Test
    public void receivedLocationNavigatesWithAMapApp() throws Exception {
        // The coordinates and address travel as fields, and the picture is sent as the location's
        // image.
        sendAsLiSi("sendFile", "roomId=3001&groupId=2001&type=map&latitude=31.23&longitude=121.47&address="
                + URLEncoder.encode("People's Square", "UTF-8"), picture());
        TalkStandIn.await(() -> "map".equals(last().getType()) && "1002".equals(last().getFromUid()));
        assertEquals("People's Square", ((TextView) row(list, list.getCount() - 1).findViewById(R.id.message_content)).getText().toString());
        list.performItemClick(row(list, list.getCount() - 1), list.getCount() - 1, 0);
        DaoHangActivity place = TalkStandIn.next(DaoHangActivity.class);
        assertEquals("People's Square", ((TextView) place.findViewById(R.id.daohang_address)).getText().toString());

        // no map app: the user is told to install one
        place.findViewById(R.id.daohang_rl).performClick();
        assertEquals("请先安装百度地图或高德地图", ShadowToast.getTextOfLatestToast());
        assertFalse(place.isFinishing());

        // Installing a package with this name makes the next click start a route intent addressed
        // to it; its data carries the message's coordinates as dlat and dlon.
        PackageInfo amap = new PackageInfo();
        amap.packageName = "com.autonavi.minimap";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(amap);
        place.findViewById(R.id.daohang_rl).performClick();
        Intent route = shadowOf(place).getNextStartedActivity();
        assertEquals("com.autonavi.minimap", route.getPackage());
        assertTrue(route.getDataString().contains("&dlat=31.23&dlon=121.47&"));
        assertTrue(place.isFinishing());
    }
}
