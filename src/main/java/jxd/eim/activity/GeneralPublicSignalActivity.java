/*
 * Shows a micro-app's name and introduction. The id comes from the "pubId" extra, is sent as the
 * only parameter of a detail request, and the returned PubPlatBean fills two text views.
 */
package jxd.eim.activity;

import android.os.Bundle;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jxd.eim.R;
import jxd.eim.base.BaseActivity;
import jxd.eim.bean.PubPlatBean;
import jxd.eim.dto.Request;
import jxd.eim.https.BusinessIDConstant;
import jxd.eim.utils.GsonUtil;

/**
 * A micro-app's details (J_PUB_0007), opened from a web app's menu with the extras pubId and isAdd.
 */
public class GeneralPublicSignalActivity extends BaseActivity {
	private String pubId;
	private TextView nameText;
	private TextView introText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout is set before super.onCreate.
		setContentView(R.layout.eim_activity_ps_detail);
		super.onCreate(savedInstanceState);
		setTitle("应用详情");
		Request request = new Request();
		request.setBusinessID(BusinessIDConstant.DETAILE_PS);
		List<String> params = new ArrayList<String>();
		// The server reads the id as the first and only positional parameter.
		params.add(pubId);
		request.setParams(params);
		// The Gson-encoded request is passed to api.getPSDetail, and showDetail receives the
		// parsed result.
		http(api.getPSDetail(GsonUtil.getInstance().toJson(request)), null, null, "", this::showDetail);
	}

	void showDetail(PubPlatBean bean) {
		// Uses the views that findView looked up.
		nameText.setText(bean.getName());
		introText.setText(bean.getIntroduce());
	}

	@Override
	protected void getExras() {
		// Only pubId is read from the intent.
		pubId = getIntent().getStringExtra("pubId");
	}

	@Override
	protected void findView() {
		nameText = (TextView) findViewById(R.id.ps_detail_name);
		introText = (TextView) findViewById(R.id.ps_detail_intro);
	}

	@Override
	protected void setListener() {
	}

	@Override
	protected boolean onKeyBack() {
		return false;
	}

	@Override
	protected boolean onKeyMenu() {
		return false;
	}
}
