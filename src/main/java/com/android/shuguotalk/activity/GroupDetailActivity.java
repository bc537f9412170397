/*
 * Shows the details of one group, looked up by the "groupId" intent extra, and lets the group's
 * owner rename it, edit its description and replace its logo, while other users can only view it,
 * open the member list or leave. Each click handler records the tapped row in operation and opens
 * a dialog, and one shared dialog listener branches on operation when a button is pressed.
 * Accepted edits and successful logo uploads only change the in-memory group and set haveChange;
 * onDestroy then saves the group once through the API and sends a "shuguotalk.group.detail_change"
 * broadcast. A logo change flows from the photo picker to onActivityResult, then api.uploadPhoto,
 * then the upload observer, which matches callbacks by uploadPhotoId.
 */
package com.android.shuguotalk.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.logger.MLog;
import com.android.shuguotalk.R;
import com.android.shuguotalk.TalkEnvironment;
import com.android.shuguotalk.dialog.BaseDialog;
import com.android.shuguotalk.dialog.ConfirmDialog;
import com.android.shuguotalk.dialog.EditDialog;
import com.android.shuguotalk.dialog.UploadPhotoDialog;
import com.android.shuguotalk.manager.Navigator;
import com.android.shuguotalk.view.RoundImageView;
import com.android.shuguotalk.view.SettingItemView;
import com.android.shuguotalk.view.SettingSwitcherView;
import com.android.shuguotalk.view.SlipButton;
import com.android.shuguotalk_lib.api.API;
import com.android.shuguotalk_lib.group.SGGroup;
import com.android.shuguotalk_lib.upload.IUploadObserver;
import com.android.shuguotalk_lib.upload.UploadFileInfo;

import java.util.Map;

public class GroupDetailActivity extends BaseActivity implements View.OnClickListener {

    private final static String TAG = "GroupDetailActivity";

    /**
     * Request code passed to the photo picker and matched again in onActivityResult.
     */
    private final static int USE_PHOTE = 1;
    private RoundImageView photo;
    private LinearLayout photoLay;
    private ImageView photoArrow;
    private SettingSwitcherView defaultSosGroup;
    private SettingItemView groupName;
    private SettingItemView groupCreator;
    private SettingItemView groupType;
    private SettingItemView groupMember;
    private SettingItemView groupSign;
    private Button bottomBtn;
    private API api;

    private TextView groupSignTv;

    private UploadPhotoDialog uploadPhotoDialog = null;
    private EditDialog editDialog = null;
    private ConfirmDialog deleteDialog = null;

    /**
     * Config fetched under the code "groupActorLevel"; keys are group levels as strings and values
     * are shown as the level summary. It may be null, which updateView checks.
     */
    private Map<String, String> groupLevelMap;

    private SGGroup group;

    /**
     * Set by any accepted edit or successful upload; onDestroy saves and broadcasts only when it
     * is true.
     */
    private boolean haveChange = false;

    /**
     * Id returned by api.uploadPhoto; -1 means no upload has started, so the observer ignores
     * every callback until then.
     */
    private long uploadPhotoId = -1;
    /**
     * Resource id of the row last clicked. The shared dialog listener reads it to decide what its
     * buttons do, so it must be set before the matching dialog is shown.
     */
    private int operation = 0;

    /**
     * Remote save path from the last successful upload, handed to saveGroupDetail together with
     * the group in onDestroy.
     */
    private String remoteSavePath = null;

    /**
     * Registered only when an upload starts and unregistered in onDestroy; callbacks for other
     * files are filtered out by comparing file ids with uploadPhotoId.
     */
    private IUploadObserver mUpLoadObserver = new IUploadObserver() {
        @Override
        public void onStartUpload(UploadFileInfo paramUploadFileInfo) {
        }

        @Override
        public void onProgress(UploadFileInfo paramUploadFileInfo, int paramInt) {
        }

        @Override
        public void onSuccess(UploadFileInfo paramUploadFileInfo) {
            MLog.d(TAG, "onSuccess:" + paramUploadFileInfo + ",uploadPhotoId=" + uploadPhotoId);
            if (uploadPhotoId != -1) {
                if (uploadPhotoId == paramUploadFileInfo.getFileId()) {
                    hideProgressDialog(R.string.str_uploading);
                    showToast(getString(R.string.str_upload_success));
                    photo.setImageUrl(GroupDetailActivity.this, paramUploadFileInfo
                            .getRemotePath(), R.mipmap.default_icon_group);
                    remoteSavePath = paramUploadFileInfo.getRemoteSavePath();
                    // Storing the remote path as the logo lets the save in onDestroy persist the
                    // new picture.
                    group.setLogo(paramUploadFileInfo.getRemotePath());
                    haveChange = true;
                }
            }

        }

        @Override
        public void onFailed(UploadFileInfo paramUploadFileInfo, int paramInt) {
            MLog.d(TAG, "onFailed:" + paramUploadFileInfo + ",uploadPhotoId=" + uploadPhotoId);
            if (uploadPhotoId != -1) {
                if (uploadPhotoId == paramUploadFileInfo.getFileId()) {

                    hideProgressDialog(R.string.str_uploading);
                    showToast(getString(R.string.str_upload_failed));
                    // Clearing the path keeps a failed upload's path from being passed to
                    // saveGroupDetail.
                    remoteSavePath = null;
                }
            }
        }

        @Override
        public void onCancelUpload(UploadFileInfo paramUploadFileInfo) {
        }
    };

    /**
     * True only when the group has a non-empty owner equal to the current user id; it gates the
     * editable rows, the bottom button label and whether the photo row reacts to clicks.
     */
    private boolean isCreator = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setViewContent(R.layout.activity_group_detail);
        setTitleStr(getString(R.string.title_group_detail));
        api = TalkEnvironment.getInstance().getApi();
        groupLevelMap = api.getConfigByCode("groupActorLevel");
        String groupId = getIntent().getStringExtra("groupId");
        // With a missing or empty id, group stays null and the check below closes the screen.
        if (!TextUtils.isEmpty(groupId)) {
            group = api.getGroupById(groupId);
        }

        // Closing here, before any view setup, lets the rest of the class assume group is
        // non-null.
        if (group == null) {
            showToast(getString(R.string.tip_group_not_exist));
            finish();
            return;
        }
        // Example: an owner of null or "" gives false without calling equals; an owner equal to
        // api.getCurrentUid() gives true; any other owner gives false.
        isCreator = (TextUtils.isEmpty(group.getOwner()) || !group
                .getOwner().equals(api.getCurrentUid())) ? false : true;

        // setupView must run first because updateView writes into the views that setupView looks
        // up.
        setupView();
        updateView();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // 群已不存在时关闭页面
        if (group != null && api.getGroupById(group.getGroupId()) == null) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (haveChange) {
            api.saveGroupDetail(group, remoteSavePath);
            Intent intent = new Intent("shuguotalk.group.detail_change");
            sendBroadcast(intent);
        }
        api.unregisterObserver(mUpLoadObserver);

    }

    private void setupView() {
        photoLay = (LinearLayout) findViewById(R.id.photo_lay);
        photo = (RoundImageView) findViewById(R.id.photo);

        photoArrow = (ImageView) findViewById(R.id.photo_arrow);

        groupName = (SettingItemView) findViewById(R.id.group_name);
        // Only the creator gets a click listener and an editable name row; others get null, so
        // taps do nothing.
        groupName.setIconTextItem(R.string.str_name, "", true, isCreator, isCreator ? this : null);

        groupType = (SettingItemView) findViewById(R.id.group_type);
        groupType.setIconTextItem(R.string.str_type, "", true, false, null);

        defaultSosGroup = (SettingSwitcherView) findViewById(R.id.is_default_sos);
        // The key "DEFAULE_SOS" identifies this switch in the callback, which ignores any other
        // key.
        defaultSosGroup.setOnChangedListener("DEFAULE_SOS", new SlipButton.OnChangedListener() {

            @Override
            public void OnChanged(String paramString, boolean paramBoolean) {
                if ("DEFAULE_SOS".equals(paramString)) {
                    //把当前群的sos设为默认
                    if (paramBoolean) {
                        // Turning the switch on makes this group the default SOS group and then
                        // disables the switch, so it cannot be turned off from here; turning it
                        // off runs no code.
                        TalkEnvironment.getInstance().setDefaultSOSGroup(group.getGroupId());
                        defaultSosGroup.setCheckEnable(false);
                    }
                }
            }

        });

        groupCreator = (SettingItemView) findViewById(R.id.group_creator);
        groupCreator.setIconTextItem(R.string.str_creator, "", true, false, null);

        groupLevel = (SettingItemView) findViewById(R.id.group_level);
        groupLevel.setIconTextItem(R.string.str_group_level, "", true, false, null);

        groupSign = (SettingItemView) findViewById(R.id.group_sign);
        groupSign.setIconTextItem(R.string.str_des, "", true, isCreator, isCreator ? this : null);

        groupSignTv = (TextView) findViewById(R.id.group_sign_tv);

        groupMember = (SettingItemView) findViewById(R.id.group_member);
        // The member row is clickable for every user, creator or not.
        groupMember.setIconTextItem(R.string.str_member, "", true, true, this);
        // Looks up the same view id as groupMember, cast to LinearLayout.
        group_member_lay = (LinearLayout) findViewById(R.id.group_member);

        bottomBtn = (Button) findViewById(R.id.bottom_btn);
        bottomBtn.setOnClickListener(this);

        //如果不是默认群，则默认不勾选
        if (!group.getGroupId().equals(TalkEnvironment.getInstance().getDefaultSOSGroup())) {
            defaultSosGroup.setChecked(false);
        } else {
            //如果是默认群，则默认开启并且不能关闭
            defaultSosGroup.setChecked(true);
            defaultSosGroup.setCheckEnable(false);
        }

    }

    /**
     * The confirm dialog is built once and reused, so its message with the group name is fixed at
     * first creation.
     */
    private void showDeleteDialog() {
        if (deleteDialog != null) {
            deleteDialog.show();
        } else {
            deleteDialog = new ConfirmDialog(this);
            deleteDialog.setActionListener(dialogDismissListeners);
            final String message = getString(R.string.tip_sure_to_delete_group,
                    group.getDisplayName());
            deleteDialog.showDeleteConfirm(message);
        }
    }

    private void updateView() {
        photo.setImageUrl(this, group.getLogo(), R.mipmap.default_icon_group);
        groupName.setSummary(group.getDisplayName());

        // Example: owner real name "A" and user name "a1" give "A ( a1 )".
        String userName = String.format("%s ( %s )", group.getOwnerrname(), group.getOwneruname());

        groupCreator.setSummary(isCreator ? getString(R.string.who_me) : userName);
        if (groupLevelMap != null) {
            // The level is turned into a string key, e.g. level 2 looks up "2"; an absent key
            // gives a null summary.
            groupLevel.setSummary(groupLevelMap.get(group.getGroupLevel() + ""));

        }
        groupMember.setSummary(group.getMemberCount() + "");

        groupSignTv.setText(!TextUtils.isEmpty(group.getSign()) ? group.getSign()
                : getString(R.string.no_set_content));

        bottomBtn.setText(isCreator ? R.string.delete_group : R.string.exit_group);
        // Non-creators never get a listener on the photo row, so tapping the photo does nothing
        // for them.
        if (isCreator) {
            photoArrow.setVisibility(View.VISIBLE);
            photoLay.setOnClickListener(this);
        }

        // "warning" picks the warning label and is the only case that shows the SOS switch;
        // "large" picks the large label; any other type, including null, keeps the normal label.
        String groupTypeValue = getString(R.string.str_group_type_normal);
        if ("warning".equals(group.getType())) {
            groupTypeValue = getString(R.string.str_group_type_warning);
            defaultSosGroup.setVisibility(View.VISIBLE);
        } else if ("large".equals(group.getType())) {
            groupTypeValue = getString(R.string.str_group_type_large);
        }
        groupType.setSummary(groupTypeValue);

    }

    private SettingItemView groupLevel;
    private LinearLayout group_member_lay;

    /**
     * One listener serves the confirm, photo and edit dialogs; it tells them apart only through
     * operation.
     */
    private BaseDialog.DialogListener dialogDismissListeners = new BaseDialog.DialogListener() {

        @Override
        public void onDialogDismiss(boolean paramBoolean) {
        }

        @Override
        public boolean onPositiveClick() {
            // Both photo buttons open the picker with the same request code; the positive button
            // passes 1 and the negative passes 2 as the third argument.
            if (operation == R.id.photo_lay) {
                Navigator.startPhotoSelectForResult(GroupDetailActivity.this, USE_PHOTE, 1,
                        1, "image");
            } else if (operation == R.id.bottom_btn) {
                // A non-creator leaves the group while the creator deletes it; either way the
                // screen closes at once, and onDestroy still saves if haveChange was set earlier.
                if (!isCreator) {
                    api.exitGroup(group.getGroupId());
                } else {
                    api.deleteGroup(group.getGroupId());
                }

                finish();
            } else if (operation == R.id.group_name) {
                // An empty name is ignored, so the group is never renamed to an empty string.
                final String name = editDialog.initViews();
                if (!TextUtils.isEmpty(name)) {
                    haveChange = true;
                    group.setDisplayName(name);
                    groupName.setSummary(name);
                }
            } else if (operation == R.id.group_sign) {
                // Unlike the name, an empty description is accepted and the placeholder text is
                // shown for it.
                haveChange = true;
                String text = editDialog.initViews();
                group.setSign(text);
                groupSignTv.setText(TextUtils.isEmpty(text) ? getString(R.string.no_set_content)
                        : text);

            }
            // Returns true for every operation, including ones not handled here.
            return true;
        }

        @Override
        public boolean onNagitiveClick() {
            if (operation == R.id.photo_lay) {
                Navigator.startPhotoSelectForResult(GroupDetailActivity.this, USE_PHOTE, 2,
                        1, "image");
            }
            return true;
        }

    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        MLog.d(TAG, "requestCode " + requestCode + ", resultCode " + resultCode + ", RESULT_OK" + RESULT_OK);
        // Cancelled or failed picks are ignored, leaving the current logo in place.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case USE_PHOTE:
                    Bitmap bitmap = (Bitmap) data.getParcelableExtra("file_bitmap");
                    if (bitmap != null) {
                        showProgressDialog(R.string.str_uploading);
                        // Registering before uploadPhoto is called lets the observer receive
                        // callbacks for this upload.
                        api.registerObserver(mUpLoadObserver);
                        uploadPhotoId = api.uploadPhoto(bitmap, 1);
                        MLog.i(TAG, "uploadPhotoId=" + uploadPhotoId);
                        bitmap.recycle();
                    }
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.group_member) {
            // Large groups open the paged member screen; every other type opens the full member
            // list.
            if (!"large".equals(group.getType())) {
                MLog.i(TAG, "onClick: ====");
                Navigator.startGroupMemberList(GroupDetailActivity.this, group.getGroupId());
            } else {
                Navigator.startGroupMemberByPage(GroupDetailActivity.this, group.getGroupId());
            }
        } else if (view.getId() == R.id.bottom_btn) {
            operation = R.id.bottom_btn;
            showDeleteDialog();
        } else if (view.getId() == R.id.photo_lay) {
            operation = R.id.photo_lay;
            if (uploadPhotoDialog != null) {
                uploadPhotoDialog.show();
            } else {
                uploadPhotoDialog = new UploadPhotoDialog(this);
                uploadPhotoDialog.setActionListener(dialogDismissListeners);
                uploadPhotoDialog.showPhotoOptions(getString(R.string.str_change_photo));
            }
        } else if (view.getId() == R.id.group_name) {
            operation = R.id.group_name;
            // A new EditDialog is made on each click, and onPositiveClick reads its text through
            // this field for the current row.
            editDialog = new EditDialog(this);
            editDialog.setActionListener(dialogDismissListeners);
            editDialog.showEdit(group.getDisplayName());
        } else if (view.getId() == R.id.group_level) {
            // 群等级点击不做处理
        } else if (view.getId() == R.id.group_sign) {
            operation = R.id.group_sign;
            editDialog = new EditDialog(this);
            editDialog.setActionListener(dialogDismissListeners);
            // The sign input is limited by addInputWatcher with 50 and 3.
            editDialog.addInputWatcher(50, 3);
            editDialog.showEdit(group.getSign());
        }
    }

}
