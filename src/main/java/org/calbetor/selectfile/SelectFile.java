/*
 * A Cordova plugin that, on the "selectFile" action, opens FileSelectionListActivity with the
 * path, maxCount and fileType taken from the first argument object. execute stores the callback
 * context and registers this plugin for activity results, so onActivityResult can answer that same
 * callback later. On an OK result for request code 1, three parallel string lists are combined
 * into a JSON array of objects; any non-OK result reports "cancelled".
 */
package org.calbetor.selectfile;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectFile extends CordovaPlugin {

	private CallbackContext callback;
	private JSONArray args;
	private final String SELECT_FILE = "selectFile";

	private ArrayList<String> paths = new ArrayList<String>();
	private ArrayList<String> names = new ArrayList<String>();
	private ArrayList<String> sizes = new ArrayList<String>();

	public SelectFile() {

	}

	@Override
	public boolean execute(String action, JSONArray args,
			CallbackContext callbackContext) throws JSONException {
		this.args = args;
		this.callback = callbackContext;

		if (SELECT_FILE.equals(action)) {
			cordova.setActivityResultCallback(this); // 设置activityResult回调
			JSONObject jsonObject = args.getJSONObject(0);
			String path = jsonObject.optString("path");
			// optInt yields 0 when maxCount is absent.
			int maxCount = jsonObject.optInt("maxCount");
			String fileType = jsonObject.optString("fileType");
			Intent intent = new Intent(cordova.getActivity(),
					FileSelectionListActivity.class);
			intent.putExtra("path", path);
			intent.putExtra("maxCount", maxCount);
			intent.putExtra("fileType", fileType);
			// Request code 1 is the value onActivityResult checks before reading the returned
			// lists.
			cordova.startActivityForResult(this, intent, 1);
		}
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// On cancel or any non-OK result the stored callback is answered with an error, so the
		// JavaScript side is not left waiting.
		if (resultCode != Activity.RESULT_OK) {
			if (callback != null) {
				callback.error("cancelled");
			}
			return;
		}

		if (requestCode == 1) {
			names = intent.getStringArrayListExtra("fileName");
			paths = intent.getStringArrayListExtra("filePath");
			sizes = intent.getStringArrayListExtra("fileSize");
			JSONArray array = new JSONArray();
			JSONObject object;
			int i = 0;
			try {
				// The three lists are read at the same index, so paths and sizes need at least as
				// many entries as names; two names give two objects.
				while (i < names.size()) {
					object = new JSONObject();
					object.put("fileName", names.get(i));
					object.put("filePath", paths.get(i));
					object.put("fileSize", sizes.get(i));
					array.put(object);
					i++;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Sent even if a put threw, carrying the objects built so far.
			callback.success(array);
		}
	}

}
