/*
 * Builds Intents for the app's screens and dialogs, fills their extras and starts them from a
 * given Context. Most launches go through the private startActivity wrapper, while the three
 * dialog methods call Context.startActivity directly with FLAG_ACTIVITY_NEW_TASK. The group-based
 * screens take the first id of the list and look the group up through the API from
 * TalkEnvironment. The build* methods return Intents so callers can add flags or use
 * startActivityForResult, and no state is kept between calls.
 */
package com.android.shuguotalk.manager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.android.logger.MLog;
import com.android.shuguotalk.TalkEnvironment;
import com.android.shuguotalk.AppUtil;
import com.android.shuguotalk.activity.ConfigActivity;
import com.android.shuguotalk.activity.GroupCreateActivity;
import com.android.shuguotalk.activity.GroupDetailActivity;
import com.android.shuguotalk.activity.GroupMemberByPage;
import com.android.shuguotalk.activity.GroupMemberListActivity;
import com.android.shuguotalk.activity.ImageViewerActivity;
import com.android.shuguotalk.activity.LoginActivity;
import com.android.shuguotalk.activity.MainActivity;
import com.android.shuguotalk.activity.MessageActivity;
import com.android.shuguotalk.activity.PhotoSelectActivity;
import com.android.shuguotalk.activity.ServerBroadCastDetailActivity;
import com.android.shuguotalk.activity.TalkActivity;
import com.android.shuguotalk.activity.UploadDetailActivity;
import com.android.shuguotalk.activity.UserDetailActivity;
import com.android.shuguotalk.activity.VideoActivity;
import com.android.shuguotalk.activity.WelcomeActivity;
import com.android.shuguotalk.dialog.AlertDialog;
import com.android.shuguotalk.dialog.AlertKickOffDialog;
import com.android.shuguotalk.dialog.FenceAlertDialog;
import com.android.shuguotalk_lib.api.API;
import com.android.shuguotalk_lib.broadcast.BroadcastItem;
import com.android.shuguotalk_lib.group.SGGroup;

import java.util.ArrayList;
import java.util.List;

public class Navigator {

    public static Intent buildPhotoSelectIntent(Context context, int usage, int way, String fileType){
        Intent intent = new Intent(context, PhotoSelectActivity.class);
        intent.putExtra("way", usage);
        intent.putExtra("usage", way);
        intent.putExtra("file_type", fileType);
        return intent;
    }

    /**
     * The second argument is the request code given to startActivityForResult, which the calling
     * activity's onActivityResult receives back.
     */
    public static void startPhotoSelectForResult(Activity activity, int resultCode,
                                                 int usage, int way, String fileType){
        activity.startActivityForResult(buildPhotoSelectIntent(activity, usage, way, fileType), resultCode);
    }

    public static void startWelcome(Context context) {
        Intent intent = buildWelcomeIntent(context);
        startActivity(context, intent);
    }

    public static void startTalkActivity(Context context, int type, ArrayList<String> ids) {
        MLog.i("UIManager", "startTalkActivity: talkType" + type);
        Intent intent = new Intent(context, TalkActivity.class);
        // SINGLE_TOP reuses a TalkActivity already at the top of the task, which then receives
        // this Intent through onNewIntent instead of a new instance being created.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("type", type);
        // ids is an ArrayList, so it is stored as a Serializable extra.
        intent.putExtra("ids", ids);
        startActivity(context, intent);
    }

    /**
     * Only talk types 4 and 5 open a screen, and ids must hold at least one element (the group
     * id). Nothing starts if the API has no such group or for any other type.
     */
    public static void startMessageActivity(Context context, int talkType, List<String>ids){
        Intent intent = new Intent(context, MessageActivity.class);

        API api = TalkEnvironment.getInstance().getApi();
        switch (talkType){
            // talk types whose first id is a group id
            case 4:
            case 5:
                SGGroup group = api.getGroupById(ids.get(0));
                if(group != null){
                    intent.putExtra("room_id", group.getRoomId());
                    intent.putExtra("group_id", group.getGroupId());
                    intent.putExtra("uid", api.getCurrentUid());
                    intent.putExtra("title", group.getDisplayName());
                    startActivity(context, intent);
                }
                break;
            default:
                break;
        }
    }

    /**
     * An Intent already held by VideoManager is started as it is, keeping its own extras and
     * flags. Only when there is none is a fresh recording Intent built, and only then is
     * isAutoStart read; talkType, ids and fileId are not read at all.
     */
    public static void startStreamingActivity(Context context, int talkType, List<String> ids, Long fileId, boolean isAutoStart){
        Intent intent = VideoManager.getInstance().getVideoIntent();
        API api = TalkEnvironment.getInstance().getApi();

        MLog.i("UIManager", "startStreamingActivity intent = " + intent);
        if(intent == null) {
            intent = new Intent(context, VideoActivity.class);
            intent.putExtra("uid", api.getCurrentUid());
            intent.putExtra("auto_start", isAutoStart);
            intent.putExtra("is_recording", true);

            // Starting an activity from a non-Activity Context needs FLAG_ACTIVITY_NEW_TASK, since
            // there is no calling task to join.
            if (!(context instanceof Activity)) {
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
        }

        startActivity(context, intent);
    }

    /**
     * Opens VideoActivity for playback of streamUri (is_recording false), but only for talk types
     * 1, 4 and 5; other types start nothing. ids must have a first element.
     */
    public static void startVideoActivity(Context context, int talkType, List<String> ids,
                                          String streamUri) {
        Intent intent = new Intent(context, VideoActivity.class);

        API api = TalkEnvironment.getInstance().getApi();
        intent.putExtra("talk_type", talkType);

        switch (talkType) {
            // talk types whose first id is a group id
            case 1:
            case 4:
            case 5:
                SGGroup group = api.getGroupById(ids.get(0));
                // For an unknown group the raw id and the current user are sent. For a known group
                // its own id is sent, with its owner as uid.
                if (group == null) {
                    intent.putExtra("group_id", ids.get(0));
                    intent.putExtra("uid", api.getCurrentUid());
                } else {
                    intent.putExtra("group_id", group.getGroupId());
                    intent.putExtra("uid", group.getOwner());
                }
                intent.putExtra("is_recording", false);
                intent.putExtra("stream_uri", streamUri);

                if (!(context instanceof Activity)) {
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }

                startActivity(context, intent);
                break;

            default:
                break;
        }

    }

    /**
     * Single launch point for the non-dialog screens. It adds no flags, so the flags set by each
     * caller decide how the task behaves.
     */
    private  static void startActivity(Context context, Intent intent){
        context.startActivity(intent);
    }

    /**
     * BroadcastItem is passed whole as an extra, so it must be Parcelable or Serializable for this
     * putExtra call to compile.
     */
    public static void startBroadcastDetail(Context context, BroadcastItem item) {
        Intent intent = new Intent(context, ServerBroadCastDetailActivity.class);
        intent.putExtra("broadcast", item);
        startActivity(context, intent);
    }

    /**
     * Generic launcher: any activity class, always with SINGLE_TOP and no extras.
     */
    public static void startActivityOfClass(Context context, Class<?> activityClass) {
        Intent intent = new Intent(context, activityClass);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(context, intent);
    }

    public static void startGroupDetail(Context context, String groupId) {
        Intent intent = new Intent(context, GroupDetailActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("groupId", groupId);
        startActivity(context, intent);
    }

    public static void startUploadDetail(Context context, String type, long id){
        Intent intent = new Intent(context, UploadDetailActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("type", type);
        intent.putExtra("id", id);
        startActivity(context, intent);
    }

    /**
     * Opens AlertKickOffDialog with "title" and "msg" extras; FLAG_ACTIVITY_NEW_TASK lets callers
     * pass a non-Activity Context.
     */
    public static void showKickOffDialog(Context context, String title, String message){
        MLog.i("UIManager", "startKickOffDialog");

        Intent intent = new Intent(context, AlertKickOffDialog.class);
        intent.putExtra("title", title);
        intent.putExtra("msg", message);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * The title argument is stored under "type" and name under "title", while content goes under
     * "msg" and data under "attach". The dialog reads the values under those keys.
     */
    public static void showAlertDialog(Context context, String title, String name, String content,
                                         boolean isPlaySound, String data){
        Intent intent = new Intent(context, AlertDialog.class);
        intent.putExtra("type", title);
        intent.putExtra("title", name);
        intent.putExtra("msg", content);
        intent.putExtra("playSound", isPlaySound);
        intent.putExtra("attach", data);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Uses the same keys as showAlertDialog, except that "msg" holds a string list put with
     * putStringArrayListExtra.
     */
    public static void showFenceAlertDialog(Context context, String title, String name, ArrayList<String> content,
                                       boolean isPlaySound, String data){
        Intent intent = new Intent(context, FenceAlertDialog.class);
        intent.putExtra("type", title);
        intent.putExtra("title", name);
        intent.putStringArrayListExtra("msg", content);
        intent.putExtra("playSound", isPlaySound);
        intent.putExtra("attach", data);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Takes a LoginActivity specifically, so ConfigActivity is started from that activity without
     * extra flags.
     */
    public static void startConfigActivity(LoginActivity activity){
        Intent intent = new Intent(activity, ConfigActivity.class);
        startActivity(activity, intent);
    }

    /**
     * CLEAR_TOP with SINGLE_TOP brings an existing WelcomeActivity forward, finishing the
     * activities above it and reusing that instance. NEW_TASK lets startWelcome be called from any
     * Context.
     */
    public static Intent buildWelcomeIntent(Context context) {
        Intent intent = new Intent(context, WelcomeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        return intent;
    }

    /**
     * Unlike startTalkActivity, it uses NEW_TASK instead of SINGLE_TOP and marks the launch with
     * isCallAdmin true.
     */
    public static void startCallAdminTalk(Context context, int type, ArrayList<String> ids) {
        Intent intent = new Intent(context, TalkActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("type", type);
        intent.putExtra("ids", ids);
        intent.putExtra("isCallAdmin", true);
        startActivity(context, intent);
    }

    public static void startGroupMemberList(Context context, String groupId){
        Intent intent = new Intent(context, GroupMemberListActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("groupId", groupId);
        startActivity(context, intent);
    }

    public static void startLoginActivity(Context context) {
        Intent intent = buildLoginIntent(context);
        startActivity(context, intent);
    }

    public static void startGroupMemberByPage(Context context, String groupId){
        Intent intent = new Intent(context, GroupMemberByPage.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("groupId", groupId);
        startActivity(context, intent);
    }

    /**
     * Unlike buildWelcomeIntent, this has no NEW_TASK, so a caller outside an Activity must add
     * that flag before starting it.
     */
    public static Intent buildLoginIntent(Context context){
        Intent intent = new Intent(context, LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        return intent;
    }

    public static void startUserDetail(Context context, String uid){
        Intent intent = new Intent(context, UserDetailActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("userId", uid);
        startActivity(context, intent);
    }

    public static void startMainActivity(Context context) {

        Intent intent = buildMainIntent(context);
        startActivity(context, intent);
    }

    /**
     * Opens a one-to-one chat, sending the target uid and the current uid, with the title taken
     * from AppUtil.getRealName.
     */
    public static void startChatWithUser(Context context, String uid) {
        // 单聊
        Intent intent = new Intent(context, MessageActivity.class);

        API api = TalkEnvironment.getInstance().getApi();
        intent.putExtra("to_uid", uid);
        intent.putExtra("title", AppUtil.getRealName(uid));
        intent.putExtra("uid", api.getCurrentUid());
        startActivity(context, intent);

    }

    /**
     * Clears the activities above an existing MainActivity and reuses it. As with
     * buildLoginIntent, callers add NEW_TASK when starting it outside an Activity.
     */
    public static Intent buildMainIntent(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        return intent;
    }

    public static void startImageViewer(Context context, String imagePath){
        Intent intent = new Intent(context, ImageViewerActivity.class);
        intent.putExtra("image_path", imagePath);
        startActivity(context, intent);
    }

    public static void startGroupCreate(Context context){
        Intent intent = new Intent(context, GroupCreateActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(context, intent);
    }
}
