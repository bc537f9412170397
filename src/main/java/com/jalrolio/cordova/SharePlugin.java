/*
 * Bridges Cordova JavaScript calls to the LivemsImp video service. execute matches the action
 * string, reads fields from the first element of the argument array, and forwards them to the
 * LivemsImp instance obtained from the application context. Most task-related actions first pass
 * the arguments through convertStandardJSONString, so an object sent as a quoted JSON string
 * becomes a plain object; login and both getOfflineVideo actions parse the arguments as given.
 * Login and module state live in ToolsCMCC.isLogin and ToolsCMCC.mLiveModuleState, and the
 * StateObserver registered in login also stores video events in static fields that
 * getVideoEventState reports. The history, liveList and getLocation actions answer later from
 * service callbacks, after execute has already returned true.
 */
package com.jalrolio.cordova;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.widget.TextView;
import android.widget.Toast;

import api.LivemsImp;
import api.LocationInfo;
import api.LocationObserver;
import api.OfflineVideoInfo;
import api.ServiceEvent;
import api.StateObserver;
import api.TaskInfo;
import api.UserInfo;
import api.VideoEvent;
import api.VideoInfo;
import api.VideoListResponse;

import com.android.logger.MLog;
import com.garrafen.mobile.core.bo.MobileUser;

import java.util.List;

import jxd.eim.base.BaseApplication;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance serves every action routed to this plugin name; the static video fields below are
 * shared by all instances.
 */
public class SharePlugin extends CordovaPlugin {
	private static final String TAG = "CMCCPlugin";
	private int MY_PERMISSIONS_REQUEST  = 0;
	private JSONArray arrayGPS = new JSONArray();// 经纬度JSON
	private JSONObject objGPS = new JSONObject(); // 经纬度JSON
	/**
	 * Holds the last video state as text, written by onVideoState in the observer set in login; it
	 * stays "-1" until the first event arrives.
	 */
	private static String _VideoState = "-1";// 视频状态
	/**
	 * Task number from the last video event; before any event getVideoEventState reports it as the
	 * text "null", because "" + null yields "null".
	 */
	private static String _VideoTaskNo = null; // 视频任务编号
	private TextView mContent = null; // TextView显示内容
	private List<VideoInfo> historyList;// 历史视频列表
	/**
	 * Set from the attach result in login and not read by execute, whose login checks use the
	 * static ToolsCMCC.isLogin instead.
	 */
	private boolean isLogin = false;// 是否登录标识
	/**
	 * Requested together in login with request code 0; the user's answer arrives later through the
	 * activity, so the attach call that precedes the request runs without waiting for it.
	 */
	private String[] PERMISSIONS = { Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.READ_PHONE_STATE,
			Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA,
			Manifest.permission.WRITE_SETTINGS,
			Manifest.permission.WRITE_EXTERNAL_STORAGE };


	private Handler mHandle = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
		}
	};

	/**
	 * Flattens an argument array whose element is a JSON object sent as a string. Example: the
	 * text ["{\"mTaskNo\":\"t1\"}"] loses the quote before { and the quote after }, giving
	 * [{\"mTaskNo\":\"t1\"}], and then loses every backslash, giving [{"mTaskNo":"t1"}], which
	 * parses as an array holding one object.
	 */
	private String convertStandardJSONString(String data_json) {
		// The pattern matches the four literal characters backslash, r, backslash, n, not real
		// line breaks. It must run before the backslash removal at the end, which would otherwise
		// leave the letters rn in the text.
		data_json = data_json.replaceAll("\\\\r\\\\n", "");
		data_json = data_json.replace("\"{", "{");
		// Handles a stringified object followed by another element, so a closing brace and its
		// quote before a comma lose the quote.
		data_json = data_json.replace("}\",", "},");
		data_json = data_json.replace("}\"", "}");
		// Removes every backslash in the text, including any inside field values.
		data_json = data_json.replace("\\", "");
		return data_json;
	}

	/**
	 * Parses a fixed sample array straight into JSONArray and copies its first element's fields
	 * into a TaskInfo; any parse or lookup failure is caught and printed.
	 */
	public static void main(String[] args) {


		try {

			String json ="[\"{\"mTaskNo\":\"test1\",\"mProduceOrgCode\":\"test2\",\"mProduceOrgName\":\"test3\",\"mProdCode\":\"test4\",\"mProdName\":\"test5\",\"mCheckPlanNo\":\"test6\",\"mCheckPlanName\":\"test7\",\"mPlanOrgCode\":\"test8\",\"mState\":\"1\"}\"" +
					"]";
			JSONArray jsonArray = new JSONArray(json);


			String mTaskNo="";
			// org.json getString throws JSONException when the key is absent, so a missing key
			// ends the try here instead of producing an empty string.
			if (jsonArray.getJSONObject(0).getString("mTaskNo") == null) {
				mTaskNo = "";
			} else {
				mTaskNo = jsonArray.getJSONObject(0).getString("mTaskNo");
			}
			String mCheckPlanName="";
			if (jsonArray.getJSONObject(0).getString("mCheckPlanName") == null) {
				mCheckPlanName = "";
			} else {
				mCheckPlanName = jsonArray.getJSONObject(0).getString("mCheckPlanName");
			}


			String mCheckPlanNo="";
			if (jsonArray.getJSONObject(0).getString("mCheckPlanNo") == null) {
				mCheckPlanNo = "";
			} else {
				mCheckPlanNo = jsonArray.getJSONObject(0).getString("mCheckPlanNo");
			}

			String mPlanOrgCode="";
			if (jsonArray.getJSONObject(0).getString("mPlanOrgCode") == null) {
				mPlanOrgCode = "";
			} else {
				mPlanOrgCode = jsonArray.getJSONObject(0).getString("mPlanOrgCode");
			}

			String mProduceOrgCode="";
			if (jsonArray.getJSONObject(0).getString("mProduceOrgCode") == null) {
				mProduceOrgCode = "";
			} else {
				mProduceOrgCode = jsonArray.getJSONObject(0).getString("mProduceOrgCode");
			}
			String mProduceOrgName="";
			if (jsonArray.getJSONObject(0).getString("mProduceOrgName") == null) {
				mProduceOrgName = "";
			} else {
				mProduceOrgName = jsonArray.getJSONObject(0).getString("mProduceOrgName");
			}
			String mProdCode="";
			if (jsonArray.getJSONObject(0).getString("mProdCode") == null) {
				mProdCode = "";
			} else {
				mProdCode = jsonArray.getJSONObject(0).getString("mProdCode");
			}
			String mProdName="";
			if (jsonArray.getJSONObject(0).getString("mProdName") == null) {
				mProdName = "";
			} else {
				mProdName = jsonArray.getJSONObject(0).getString("mProdName");
			}

			String state = "";
			if (jsonArray.getJSONObject(0).getString("mState") == null) {
				state = "";
			} else {
				state = jsonArray.getJSONObject(0).getString("mState");
			}




			MLog.i(TAG, "mTaskNo=" + mTaskNo
					+ ",mCheckPlanName=" + mCheckPlanName+",mCheckPlanNo"+mCheckPlanNo);




			// Each field is copied as a string; mState is read but not assigned here.
			TaskInfo task = new TaskInfo();

			task.mTaskNo = mTaskNo;// 任务编号已定义
			task.mCheckPlanName = mCheckPlanName;// 监管计划名称已定义
			task.mCheckPlanNo = mCheckPlanNo;// 监管计划编号无
			task.mPlanOrgCode = mPlanOrgCode;// 计划监督机构代码已定义
			task.mProduceOrgCode = mProduceOrgCode;// 受监督企业代码已定义
			task.mProduceOrgName = mProduceOrgName;// 受监督企业名称已定义
			task.mProdCode = mProdCode;// 受监督产品编码已定义
			task.mProdName = mProdName;// 受监督产品名称已定义

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 此函数派发调用Android 手机端原生方法
	 */
	@Override
	public boolean execute(String action, JSONArray args,
						   CallbackContext callbackContext) throws JSONException {

		// The application context is what every branch passes to LivemsImp.getLivemsInstance.
		Context context = cordova.getActivity().getApplicationContext();

		/**
		 * 模块登录
		 */
		if (action.equals("login")) {
			// Attaches only when the shared flag is false; a repeated login call while logged in
			// answers success without contacting the service again.
			if (!ToolsCMCC.isLogin) {
				String jsonStr = args.toString();
				MLog.i(TAG, "jsonStr,mMobilePhone=" + jsonStr);
				// The arguments are re-parsed without convertStandardJSONString, so the first
				// element must already be a JSON object; if it is a string or mMobilePhone is
				// missing, the JSONException leaves execute.
				JSONArray jsonArray = new JSONArray(jsonStr);

				String mMobilePhone = "";
				if (jsonArray.getJSONObject(0).getString("mMobilePhone") == null) {
					mMobilePhone = "";
				} else {
					mMobilePhone = jsonArray.getJSONObject(0).getString("mMobilePhone");
				}

				// Because this branch calls login only while ToolsCMCC.isLogin is false, the early
				// return inside login never triggers from here.
				boolean flag = login(mMobilePhone);// 带电话的登录
				// The result is stored in the shared flag, so a failed attach leaves it false and
				// the next login call tries again.
				ToolsCMCC.isLogin = flag;
			}
			if (ToolsCMCC.isLogin) {
				callbackContext.success("login success");
			} else {
				callbackContext.error("login failed");
			}
			return true;
		}

		/**
		 * 模块获取监控视频状态mState
		 */
		else if (action.equals("getVideoEventState")) {
			// Reports the values last stored by onVideoState; no service call is made, so the
			// answer reflects whatever event arrived most recently.
			try {

				MLog.i(TAG, "VideoEvent mState:" + _VideoState
						+ ",VideoEvent mTaskNo:"
						+ _VideoTaskNo);
				JSONObject object = new JSONObject();
				// Both values are sent as strings, e.g. a state of 2 and task "t1" become
				// {"mVideoState":"2","mTaskNo":"t1"}.
				object.put("mVideoState", "" + _VideoState);
				object.put("mTaskNo", "" + _VideoTaskNo);
				callbackContext.success(object);
			} catch (Exception e) {
				// An exception is only logged, and then no callback is sent for this call.
				MLog.i(TAG, "VideoEvent code--error" + e);
			}
			return true;
		}
		/**
		 * 模块登出
		 */
		else if (action.equals("logout")) {
			// Detaches from the service and clears the shared flag so the next login attaches
			// again; this branch sends no success or error callback.
			LivemsImp.getLivemsInstance(context).dettach();
			ToolsCMCC.isLogin = false;
			return true;
		}

		// 开启直播
		else if (action.equals("live")) {
			// Builds a TaskInfo from the first argument element and starts a live video for it;
			// the service result decides both the callback and the return value.
			MLog.i(TAG, "start live video,isLogin=" + ToolsCMCC.isLogin
					+ ",mLiveModuleState=" + ToolsCMCC.mLiveModuleState);
			TaskInfo task = new TaskInfo();

			// A null argument array is answered with an error callback and a false return.
			if (args != null) {

				MLog.i(TAG, "args as string=" + args.toString());
				// The element may arrive as a quoted JSON string, so it is flattened before
				// parsing.
				String data_json = convertStandardJSONString(args.toString());
				MLog.i(TAG, "转换完的json字符" + data_json);
				JSONArray jsonArray = new JSONArray();
				// A parse failure is only logged and leaves the empty array created above, so the
				// getJSONObject(0) call below throws JSONException out of execute.
				try {
					jsonArray = new JSONArray(data_json);

				} catch (Exception e) {
					MLog.i("CMCCPlugin", "json转换失败");
					e.printStackTrace();
				}
				String mTaskNo = "";
				if (jsonArray.getJSONObject(0).getString("mTaskNo") == null) {
					mTaskNo = "";
				} else {
					mTaskNo = jsonArray.getJSONObject(0).getString("mTaskNo");
				}

				String mSubTaskNo = "";
				if (jsonArray.getJSONObject(0).getString("mSubTaskNo") == null) {
					mSubTaskNo = "";
				} else {
					mSubTaskNo = jsonArray.getJSONObject(0).getString("mSubTaskNo");
				}
				String mCheckPlanName = "";
				if (jsonArray.getJSONObject(0).getString("mCheckPlanName") == null) {
					mCheckPlanName = "";
				} else {
					mCheckPlanName = jsonArray.getJSONObject(0).getString("mCheckPlanName");
				}
				String mCheckPlanNo = "";
				if (jsonArray.getJSONObject(0).getString("mCheckPlanNo") == null) {
					mCheckPlanNo = "";
				} else {
					mCheckPlanNo = jsonArray.getJSONObject(0).getString("mCheckPlanNo");
				}

				String mPlanOrgCode = "";
				if (jsonArray.getJSONObject(0).getString("mPlanOrgCode") == null) {
					mPlanOrgCode = "";
				} else {
					mPlanOrgCode = jsonArray.getJSONObject(0).getString("mPlanOrgCode");
				}

				String mProduceOrgCode = "";
				if (jsonArray.getJSONObject(0).getString("mProduceOrgCode") == null) {
					mProduceOrgCode = "";
				} else {
					mProduceOrgCode = jsonArray.getJSONObject(0).getString("mProduceOrgCode");
				}
				String mProduceOrgName = "";
				if (jsonArray.getJSONObject(0).getString("mProduceOrgName") == null) {
					mProduceOrgName = "";
				} else {
					mProduceOrgName = jsonArray.getJSONObject(0).getString("mProduceOrgName");
				}
				String mProdCode = "";
				if (jsonArray.getJSONObject(0).getString("mProdCode") == null) {
					mProdCode = "";
				} else {
					mProdCode = jsonArray.getJSONObject(0).getString("mProdCode");
				}
				String mProdName = "";
				if (jsonArray.getJSONObject(0).getString("mProdName") == null) {
					mProdName = "";
				} else {
					mProdName = jsonArray.getJSONObject(0).getString("mProdName");
				}

				String mstate = "";
				if (jsonArray.getJSONObject(0).getString("mState") == null) {
					mstate = "";
				} else {
					mstate = jsonArray.getJSONObject(0).getString("mState");
				}
				// mDelete and mState, like every other key read here, must be present in the first
				// element.
				String mdelete = "";
				if (jsonArray.getJSONObject(0).getString("mDelete") == null) {
					mdelete = "";
				} else {
					mdelete = jsonArray.getJSONObject(0).getString("mDelete");
				}

            	// mProdAddr is read only by this branch and by updataOfflineVideoTask.
            	String mProdAddr = "";
                if (jsonArray.getJSONObject(0).getString("mProdAddr") == null) {
                	mProdAddr = "";
                } else {
                	mProdAddr = jsonArray.getJSONObject(0).getString("mProdAddr");
                }


				MLog.i(TAG, "mTaskNo=" + mTaskNo
						+ ",mCheckPlanName=" + mCheckPlanName+",mCheckPlanNo"+mCheckPlanNo);

				task.mTaskNo = mTaskNo;// 任务编号已定义
				task.mSubTaskNo = mSubTaskNo;// 子任务编号
				task.mCheckPlanName = mCheckPlanName;// 监管计划名称已定义
				task.mCheckPlanNo = mCheckPlanNo;// 监管计划编号无
				task.mPlanOrgCode = mPlanOrgCode;// 计划监督机构代码已定义
				task.mProduceOrgCode = mProduceOrgCode;// 受监督企业代码已定义
				task.mProduceOrgName = mProduceOrgName;// 受监督企业名称已定义
				task.mProdCode = mProdCode;// 受监督产品编码已定义
				task.mProdName = mProdName;// 受监督产品名称已定义
				// mState and mDelete must hold integer text, e.g. "1" gives 1; an empty or
				// non-numeric value throws NumberFormatException, which is not caught and leaves
				// execute.
				task.mState = Integer.parseInt(mstate);// 可根据具体业务进行实际的数值设定
				task.mDelete = Integer.parseInt(mdelete);
				task.mProdAddr = mProdAddr;

			} else {
				MLog.i(TAG, "没有传入参数");
				callbackContext.error("没有传入参数");
				return false;
			}

			// The second argument is passed as false in this call.
			boolean bool = LivemsImp.getLivemsInstance(context).startVideo(task, false);
			if (bool) {
				callbackContext.success("直播开始了！");
			} else {
				callbackContext.error("不能直播，有问题了！");
			}
			// Returning the service result means a failed start also returns false from execute
			// after the error callback has been sent.
			return bool;
		}
		// 开启历史视频看录像
		else if (action.equals("history")) {
			// Looks up recorded videos for a task number and answers asynchronously with an array
			// of video objects.
			MLog.i(TAG, "history live video,isLogin=" + ToolsCMCC.isLogin
					+ ",mLiveModuleState=" + ToolsCMCC.mLiveModuleState);

			// Declared outside the try so that, if parsing fails, the history query still runs
			// with an empty task number.
			String mTaskNo = "";

			String jsonStr = convertStandardJSONString(args.toString());

			MLog.i(TAG, "new json is" + jsonStr);
			try {
				JSONArray jsonArray = new JSONArray(jsonStr);
				if (jsonArray.getJSONObject(0).getString("mTaskNo") == null) {
					mTaskNo = "";
				} else {
					mTaskNo = jsonArray.getJSONObject(0).getString("mTaskNo");
				}

				String mCheckPlanName = "";
				if (jsonArray.getJSONObject(0).getString("mCheckPlanName") == null) {
					mCheckPlanName = "";
				} else {
					mCheckPlanName = jsonArray.getJSONObject(0).getString("mCheckPlanName");
				}
				MLog.i(TAG, "mTaskNo=" + mTaskNo
						+ ",mCheckPlanName=" + mCheckPlanName);

			} catch (Exception e) {
				e.printStackTrace();
			}

			// Final so the anonymous callback can fill it; a new array per call keeps results from
			// separate requests apart.
			final JSONArray JSONArrayVideo = new JSONArray();
			// The query returns before the list arrives; onResult later converts each VideoInfo
			// and sends the array.
			LivemsImp.getLivemsInstance(context).getHistoryVideoList(mTaskNo,
					new VideoListResponse() {

						@Override
						public void onResult(int code, String msg,
											 List<VideoInfo> videoList) {

							MLog.i(TAG, "进入获取历史视频方法。。。。");
							// A null or empty list still reaches the success call below with an
							// empty array.
							if (videoList != null) {
								try {
									if (videoList.size() > 0) {
										for (int i = 0; i < videoList.size(); i++) {
											JSONObject allData = new JSONObject();
											VideoInfo vieoInfo = videoList.get(i);

											JSONObject jsonobj = new JSONObject();
											MLog.i(TAG, "mDeviceId="
													+ vieoInfo.mDeviceId
													+ ",mDeviceName="
													+ vieoInfo.mDeviceName
													+ ",mTaskNo="
													+ vieoInfo.mTaskNo
													+ ",mUserCode="
													+ vieoInfo.mUserCode
													+ ",mUserName="
													+ vieoInfo.mUserName
													+ ",mUrlRtmp="
													+ vieoInfo.mUrlRtmp
													+ ",mUrlHttp="
													+ vieoInfo.mUrlHttp
													+ ",mUrlDownlad="
													+ vieoInfo.mUrlDownlad
													+ ",mDuration="
													+ vieoInfo.mDuration
													+ ",mFileSize="
													+ vieoInfo.mFileSize
													+ ",mStartTime="
													+ vieoInfo.mStartTime
													+ ",mType=" + vieoInfo.mType);
											jsonobj.put("mDeviceId",
													vieoInfo.mDeviceId);
											jsonobj.put("mDeviceName",
													vieoInfo.mDeviceName);
											jsonobj.put("mTaskNo",
													vieoInfo.mTaskNo);
											jsonobj.put("mUserCode",
													vieoInfo.mUserCode);
											jsonobj.put("mUserName",
													vieoInfo.mUserName);
											jsonobj.put("mUrlRtmp",
													vieoInfo.mUrlRtmp);
											jsonobj.put("mUrlHttp",
													vieoInfo.mUrlHttp);
											jsonobj.put("mUrlDownlad",
													vieoInfo.mUrlDownlad);
											jsonobj.put("mDuration",
													vieoInfo.mDuration);
											jsonobj.put("mFileSize",
													vieoInfo.mFileSize);
											jsonobj.put("mStartTime",
													vieoInfo.mStartTime);
											jsonobj.put("mType", vieoInfo.mType);

											// If a put throws partway, the catch below stops the
											// loop, and the objects already added are still sent.
											JSONArrayVideo.put(jsonobj);

										}
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
							MLog.i(TAG, "结束获取历史视频方法。。。。JSONArrayVideo="
									+ JSONArrayVideo.toString());
							// Always answers success, whatever the code and msg passed to
							// onResult; the caller distinguishes no videos only by an empty array.
							callbackContext.success(JSONArrayVideo);
						}
					});

			// true only means the action was accepted; the video list comes later through the
			// callback context.
			return true;
		}
		// 当前正在录制任务的视频，有视频数组和其它数据
		else if (action.equals("liveList")) {
			// Same flow as history, but the list comes from getLiveVideoList, i.e. videos
			// currently being recorded for the task.
			MLog.i(TAG,
					"1、liveList ,isLogin=" + ToolsCMCC.isLogin
							+ ",mLiveModuleState=" + ToolsCMCC.mLiveModuleState);
			String jsonStr = convertStandardJSONString(args.toString());

			MLog.i(TAG, "2、liveList jsonStr,mTaskNo=" + jsonStr);
			// Defaults to an empty string so the query still runs when parsing fails.
			String mTaskNo = "";
			try {
				JSONArray jsonArray = new JSONArray(jsonStr);
				if (jsonArray.getJSONObject(0).getString("mTaskNo") == null) {
					mTaskNo = "";
				} else {
					mTaskNo = jsonArray.getJSONObject(0).getString("mTaskNo");
				}
				MLog.i(TAG, "3、liveList mTaskNo=" + mTaskNo);
			} catch (Exception e) {
				MLog.i(TAG, "3、liveList mTaskNo=" + mTaskNo + ",Exception=" + e);
				e.printStackTrace();
			}
			final JSONArray JSONArrayVideo = new JSONArray();
			// Each VideoInfo becomes an object with the same twelve keys as in history, so the
			// JavaScript side can handle both lists alike.
			LivemsImp.getLivemsInstance(context).getLiveVideoList(mTaskNo,
					new VideoListResponse() {

						@Override
						public void onResult(int code, String msg,
											 List<VideoInfo> videoList) {

							MLog.i(TAG, "4、liveList 进入当前正在录制的视频方法。。。。");
							if (videoList != null) {
								try {
									if (videoList.size() > 0) {
										for (int i = 0; i < videoList.size(); i++) {
											JSONObject allData = new JSONObject();
											VideoInfo vieoInfo = videoList.get(i);

											JSONObject jsonobj = new JSONObject();
											MLog.i(TAG, "mDeviceId="
													+ vieoInfo.mDeviceId
													+ ",mDeviceName="
													+ vieoInfo.mDeviceName
													+ ",mTaskNo="
													+ vieoInfo.mTaskNo
													+ ",mUserCode="
													+ vieoInfo.mUserCode
													+ ",mUserName="
													+ vieoInfo.mUserName
													+ ",mUrlRtmp="
													+ vieoInfo.mUrlRtmp
													+ ",mUrlHttp="
													+ vieoInfo.mUrlHttp
													+ ",mUrlDownlad="
													+ vieoInfo.mUrlDownlad
													+ ",mDuration="
													+ vieoInfo.mDuration
													+ ",mFileSize="
													+ vieoInfo.mFileSize
													+ ",mStartTime="
													+ vieoInfo.mStartTime
													+ ",mType=" + vieoInfo.mType);
											jsonobj.put("mDeviceId",
													vieoInfo.mDeviceId);
											jsonobj.put("mDeviceName",
													vieoInfo.mDeviceName);
											jsonobj.put("mTaskNo",
													vieoInfo.mTaskNo);
											jsonobj.put("mUserCode",
													vieoInfo.mUserCode);
											jsonobj.put("mUserName",
													vieoInfo.mUserName);
											jsonobj.put("mUrlRtmp",
													vieoInfo.mUrlRtmp);
											jsonobj.put("mUrlHttp",
													vieoInfo.mUrlHttp);
											jsonobj.put("mUrlDownlad",
													vieoInfo.mUrlDownlad);
											jsonobj.put("mDuration",
													vieoInfo.mDuration);
											jsonobj.put("mFileSize",
													vieoInfo.mFileSize);
											jsonobj.put("mStartTime",
													vieoInfo.mStartTime);
											jsonobj.put("mType", vieoInfo.mType);

											JSONArrayVideo.put(jsonobj);

										}
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
							MLog.i(TAG,
									"5、liveList 当前正在录制的视频方法。。。。JSONArrayVideo="
											+ JSONArrayVideo.toString());
							// Success is sent even when the list is null, with an empty array.
							callbackContext.success(JSONArrayVideo);
						}
					});

			return true;
		}
		// 更新任务信息
		else if (action.equals("updateTask")) {
			MLog.i(TAG, "updateTask live video,isLogin=" + ToolsCMCC.isLogin
					+ ",mLiveModuleState=" + ToolsCMCC.mLiveModuleState);
			// Reads the same task fields as live, except mProdAddr, and asks the service to update
			// the task.
			TaskInfo task = new TaskInfo();

			String jsonStr = convertStandardJSONString(args.toString());

			MLog.i(TAG, "new json is" + jsonStr);

			// Errors while parsing are caught and reported through the error callback, and
			// updateTask is not called.
			try {
				JSONArray jsonArray = new JSONArray(jsonStr);

				String mTaskNo = "";
				if (jsonArray.getJSONObject(0).getString("mTaskNo") == null) {
					mTaskNo = "";
				} else {
					mTaskNo = jsonArray.getJSONObject(0).getString("mTaskNo");
				}
				String mSubTaskNo = "";
				if (jsonArray.getJSONObject(0).getString("mSubTaskNo") == null) {
					mSubTaskNo = "";
				} else {
					mSubTaskNo = jsonArray.getJSONObject(0).getString("mSubTaskNo");
				}
				String mCheckPlanName = "";
				if (jsonArray.getJSONObject(0).getString("mCheckPlanName") == null) {
					mCheckPlanName = "";
				} else {
					mCheckPlanName = jsonArray.getJSONObject(0).getString("mCheckPlanName");
				}
				String mCheckPlanNo = "";
				if (jsonArray.getJSONObject(0).getString("mCheckPlanNo") == null) {
					mCheckPlanNo = "";
				} else {
					mCheckPlanNo = jsonArray.getJSONObject(0).getString("mCheckPlanNo");
				}
				String mPlanOrgCode = "";
				if (jsonArray.getJSONObject(0).getString("mPlanOrgCode") == null) {
					mPlanOrgCode = "";
				} else {
					mPlanOrgCode = jsonArray.getJSONObject(0).getString("mPlanOrgCode");
				}
				String mProduceOrgCode = "";
				if (jsonArray.getJSONObject(0).getString("mProduceOrgCode") == null) {
					mProduceOrgCode = "";
				} else {
					mProduceOrgCode = jsonArray.getJSONObject(0).getString("mProduceOrgCode");
				}
				String mProduceOrgName = "";
				if (jsonArray.getJSONObject(0).getString("mProduceOrgName") == null) {
					mProduceOrgName = "";
				} else {
					mProduceOrgName = jsonArray.getJSONObject(0).getString("mProduceOrgName");
				}
				String mProdCode = "";
				if (jsonArray.getJSONObject(0).getString("mProdCode") == null) {
					mProdCode = "";
				} else {
					mProdCode = jsonArray.getJSONObject(0).getString("mProdCode");
				}
				String mProdName = "";
				if (jsonArray.getJSONObject(0).getString("mProdName") == null) {
					mProdName = "";
				} else {
					mProdName = jsonArray.getJSONObject(0).getString("mProdName");
				}

				String mstate = "";
				if (jsonArray.getJSONObject(0).getString("mState") == null) {
					mstate = "";
				} else {
					mstate = jsonArray.getJSONObject(0).getString("mState");
				}
				String mdelete = "";
				if (jsonArray.getJSONObject(0).getString("mDelete") == null) {
					mdelete = "";
				} else {
					mdelete = jsonArray.getJSONObject(0).getString("mDelete");
				}


				MLog.i(TAG, "mTaskNo=" + mTaskNo
						+ ",mCheckPlanName=" + mCheckPlanName+",mCheckPlanNo"+mCheckPlanNo);


				task.mTaskNo = mTaskNo;// 任务编号已定义
				task.mSubTaskNo = mSubTaskNo;// 子任务编号
				task.mCheckPlanName = mCheckPlanName;// 监管计划名称已定义
				task.mCheckPlanNo = mCheckPlanNo;// 监管计划编号无
				task.mPlanOrgCode = mPlanOrgCode;// 计划监督机构代码已定义
				task.mProduceOrgCode = mProduceOrgCode;// 受监督企业代码已定义
				task.mProduceOrgName = mProduceOrgName;// 受监督企业名称已定义
				task.mProdCode = mProdCode;// 受监督产品编码已定义
				task.mProdName = mProdName;// 受监督产品名称已定义
				// mState and mDelete must parse as integers; a NumberFormatException here is an
				// Exception and falls into the catch below.
				task.mState = Integer.parseInt(mstate);
				task.mDelete = Integer.parseInt(mdelete);
			} catch (Exception e) {
				e.printStackTrace();
				callbackContext.error("任务参数解析失败");
				return false;
			}

			// Runs only after every field parsed; the service result drives the callback and the
			// return value.
			boolean flag = LivemsImp.getLivemsInstance(context).updateTask(task);
			if (flag) {
				callbackContext.success("任务更新成功!");
			} else {
				callbackContext.error("不能直播，有问题了！");
			}
			return flag;
		}
		/**
		 * 根据所给的任务编号查询离线视频
		 */
		else if (action.equals("getOfflineVideoByTaskNo")) {
			// Lists offline videos stored for one task number and answers synchronously.
			MLog.i(TAG, "==根据所给的任务编号查询离线视频 ==  getOfflineVideoByTaskNo, isLogin="
					+ ToolsCMCC.isLogin + ",mLiveModuleState="
					+ ToolsCMCC.mLiveModuleState);
			String jsonStr = args.toString();
			MLog.i(TAG, "jsonStr,mTaskNo=" + jsonStr);

			// Parsed without convertStandardJSONString, so the first element must already be an
			// object with mTaskNo; otherwise the JSONException leaves execute.
			JSONArray jsonArray = new JSONArray(jsonStr);

			String mTaskNo = "";
			if (jsonArray.getJSONObject(0).getString("mTaskNo") == null) {
				mTaskNo = "";
			} else {
				mTaskNo = jsonArray.getJSONObject(0).getString("mTaskNo");
			}

			List<OfflineVideoInfo> ifoList = null;
			try {
				MLog.i(TAG,
						"getOfflineVideoByTaskNo=1111111111111111111111111111111111111");
				// An exception from the service is logged and leaves the list null, which is then
				// answered as empty.
				ifoList = LivemsImp.getLivemsInstance(context)
						.getOfflineVideoByTaskNo(mTaskNo);
				MLog.i(TAG,
						"getOfflineVideoByTaskNo=222222222222222222222222222222222222");
			} catch (Exception e) {
				MLog.i(TAG,
						"getOfflineVideoByTaskNo=33333333333333333333333333333");
			}

			// An empty result is answered with the string "isEmpty" rather than an empty array, so
			// the caller must accept either a string or an array.
			if (ifoList == null || ifoList.size() == 0) {
				MLog.i(TAG, "任务编号" + ":“" + mTaskNo + "”，的离线视频为空");
				callbackContext.success("isEmpty");
				return true;
			}

			JSONArray offlineArray = new JSONArray();
			JSONObject offlineObject;
			OfflineVideoInfo offlineInfo;
			for (int i = 0; i < ifoList.size(); i++) {
				JSONObject allData = new JSONObject();
				offlineInfo = ifoList.get(i);

				offlineObject = new JSONObject();
				MLog.i(TAG, "mTaskNo=" + offlineInfo.mTaskNo + ",mUserCode="
						+ offlineInfo.mUserCode + ",mUserName="
						+ offlineInfo.mUserName + ",mDuration="
						+ offlineInfo.mDuration + ",mFileSize="
						+ offlineInfo.mFileSize + ",mStartTime="
						+ offlineInfo.mStartTime + "," + "mPath="
						+ offlineInfo.mPath);
				// Seven keys per video: task number, user code and name, duration, file size,
				// start time and local path.
				offlineObject.put("mTaskNo", offlineInfo.mTaskNo);
				offlineObject.put("mUserCode", offlineInfo.mUserCode);
				offlineObject.put("mUserName", offlineInfo.mUserName);
				offlineObject.put("mDuration", offlineInfo.mDuration);
				offlineObject.put("mFileSize", offlineInfo.mFileSize);
				offlineObject.put("mStartTime", offlineInfo.mStartTime);
				offlineObject.put("mPath", offlineInfo.mPath);
				offlineArray.put(offlineObject);
			}
			callbackContext.success(offlineArray);

			return true;
		}

		/**
		 * 根据视频模式（在线，离线）查询离线视频
		 */
		else if (action.equals("getOfflineVideoByLiveMode")) {
			// Lists offline videos by mode, chosen by the "falg" key of the first argument
			// element.
			MLog.i(TAG, "==根据视频模式（在线，离线）查询离线视频 ==  getOfflineVideoByLiveMode, isLogin="
					+ ToolsCMCC.isLogin + ",mLiveModuleState="
					+ ToolsCMCC.mLiveModuleState);
			String jsonStr = args.toString();
			MLog.i(TAG, "jsonStr,falg="+jsonStr);
			JSONArray jsonArray = new JSONArray(jsonStr);

			// The key name falg must match what the JavaScript side sends; a missing key throws
			// JSONException out of execute.
			String falg = "";
			if (jsonArray.getJSONObject(0).getString("falg") == null) {
				falg = "";
			} else {
				falg = jsonArray.getJSONObject(0).getString("falg");
			}

			MLog.i(TAG, "falg=" + falg);
			boolean isOffline;
			// "onLine" passes true to getOfflineVideoByLiveMode; "offLine" and any other value,
			// including an empty string, pass false.
			if ("onLine".equals(falg)) {
				isOffline = true;
			} else if ("offLine".equals(falg)) {
				isOffline = false;
			} else {
				isOffline = false;
			}


			List<OfflineVideoInfo> ifoList = null;
			try {
				MLog.i(TAG,
						"getOfflineVideoByLiveMode=1111111111111111111111111111111111111");
				// A service exception leaves the list null, handled as the empty case below.
				ifoList = LivemsImp.getLivemsInstance(context)
						.getOfflineVideoByLiveMode(isOffline);
				MLog.i(TAG,
						"getOfflineVideoByLiveMode=222222222222222222222222222222222222");
			} catch (Exception e) {
				MLog.i(TAG,
						"getOfflineVideoByLiveMode=33333333333333333333333333333");
			}
			MLog.i(TAG, "isOffline:“" + isOffline + "”，查询离线视频");
			if (ifoList == null || ifoList.size() == 0) {
				MLog.i(TAG, "isOffline:“" + isOffline + "”，查询离线视频");
				// As with the task-number query, an empty result is the string "isEmpty", not an
				// array.
				callbackContext.success("isEmpty");
				return true;
			}

			JSONArray offlineArray = new JSONArray();
			JSONObject offlineObject;
			OfflineVideoInfo offlineInfo;
			for (int i = 0; i < ifoList.size(); i++) {
				JSONObject allData = new JSONObject();
				offlineInfo = ifoList.get(i);

				offlineObject = new JSONObject();
				MLog.i(TAG, "mTaskNo=" + offlineInfo.mTaskNo + ",mUserCode="
						+ offlineInfo.mUserCode + ",mUserName="
						+ offlineInfo.mUserName + ",mDuration="
						+ offlineInfo.mDuration + ",mFileSize="
						+ offlineInfo.mFileSize + ",mStartTime="
						+ offlineInfo.mStartTime + "," + "mPath="
						+ offlineInfo.mPath);
				offlineObject.put("mTaskNo", offlineInfo.mTaskNo);
				offlineObject.put("mUserCode", offlineInfo.mUserCode);
				offlineObject.put("mUserName", offlineInfo.mUserName);
				offlineObject.put("mDuration", offlineInfo.mDuration);
				offlineObject.put("mFileSize", offlineInfo.mFileSize);
				offlineObject.put("mStartTime", offlineInfo.mStartTime);
				offlineObject.put("mPath", offlineInfo.mPath);
				offlineArray.put(offlineObject);
			}
			// One object per video with the same seven keys as getOfflineVideoByTaskNo.
			callbackContext.success(offlineArray);
			return true;
		}

		/**
		 * 在地图上显示：经纬度
		 */
		else if (action.equals("getLocation")) {
			// Asks the service for a position and answers asynchronously from NotifyLocation.
			MLog.i(TAG, "==获取：经纬度 ==  getLocation, isLogin="
					+ ToolsCMCC.isLogin + ",mLiveModuleState="
					+ ToolsCMCC.mLiveModuleState);

			LivemsImp.getLivemsInstance(context).getLocation(new LocationObserver() {
										@Override
										public void NotifyLocation(LocationInfo location) {
											MLog.i(TAG, "经度 longitude="
													+ location.longitude
													+ ",纬度  latitude="
													+ location.latitude);

											JSONArray JSONArrayGPS = new JSONArray();
											// This local objGPS hides the field of the same name;
											// each notification builds a fresh array and object.
											JSONObject objGPS=new JSONObject();
											try {
												// Coordinates are sent as strings, e.g. longitude
												// 116.4 becomes "116.4", inside an array holding one
												// object.
												objGPS.put("longitude",
														location.longitude + "");
												objGPS.put("latitude",
														location.latitude + "");
												JSONArrayGPS.put(objGPS);
											} catch (Exception e) {
												e.printStackTrace();
											}
											// If a put fails, the array sent here may be empty.
											callbackContext.success(JSONArrayGPS);

										}
									});

			// Returns before the location arrives; the answer comes only when NotifyLocation runs.
			return true;
		}
		/**
		 * “正式任务单号”替换 以前的“离线临时任务单号”
		 */
		else if (action.equals("updataOfflineVideoTask")) {
			// Sends a full task, with its mTaskNo as the replacement number, to
			// updataOfflineVideoTask so stored offline videos are linked to it.
			MLog.i(TAG, "==“正式任务单号”替换 以前的“离线临时任务单号” ==  updataOfflineVideoTask, isLogin="
					+ ToolsCMCC.isLogin + ",mLiveModuleState="
					+ ToolsCMCC.mLiveModuleState);

			TaskInfo task = new TaskInfo();
			String jsonStr = args.toString();

			// The raw string assigned just above is replaced by the flattened form, which is what
			// gets parsed.
			jsonStr = convertStandardJSONString(args.toString());
			MLog.i(TAG, "new json is" + jsonStr);

			// Parsing, the service call and the callbacks all sit in one try, so any failure skips
			// the callbacks.
			try {
				JSONArray jsonArray = new JSONArray(jsonStr);
				String mTaskNo = "";
				if (jsonArray.getJSONObject(0).getString("mTaskNo") == null) {
					mTaskNo = "";
				} else {
					mTaskNo = jsonArray.getJSONObject(0).getString("mTaskNo");
				}
				String mSubTaskNo = "";
				if (jsonArray.getJSONObject(0).getString("mSubTaskNo") == null) {
					mSubTaskNo = "";
				} else {
					mSubTaskNo = jsonArray.getJSONObject(0).getString("mSubTaskNo");
				}
				String mCheckPlanName = "";
				if (jsonArray.getJSONObject(0).getString("mCheckPlanName") == null) {
					mCheckPlanName = "";
				} else {
					mCheckPlanName = jsonArray.getJSONObject(0).getString("mCheckPlanName");
				}
				String mCheckPlanNo = "";
				if (jsonArray.getJSONObject(0).getString("mCheckPlanNo") == null) {
					mCheckPlanNo = "";
				} else {
					mCheckPlanNo = jsonArray.getJSONObject(0).getString("mCheckPlanNo");
				}
				String mPlanOrgCode = "";
				if (jsonArray.getJSONObject(0).getString("mPlanOrgCode") == null) {
					mPlanOrgCode = "";
				} else {
					mPlanOrgCode = jsonArray.getJSONObject(0).getString("mPlanOrgCode");
				}
				String mProduceOrgCode = "";
				if (jsonArray.getJSONObject(0).getString("mProduceOrgCode") == null) {
					mProduceOrgCode = "";
				} else {
					mProduceOrgCode = jsonArray.getJSONObject(0).getString("mProduceOrgCode");
				}
				String mProduceOrgName = "";
				if (jsonArray.getJSONObject(0).getString("mProduceOrgName") == null) {
					mProduceOrgName = "";
				} else {
					mProduceOrgName = jsonArray.getJSONObject(0).getString("mProduceOrgName");
				}
				String mProdCode = "";
				if (jsonArray.getJSONObject(0).getString("mProdCode") == null) {
					mProdCode = "";
				} else {
					mProdCode = jsonArray.getJSONObject(0).getString("mProdCode");
				}
				String mProdName = "";
				if (jsonArray.getJSONObject(0).getString("mProdName") == null) {
					mProdName = "";
				} else {
					mProdName = jsonArray.getJSONObject(0).getString("mProdName");
				}

				String mstate = "";
				if (jsonArray.getJSONObject(0).getString("mState") == null) {
					mstate = "";
				} else {
					mstate = jsonArray.getJSONObject(0).getString("mState");
				}
				String mdelete = "";
				if (jsonArray.getJSONObject(0).getString("mDelete") == null) {
					mdelete = "";
				} else {
					mdelete = jsonArray.getJSONObject(0).getString("mDelete");
				}

				String mProdAddr = "";
                if (jsonArray.getJSONObject(0).getString("mProdAddr") == null) {
                	mProdAddr = "";
                } else {
                	mProdAddr = jsonArray.getJSONObject(0).getString("mProdAddr");
                }

				MLog.i(TAG, "mTaskNo=" + mTaskNo
						+ ",mCheckPlanName=" + mCheckPlanName+",mCheckPlanNo"+mCheckPlanNo);


				task.mTaskNo = mTaskNo;// 任务编号已定义
				task.mSubTaskNo = mSubTaskNo;// 子任务编号
				task.mCheckPlanName = mCheckPlanName;// 监管计划名称已定义
				task.mCheckPlanNo = mCheckPlanNo;// 监管计划编号无
				task.mPlanOrgCode = mPlanOrgCode;// 计划监督机构代码已定义
				task.mProduceOrgCode = mProduceOrgCode;// 受监督企业代码已定义
				task.mProduceOrgName = mProduceOrgName;// 受监督企业名称已定义
				task.mProdCode = mProdCode;// 受监督产品编码已定义
				task.mProdName = mProdName;// 受监督产品名称已定义
				// Non-integer mState or mDelete throws here and goes to the catch below.
				task.mState = Integer.parseInt(mstate);
				task.mDelete = Integer.parseInt(mdelete);
				task.mProdAddr = mProdAddr;
				MLog.i(TAG,
						"updataOfflineVideoTask=1111111111111111111111111111111111111");
				// Runs only after every field parsed; true sends success and false sends error.
				boolean flag = LivemsImp.getLivemsInstance(context)
						.updataOfflineVideoTask(task);
				MLog.i(TAG,
						"updataOfflineVideoTask=222222222222222222222222222222222222");
				if (flag) {
					callbackContext.success("任务更新成功!");
				} else {
					callbackContext.error("不能直播，有问题了！");
				}
				return flag;
			} catch (Exception e) {
				// After logging, control falls through to the final return false at the end of
				// execute, and no callback is sent for this call.
				e.printStackTrace();
				MLog.i(TAG,
						"updataOfflineVideoTask=33333333333333333333333333333");
			}
		}
		/**
		 * “打开移动历史视频界面”
		 */
		else if (action.equals("openHistroyVideoListByTaskNo")) {
			// Asks the service to open its history video screen for one task number and reports
			// whether that worked.
			MLog.i(TAG, "==“打开移动历史视频界面” ==  openHistroyVideoListByTaskNo, isLogin="
					+ ToolsCMCC.isLogin + ",mLiveModuleState="
					+ ToolsCMCC.mLiveModuleState);


			// Flattened like the other task actions so a stringified object parses.
			String jsonStr = convertStandardJSONString(args.toString());
			MLog.i(TAG, "new json is" + jsonStr);
			try {
				JSONArray jsonArray = new JSONArray(jsonStr);
				String mTaskNo = "";
				if (jsonArray.getJSONObject(0).getString("mTaskNo") == null) {
					mTaskNo = "";
				} else {
					mTaskNo = jsonArray.getJSONObject(0).getString("mTaskNo");
				}
				MLog.i(TAG, "openHistroyVideoListByTaskNo  mTaskNo=" + mTaskNo);
				// The boolean result decides success or error and is also returned from execute.
				boolean flag = LivemsImp.getLivemsInstance(context)
						.openHistroyVideoListByTaskNo(mTaskNo);
				MLog.i(TAG,
						"openHistroyVideoListByTaskNo=222222222222222222222222222222222222");
				if (flag) {
					callbackContext.success("打开移动历史视频界面 success!");
				} else {
					callbackContext.error("打开移动历史视频界面 error!");
				}
				return flag;
			} catch (Exception e) {
				// On any exception the branch falls through to the final return false without
				// sending a callback.
				e.printStackTrace();
				MLog.i(TAG,
						"openHistroyVideoListByTaskNo=33333333333333333333333333333");
			}
		}
		// Unmatched actions, and the two branches above when they fail, end here; Cordova treats a
		// false return as an invalid action.
		return false;
	}

	/**
	 * 模块登录
	 */
	public boolean login(String mMobilePhone) {

		// Skips attaching only when the shared flag is set and the module state last reported by
		// onServiceState is 0.
		if (ToolsCMCC.isLogin && ToolsCMCC.mLiveModuleState == 0) {
			return true;
		} else {
			MLog.i(TAG, "进入login方法_mMobilePhone="
					+ mMobilePhone);
			Context context = cordova.getActivity().getApplicationContext();

			// User details come from the application's logged-in user; the phone number is the
			// only field taken from the JavaScript arguments.
			MobileUser mobileUser = BaseApplication.getInstance().getUser_2();
			UserInfo info = new UserInfo();

			info.mOrgId = mobileUser.getDeptId();
			info.mOrgName =mobileUser.getDeptName();
			info.mUserCode = mobileUser.getCode();
			info.mUserName = mobileUser.getName();
			info.mMobilePhone = mMobilePhone;


			MLog.i(TAG, "【登录】取得用户信息orgId=" + info.mOrgId + ",userCode="
					+ info.mUserCode + "(" + info.mUserName + ")" + ",mMobilePhone=" + info.mMobilePhone);


			// attach decides the login result; the permission and overlay steps below run whatever
			// it returns.
			boolean flag = LivemsImp.getLivemsInstance(context).attach(info);
			isLogin = flag;

			MLog.i(TAG,"登录时返回的检验参数结果为" + flag + ",isLogin=" + isLogin);
			// A long toast is shown on every attach attempt, successful or not.
			Toast.makeText(cordova.getActivity(),"waiting login...",
					Toast.LENGTH_LONG).show();
			// Asks for every entry of PERMISSIONS at once with request code 0; the call does not
			// wait for the user.
			ActivityCompat.requestPermissions(cordova.getActivity(), PERMISSIONS,
					0);
			// From API 23, drawing over other apps needs the user to grant it in system settings,
			// so the settings screen for this package is opened with request code 100.
			if (Build.VERSION.SDK_INT >= 23
					&& !Settings.canDrawOverlays(context)) {
				Intent intent = new Intent(
						android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
				intent.setData(Uri.parse("package:"
						+ context.getPackageName()));
				cordova.getActivity().startActivityForResult(intent, 100);
			}

			// 系统初始化定义回调
			LivemsImp.getLivemsInstance(cordova.getActivity().getApplicationContext())
					.setCallback(new StateObserver() {
						// The observer is registered after attach on each login attempt that
						// reaches this point; its two methods store service and video state for
						// execute to read.
						@Override
						public void onServiceState(ServiceEvent state) {

							MLog.i(TAG, "LivemsImp service state:" + state.mState);
							MLog.i(TAG, "LivemsImp service code:" + state.mCode);
							// Stores the service state that the early-return check in login
							// compares with 0.
							ToolsCMCC.mLiveModuleState = state.mState;
						}

						// 视频直播状态
						@Override
						public void onVideoState(VideoEvent event) {

							try {
								MLog.i(TAG,
										" getLivemsInstance onVideoState  VideoEvent mState:"
												+ event.mState
												+ ",VideoEvent code:"
												+ event.mCode
												+ ",VideoEvent mTaskNo111111111111:"
												+ event.mTaskNo);
                            	// The state is kept as text, e.g. 3 becomes "3";
                            	// getVideoEventState reports these two values.
                            	_VideoState = ""+event.mState;
                            	_VideoTaskNo = event.mTaskNo;

							} catch (Exception e) {
								MLog.i(TAG, "VideoEvent code--error" + e);

							}

						}
					});

			// Returns the attach result, which the login branch of execute stores in
			// ToolsCMCC.isLogin.
			return flag;
		}
	}
}
