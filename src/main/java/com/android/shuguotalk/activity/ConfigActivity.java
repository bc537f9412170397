/*
 * Edits the locally stored data-server host and port, prefilled from TalkEnvironment. On save,
 * valid input is stored, the local-configuration flag is set, and the API is pointed at the new
 * host and port together with the stored local secure port and protocol. The screen then closes.
 */
package com.android.shuguotalk.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.android.shuguotalk.R;
import com.android.shuguotalk.TalkEnvironment;

/**
 * Local server settings for the login screen: the data server's address and port. Saving them
 * switches the app to the local configuration and applies them to the API.
 */
public class ConfigActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setViewContent(R.layout.activity_config);
        final TalkEnvironment env = TalkEnvironment.getInstance();
        final EditText ip = (EditText) findViewById(R.id.sys_gps_server_address);
        final EditText port = (EditText) findViewById(R.id.sys_gps_server_port);
        ip.setText(env.getDataServerIpLocal());
        port.setText(String.valueOf(env.getDataServerPortLocal()));
        ((Button) findViewById(R.id.btn_save)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String host = ip.getText().toString().trim();
                String p = port.getText().toString().trim();
                // TextUtils.isDigitsOnly returns true for an empty string, so the separate empty
                // check is needed. Invalid input leaves the screen open with nothing saved.
                if (TextUtils.isEmpty(host) || !TextUtils.isDigitsOnly(p) || TextUtils.isEmpty(p)) {
                    return;
                }
                env.setDataServerIpLocal(host);
                env.setDataServerPortLocal(Integer.parseInt(p));
                env.setConfigFromLocal(true);
                // The secure port and protocol come from stored settings that this screen does not
                // edit.
                env.getApi().setServerAddress(host, Integer.parseInt(p), env.getDataServerSafePortLocal(),
                        env.getDataServerProLocal());
                finish();
            }
        });
    }
}
