/*
 * Shows and edits the location-reporting settings: whether reporting is on, how often it reports,
 * the last reported position, and the state of the device's GPS. The on/off flag, the interval
 * (stored in milliseconds) and the last point all come from the shared TalkEnvironment store. The
 * state and interval pickers share one SelectDialog2 flow, and the field mSelDialog tells that
 * flow which setting is being edited. After each change the activity broadcasts a config-change
 * intent. Its own receiver catches that broadcast, along with new-location broadcasts, and redraws
 * the screen from the store.
 */
package com.android.shuguotalk.activity;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.android.logger.MLog;
import com.android.shuguotalk.R;
import com.android.shuguotalk.TalkEnvironment;
import com.android.shuguotalk.AppUtil;
import com.android.shuguotalk.config.AppConfig;
import com.android.shuguotalk.dialog.BaseDialog;
import com.android.shuguotalk.dialog.EditDialog;
import com.android.shuguotalk.dialog.SelectDialog2;
import com.android.shuguotalk.view.SettingItemView;
import com.android.shuguotalk_lib.api.API;
import com.android.shuguotalk_lib.utils.TimeUtils;

public class LocationSettingActivity extends BaseActivity implements View.OnClickListener {
	private final String TAG = "LocationSettingActivity";
	private SettingItemView gpsStateItem, gpsFreqItem, sysGPSLay;
	private SettingItemView location_latitude, location_longitude, location_date,
			location_address;
	private SettingItemView gpsAddressItem, gpsPortItem;
	private LinearLayout gpsServerLay;
	private Context mContext;

	/**
	 * Which picker is open: 0 for the report state, 1 for the frequency, -1 for none. It is set in
	 * onClick before showSelectDialog and reset to -1 on every dismiss.
	 */
	private int mSelDialog = -1;
	private TalkEnvironment talkEnvironment = TalkEnvironment.getInstance();
	private ImageView gpsOpenFlg;
	private String Str_empty;
	private API api;
	
	/**
	 * The argument is in milliseconds. The resource array holds plain seconds, so each entry is
	 * scaled by 1000 before comparing. For example, an entry "180" matches the stored default
	 * 180000. If nothing matches, index 3 is returned.
	 */
	private int getIdBySeconds(long seconds){
		String[] freArray = getResources().getStringArray(R.array.location_frequence_value);
		int itemId = 3;
		for(int i=0; i<freArray.length; i++){
			long sec = Integer.parseInt(freArray[i])*1000;
			if(seconds == sec){
				itemId = i;
				break;
			}
		}
		MLog.d(TAG, "getIdBySeconds, itemId="+itemId);
		return itemId;
	}
	
	/**
	 * Gives the index to pre-select in the open picker, based on mSelDialog. For the state picker,
	 * open maps to 0 and closed to 1. For the frequency picker, the stored milliseconds are mapped
	 * to a list index. With mSelDialog at -1 the result is 0.
	 */
	private long getIdBySeconds(){
		long selectedId = 0;
		switch(mSelDialog){
		case 0:
			boolean isOPen = talkEnvironment.getBoolean(
					"KEY_LOCATION_REPORT_ENABLE.AppConfig", true);
			MLog.i(TAG, "getIdBySeconds: isOPen == " + isOPen);
			selectedId = isOPen ? 0 : 1;
			break;
		case 1:
			long curSeconds = talkEnvironment.getLong("KEY_LOCATION_REPORT_FREQUENCY.AppConfig", 180*1000);
			selectedId = getIdBySeconds(curSeconds);
			break;
		default:
			break;
		}
		return selectedId;
	}
	
	/**
	 * Inverse of the index lookup: index i turns into entry i times 1000 ms. The id must be a
	 * valid index into the value array.
	 */
	private long getSecondsById(int id){
		String[] freArray = getResources().getStringArray(R.array.location_frequence_value);
		long sec = Integer.parseInt(freArray[id])*1000;
		MLog.d(TAG, "getSecondsById, sec="+sec);
		return sec;
	}
	
	/**
	 * Turns a millisecond interval into its display label from the parallel label array. If the
	 * resolved index is past the end of the labels, the last label is returned instead.
	 */
	private String getStringBySeconds(long seconds){
		String[] freArray = getResources().getStringArray(R.array.location_frequence);
		if(freArray == null || freArray.length <= 0){
			return "";
		}
		int itemId = getIdBySeconds(seconds);
		if(itemId >= freArray.length){
			return itemId < freArray.length ? "" : freArray[freArray.length - 1];
		}
		return freArray[itemId];
	}

	/**
	 * Accepts an optional sign and digits with an optional fractional part, so "80" and "80.5"
	 * both pass. The port editor therefore also runs Integer.parseInt to reject fractions.
	 */
	public static boolean isNum(String str) {
		String regex = "^[-+]?(([0-9]+)([.]([0-9]+))?|([.]([0-9]+))?)$";
		return str.matches(regex);
	}

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// New-location broadcasts redraw only the last-point rows. Config changes redraw the
			// state, frequency and GPS icon, posted to the UI thread. This activity sends the
			// config-change broadcast itself after each picker change.
			if ("shuguotalk.new_location_upload".equals(action)) {
				updateLastLocation();
				return;
			}
			if ("shuguotalk.location_config_change".equals(action)) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						updateData();
					}
				});
			}
		}
	};

	private void setupView() {
		gpsStateItem = (SettingItemView) findViewById(R.id.talk_gps_state_item);
		gpsFreqItem = (SettingItemView) findViewById(R.id.talk_gps_frequence_item);
		sysGPSLay = (SettingItemView) findViewById(R.id.sys_gps_lay);

		location_latitude = (SettingItemView) findViewById(R.id.location_latitude);
		location_longitude = (SettingItemView) findViewById(R.id.location_longitude);
		location_date = (SettingItemView) findViewById(R.id.location_date);
		location_address = (SettingItemView) findViewById(R.id.location_address);

		gpsServerLay = (LinearLayout) findViewById(R.id.sys_gps_server_lay);
		gpsAddressItem = (SettingItemView) findViewById(R.id.sys_gps_server_address);
		gpsPortItem = (SettingItemView) findViewById(R.id.sys_gps_server_port);
		// A setting row is clickable only when its AppConfig flag allows it. Passing a null
		// listener leaves the row inert.
		boolean isOPen = AppConfig.locationStateEnable;
		boolean isOPen1 = AppConfig.locationFrequencyEnable;
		// The icon view is built in code and handed to the GPS row, and updateData later swaps its
		// image to show whether GPS is on or off.
		gpsOpenFlg = new ImageView(this);
		gpsStateItem.setIconTextItem(R.string.str_location_state, "", false, isOPen,
				isOPen ? LocationSettingActivity.this : null);
		gpsFreqItem.setIconTextItem(R.string.str_location_frequence, "", false, isOPen1,
				isOPen1 ? LocationSettingActivity.this : null);
		sysGPSLay.setIconItem(0, R.string.str_gps_state, gpsOpenFlg, true, isOPen,
				isOPen ? LocationSettingActivity.this : null);

		// The four last-location rows are display-only and get no click listener.
		location_latitude.setIconTextItem(R.string.str_latitude, "", false, false, null);
		location_longitude.setIconTextItem(R.string.str_longitude, "", false, false, null);
		location_date.setIconTextItem(R.string.str_date, "", false, false, null);
		location_address.setIconTextItem(R.string.str_address, "", true, false, null);

		gpsAddressItem.setIconTextItem(R.string.str_gps_report_ip, "", false, true,
				LocationSettingActivity.this);
		gpsPortItem.setIconTextItem(R.string.str_gps_report_port, "", true, true,
				LocationSettingActivity.this);
		// The server address and port rows are hidden, though their editors are still wired up.
		gpsServerLay.setVisibility(View.GONE);
		// This uses Str_empty, so onCreate must load that string before calling setupView.
		updateLastLocation();
	}

	private void showSelectDialog(String title, String[] items) {
		MLog.i(TAG, "showSelectDialog: title == " + title + " , items == " + items.toString());
		final SelectDialog2 dialog = new SelectDialog2(LocationSettingActivity.this);
		// The current selection is captured before the dialog opens. On dismiss, the store is
		// written only when the user picked a different item.
		final long selectedId = getIdBySeconds();
		MLog.i(TAG, "selectedId=" + selectedId);
		dialog.setActionListener(new BaseDialog.DialogListener() {

			@Override
			public void onDialogDismiss(boolean isCanceled) {
				// initViews returns the chosen index boxed as an Object. It is cast to int to
				// compare with the captured selection.
				int item = (Integer) dialog.initViews();
				if (item != selectedId) {
					MLog.i(TAG, "onDialogDismiss item = " + item
							+ ", mSelDialog = ," + mSelDialog);
					switch (mSelDialog) {
					case 1:
						long sec = getSecondsById(item);
						talkEnvironment.putLong(
								"KEY_LOCATION_REPORT_FREQUENCY.AppConfig", sec);
						gpsFreqItem.setSummary(getStringBySeconds(sec));
						sendBroadcast(new Intent(
								"shuguotalk.location_config_change"));
						break;
					case 0:
						// Index 0 in the state list means open, matching the mapping in
						// getIdBySeconds().
						boolean isOpen = item == 0;
						talkEnvironment.putBoolean(
								"KEY_LOCATION_REPORT_ENABLE.AppConfig", isOpen);
						gpsStateItem
								.setSummary(getString(!isOpen ? R.string.str_location_state_close
										: R.string.str_location_state_open));
						sendBroadcast(new Intent(
								"shuguotalk.location_config_change"));
						break;
					}
					
				}
				// Resetting to -1 on every dismiss, whether cancelled or not, keeps a later picker
				// from acting on a stale setting.
				mSelDialog = -1;
			}

			@Override
			public boolean onNagitiveClick() {
				return true;
			}

			@Override
			public boolean onPositiveClick() {
				return true;
			}
		});
		dialog.showArrayOptions(title, items, (int) selectedId);
	}

	/**
	 * Defaults match the pickers: reporting on and 180000 ms. The server address and port rows are
	 * reset to the empty text on each refresh. The GPS icon reflects api.isGPSOpen(), so api must
	 * already be assigned.
	 */
	private void updateData() {
		boolean isOPen = talkEnvironment.getBoolean(
				"KEY_LOCATION_REPORT_ENABLE.AppConfig", true);
		long seconds = talkEnvironment.getLong(
				"KEY_LOCATION_REPORT_FREQUENCY.AppConfig", 180 * 1000);
		MLog.d(TAG, "receiver, isOpen=" + isOPen + ", freq=" + seconds);
		gpsStateItem
				.setSummary(getString(!isOPen ? R.string.str_location_state_close
						: R.string.str_location_state_open));
		gpsFreqItem.setSummary(getStringBySeconds(seconds));
		gpsAddressItem.setSummary(Str_empty);
		gpsPortItem.setSummary(Str_empty);
		if(!api.isGPSOpen()){
			gpsOpenFlg.setImageResource(R.mipmap.gps_state_disable);
		}else{
			gpsOpenFlg.setImageResource(R.mipmap.gps_state_enable);
		}
	}
	
	/**
	 * The last point is stored as ';'-separated fields, with latitude first and longitude second.
	 * When nothing is stored, every row shows the empty-value text. The time is read in
	 * milliseconds and formatted for the date row.
	 */
	private void updateLastLocation() {
		String triplet = talkEnvironment.getString("KEY_LAST_LOCATION_REPORT_POINT.AppConfig",
				"");
		MLog.i(TAG, "updateLastLocation:"+triplet);
		if (TextUtils.isEmpty(triplet)) {
			location_latitude.setSummary(Str_empty);
			location_longitude.setSummary(Str_empty);
			location_date.setSummary(Str_empty);
			location_address.setSummary(Str_empty);
		} else {
			long t = talkEnvironment.getLong(
					"KEY_LAST_LOCATION_REPORT_TIME.AppConfig", 0);
			String address = talkEnvironment.getString(
					"KEY_LAST_LOCATION_REPORT_ADDRESS.AppConfig", Str_empty);
			talkEnvironment.getString(
					"KEY_LAST_LOCATION_REPORT_TYPE.AppConfig", Str_empty);
			String[] array = triplet.split(";");
			location_latitude.setSummary(array[0]);
			location_longitude.setSummary(array[1]);
			location_date.setSummary(TimeUtils.formatDate(t));
			location_address.setSummary(address);
		}

	}

	public boolean ipCheck(String text) {
		if (text != null && !text.isEmpty()) {
			// 定义正则表达式
			String regex = "^(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|[1-9])\\.(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|\\d)\\."
					+ "(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|\\d)\\.(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|\\d)$";
			// 判断ip地址是否与正则表达式匹配
			if (text.matches(regex)) {
				// 返回判断信息
				return true;
			} else {
				// 返回判断信息
				return false;
			}
		}
		return false;
	}

	@Override
	public void onClick(View v) {
		if (v == sysGPSLay) {
			// Opens the system location settings in a new task. If that screen is missing, it
			// falls back to the general Settings screen, and ignores any failure there.
			if(!AppUtil.isWorkMode(LocationSettingActivity.this)) {
				Intent intent = new Intent();
				intent.setAction("android.settings.LOCATION_SOURCE_SETTINGS");
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					intent.setAction(Settings.ACTION_SETTINGS);
					try {
						startActivity(intent);
					} catch (Exception e1) {}
				}
			} else {
				showToast(getString(R.string.work_mode_disable));
			}
			return;
		}
		// In work mode the state, frequency and GPS rows show a toast instead of opening their
		// editors.
		if (v == gpsStateItem) {
			if(!AppUtil.isWorkMode(LocationSettingActivity.this)) {
				MLog.i(TAG, "onClick: set the state of location state here");
				mSelDialog = 0;
				showSelectDialog(getString(R.string.str_location_state),
						getResources().getStringArray(R.array.location_state));
			} else {
				showToast(getString(R.string.work_mode_disable));
			}
			return;
		}
		if (v == gpsFreqItem) {
			if(!AppUtil.isWorkMode(LocationSettingActivity.this)) {
				mSelDialog = 1;
				showSelectDialog(getString(R.string.str_location_frequence),
						getResources().getStringArray(R.array.location_frequence));
			} else {
				showToast(getString(R.string.work_mode_disable));
			}
			return;
		}
		if (v == gpsAddressItem) {
			final EditDialog editDialog = new EditDialog(LocationSettingActivity.this);
			editDialog.addInputWatcher(15, 1);
			editDialog.setActionListener(new BaseDialog.DialogListener() {

				@Override
				public void onDialogDismiss(boolean isCanceled) {
				}

				@Override
				public boolean onPositiveClick() {
					// A valid address only updates the row's summary and is not written to the
					// store.
					String addr = editDialog.initViews();
					if (TextUtils.isEmpty(addr) || !ipCheck(addr)) {
						showToast(getString(R.string.str_message_gps_server_null_or_error));
					} else {
						gpsAddressItem.setSummary(addr);
					}
					return true;
				}

				@Override
				public boolean onNagitiveClick() {
					return true;
				}
			});
			editDialog.showEditWithTitle(gpsAddressItem.getSummary(),
					getString(R.string.str_gps_report_ip));
			return;
		}
		if (v == gpsPortItem) {
			final EditDialog editDialog = new EditDialog(LocationSettingActivity.this);
			editDialog.setActionListener(new BaseDialog.DialogListener() {

				@Override
				public void onDialogDismiss(boolean isCanceled) {

				}

				@Override
				public boolean onPositiveClick() {
					String addr = editDialog.initViews();
					if (TextUtils.isEmpty(addr) || !isNum(addr)) {
						showToast(getString(R.string.str_message_gps_server_null_or_error));
					} else {
						try {
							// This parse catches what isNum lets through: "80.5" or a value above
							// Integer.MAX_VALUE throws here and shows the error toast.
							Integer.parseInt(addr);
							gpsPortItem.setSummary(addr);
						} catch (Exception e) {
							showToast(getString(R.string.str_message_gps_server_null_or_error));
						}

					}
					return true;
				}

				@Override
				public boolean onNagitiveClick() {
					return true;
				}
			});
			editDialog.showEditWithTitle(gpsPortItem.getSummary(),
					getString(R.string.str_gps_report_port));
			return;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Str_empty is loaded before setupView because setupView's last step reads it. api is
		// assigned after setupView but before onResume's first updateData.
		mContext = LocationSettingActivity.this;
		super.onCreate(savedInstanceState);
		setViewContent(R.layout.activity_location_report);
		setTitleStr(getString(R.string.str_location_report));
		Str_empty = getString(R.string.str_empty);
		setupView();
		this.api = talkEnvironment.getApi();
		IntentFilter filter = new IntentFilter();
		filter.addAction("shuguotalk.new_location_upload");
		filter.addAction("shuguotalk.location_config_change");
		// The receiver is registered for the whole life of the activity and removed in onDestroy.
		registerReceiver(mReceiver, filter);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mReceiver);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Refreshing on every resume shows the GPS state the user may have changed in system
		// settings.
		updateData();
	}
}
