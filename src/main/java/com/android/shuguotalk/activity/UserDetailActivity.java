package com.android.shuguotalk.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.android.shuguotalk.R;
import com.android.shuguotalk.TalkEnvironment;
import com.android.shuguotalk.manager.Navigator;
import com.android.shuguotalk.view.RoundImageView;
import com.android.shuguotalk_lib.api.API;
import com.android.shuguotalk_lib.user.IUserObserver;
import com.android.shuguotalk_lib.user.SGUser;

import java.util.ArrayList;

/**
 * A user's name, photo and department (extra "userId"), with buttons to call or message them; a
 * user who is no friend (the current user, a search hit) is fetched from the server.
 */
public class UserDetailActivity extends BaseActivity implements View.OnClickListener {
    private String userId;
    private API api;

    private final IUserObserver userObserver = new IUserObserver() {
        @Override
        public void onUserGet(int actionState, final SGUser user, String msgTip) {
            if (actionState == 0 && user != null && user.getuId().equals(userId)) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showUser(user);
                    }
                });
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setViewContent(R.layout.activity_user_detail);
        api = TalkEnvironment.getInstance().getApi();
        userId = getIntent().getStringExtra("userId");
        ((TextView) findViewById(R.id.group_name)).setText(userId);
        SGUser user = api.getUserById(userId);
        if (user != null) {
            showUser(user);
        } else {
            api.registerObserver(userObserver);
            api.getUserFromServer(userId);
        }
        boolean self = userId != null && userId.equals(api.getCurrentUid());
        Button call = (Button) findViewById(R.id.button_call);
        Button message = (Button) findViewById(R.id.button_message);
        call.setVisibility(self ? View.GONE : View.VISIBLE);
        message.setVisibility(self ? View.GONE : View.VISIBLE);
        call.setOnClickListener(this);
        message.setOnClickListener(this);
    }

    private void showUser(SGUser user) {
        setTitleStr(user.getRname());
        ((TextView) findViewById(R.id.group_name)).setText(user.getRname());
        ((TextView) findViewById(R.id.summary)).setText(user.getDepartmentName());
        ((RoundImageView) findViewById(R.id.photo)).setImageUrl(this, user.getPhoto(), R.mipmap.default_icon_user);
    }

    @Override
    protected void onDestroy() {
        api.unregisterObserver(userObserver);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.button_call) {
            ArrayList<String> ids = new ArrayList<String>();
            ids.add(userId);
            Navigator.startTalkActivity(this, 2, ids);
        } else if (v.getId() == R.id.button_message) {
            Navigator.startChatWithUser(this, userId);
        }
    }
}
