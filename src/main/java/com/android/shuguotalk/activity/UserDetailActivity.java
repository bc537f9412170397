package com.android.shuguotalk.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.android.shuguotalk.R;
import com.android.shuguotalk.TalkEnvironment;
import com.android.shuguotalk.manager.Navigator;
import com.android.shuguotalk.view.RoundImageView;
import com.android.shuguotalk_lib.user.SGUser;

import java.util.ArrayList;

/**
 * A user's name, photo and department (extra "userId"), with buttons to call or message them.
 */
public class UserDetailActivity extends BaseActivity implements View.OnClickListener {
    private String userId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setViewContent(R.layout.activity_user_detail);
        userId = getIntent().getStringExtra("userId");
        SGUser user = TalkEnvironment.getInstance().getApi().getUserById(userId);
        RoundImageView photo = (RoundImageView) findViewById(R.id.photo);
        TextView name = (TextView) findViewById(R.id.group_name);
        TextView department = (TextView) findViewById(R.id.summary);
        if (user != null) {
            setTitleStr(user.getRname());
            name.setText(user.getRname());
            department.setText(user.getDepartmentName());
            photo.setImageUrl(this, user.getPhoto(), R.mipmap.default_icon_user);
        } else {
            name.setText(userId);
            photo.setImageUrl(this, null, R.mipmap.default_icon_user);
        }
        ((Button) findViewById(R.id.button_call)).setOnClickListener(this);
        ((Button) findViewById(R.id.button_message)).setOnClickListener(this);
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
