package jxd.eim.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.garrafen.mobile.core.bo.MobileUser;

import org.json.JSONObject;

import jxd.eim.R;
import jxd.eim.activity.MainActivity;
import jxd.eim.activity.PhotoActivity;
import jxd.eim.base.BaseApplication;
import jxd.eim.base.BaseFragment;
import jxd.eim.https.HttpUtils;
import jxd.eim.utils.BaseConfig;
import jxd.eim.utils.PublicTools;
import jxd.eim.utils.SharedPreferencesHelper;
import jxd.eim.utils.ToastUtil;
import jxd.eim.view.AvatarImageView;

/**
 * The "me" tab: the user's name and department, and the avatar (its thumbnail from the server,
 * else a lettered one from the name), which a tap changes through MainActivity and a long press
 * shows full size (PhotoActivity).
 */
public class MineFragment extends BaseFragment {
	private AvatarImageView avatar;
	private TextView nameText;
	private TextView deptText;

	public MineFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.fragment_mine);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void findView() {
		avatar = (AvatarImageView) findViewById(R.id.mine_avatar);
		nameText = (TextView) findViewById(R.id.mine_name);
		deptText = (TextView) findViewById(R.id.mine_dept);
		showUser();
	}

	@Override
	protected void setListener() {
		avatar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((MainActivity) getActivity()).toChooseIcon();
			}
		});
		avatar.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				MobileUser user = BaseApplication.getInstance().getUser_2();
				startActivity(new Intent(getActivity(), PhotoActivity.class).putExtra("USERID", user.getUid()).putExtra("name", user.getName()));
				return true;
			}
		});
	}

	private void showUser() {
		MobileUser user = BaseApplication.getInstance().getUser_2();
		nameText.setText(user.getName());
		deptText.setText(user.getDeptName());
		avatar.loadImage(user.getUid(), true, false, null, R.mipmap.peopicon, user.getName(), false);
	}

	/**
	 * Renews the stored access token with the saved user code and password; a failure leaves the
	 * old token, and the next call reports it.
	 */
	public void checkToken() {
		SharedPreferencesHelper preferences = PublicTools.getDefaultSharedPreferences(BaseApplication.getInstance());
		String userCode = preferences.getStringValue("usercode");
		String password = preferences.getStringValue("password");
		if (TextUtils.isEmpty(userCode) || TextUtils.isEmpty(password)) {
			return;
		}
		HttpUtils.HttpUtils.httpFile(tokenApi.getToken("mobile", "mobile", "password", "read write", userCode, password, "1"), body -> {
			String token = new JSONObject(body.string()).optString("access_token");
			if (!TextUtils.isEmpty(token)) {
				preferences.putStringValue("token", token);
			}
		}, throwable -> {
		}, () -> {
		});
	}

	/**
	 * A result of a screen this tab opened: the user's data may have changed.
	 */
	public void changBack(int requestCode, int resultCode, Intent data) {
		if (nameText != null) {
			showUser();
		}
	}

	/**
	 * The avatar upload's answer. A new value under the uid in the HEAD preferences makes the
	 * image caches load the new avatar, which shows at once.
	 */
	public void chooseImg(Boolean success) {
		if (Boolean.TRUE.equals(success)) {
			PublicTools.getSharedPreferences(getActivity(), BaseConfig.HANDERSPNAME).putStringValue(BaseApplication.getInstance().getUser_2().getUid(), PublicTools.GenerateGUID());
			showUser();
			ToastUtil.showShortToast(getActivity(), "头像上传成功");
		} else {
			ToastUtil.showShortToast(getActivity(), "头像上传失败");
		}
	}
}
