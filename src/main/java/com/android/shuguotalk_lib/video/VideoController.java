/*
 * Looks up the video server address from the server and builds streaming URLs from it. fetchServer
 * posts the FETCH_SERVER action through BaseController, and parsePostResult hands the reply to
 * handleFetchServerResult, which parses it with fastjson. On status 1 with data, the server is
 * stored on the main thread and each listener is given its address and port. A bad status or an
 * HTTP error schedules another fetch one second later on mHandler, which repeats until a fetch
 * succeeds or clear removes the pending retry. The uri builders start a fetch when no server is
 * known yet, but return at once with the current value.
 */
package com.android.shuguotalk_lib.video;

import com.alibaba.fastjson.JSON;
import com.android.logger.MLog;
import com.android.shuguotalk_lib.BaseController;
import com.android.shuguotalk_lib.video.data.Result;
import com.android.shuguotalk_lib.video.data.ServerData;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class VideoController extends
		BaseController<VideoController.VideoListener, VideoController.Action> {
	/**
	 * Placed between sUrlBase and the action name; for FETCH_SERVER this gives sUrlBase +
	 * "MobileUserMediaFile&act=getServerUrl".
	 */
	protected final static String MODE_VIDEO = "MobileUserMediaFile&act=";
	private static final String TAG = "VideoController";
	public interface VideoListener extends BaseController.Listener {

		void onVideoServer(String address, int port);

		void onVideoServerFailed(String msg);
	}

	protected enum Action implements BaseController.Action {

		FETCH_SERVER("getServerUrl");

		private URL mUrl;
		private String mAction;

		Action(String action) {
			mAction = action;
		}

		@Override
		public URL url() {
			// Rebuilt on each call; if the URL is malformed, the previous mUrl is returned, which
			// is null on the first failure.
			try {
				mUrl = new URL(sUrlBase + MODE_VIDEO + mAction);
				MLog.i(TAG, "Action: " + mUrl);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
			return mUrl;
		}
	}

	/**
	 * Empty until a fetch succeeds; the uri builders test its length to decide whether to fetch.
	 */
	private String mVideoServer = "";

	/**
	 * Used only by uri(boolean) as the groupId query value; empty by default.
	 */
	private String mGroupId = "";

	private VideoController() {

	}

	private void fetchServerAfterError() {
		// clear cancels a pending retry because it empties mHandler's queue.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				debug("fetch server failed, try again.");
				fetchServer();
			}
		}, 1000);
	}

	public static VideoController getInstance() {
		return SingletonHelper.INSTANCE;
	}

	private void handleFetchServerResult(String json) {
		debug(json);

		Result.ServerInfo info = JSON.parseObject(json, Result.ServerInfo.class);
		MLog.i(TAG, "dev_jdoe handleFetchServerResult address:"
				+ (info.getData() != null ? info.getData().getVideoServer() : null));
		// Needs both status 1 and a non-null data block; otherwise the server's msg goes to the
		// listeners and a retry is scheduled.
		if (info.getStatus() == 1 && info.getData() != null) {
			onFetchedServer(info.getData());
		} else {
			onFetchedServerFailed(info.getMsg());
		}
	}

	private void onFetchedServer(final ServerData serverData) {
		// mVideoServer is set inside the posted runnable, so it changes only on the main thread
		// and only after this method returns.
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				mVideoServer = serverData.getVideoServer();
				debug("video server: " + mVideoServer);
				final VideoListener[] listeners = getListeners();
				for (VideoListener listener : listeners) {
					listener.onVideoServer(serverData.getAddress(),
							serverData.getPort());
				}
			}
		});
	}

	private void onFetchedServerFailed(final String msg) {
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				final VideoListener[] listeners = getListeners();
				for (VideoListener listener : listeners) {
					listener.onVideoServerFailed(msg);
				}
			}
		});
		// The retry is scheduled right away, whether or not the listener runnable has run yet.
		fetchServerAfterError();
	}

	/**
	 * Add and clear both synchronize on this list itself.
	 */
	private final List<VideoListener> mListeners = new ArrayList<VideoListener>();

	public void addVideoListener(VideoListener listener) {
		synchronized (mListeners) {
			if (!mListeners.contains(listener)) {
				mListeners.add(listener);
			}
		}
	}

	@Override
	protected VideoListener[] buildListeners(int length) {
		return new VideoListener[length];
	}

	public String chatRoomUri(boolean workMode, String roomId) {
		// The fetch does not fill mVideoServer before the return below, so a call made while the
		// server is unknown yields a URL that begins with an empty server.
		if (mVideoServer.length() == 0) {
			fetchServer();
		}

		// Example: workMode true and roomId "r1" give server +
		// "/live?oauth_token=T&oauth_token_secret=S&chatMediaRoom=r1&workmode=yes/" + uid.
		return mVideoServer + "/live?oauth_token=" + token()
				+ "&oauth_token_secret=" + secret() + "&chatMediaRoom="
				+ roomId + "&workmode=" + (workMode ? "yes" : "no") + "/"
				+ uid();
	}

	@Override
	public void clear() {
		// Drops every pending callback on mHandler, including a scheduled fetch retry.
		mHandler.removeCallbacksAndMessages(null);
	}

	@Override
	public void clearListeners() {
		synchronized (mListeners) {
			mListeners.clear();
		}
	}

	public void fetchServer() {
		post(Action.FETCH_SERVER, HttpParams.prepare().build());
	}

	@Override
	protected void onHttpError(Action action, Exception error) {
		debug(action, error);
		switch (action) {
		case FETCH_SERVER:
			// FETCH_SERVER is the only action, so every HTTP error reaching this method leads to a
			// retry.
			fetchServerAfterError();
			break;
		default:
			break;
		}
	}

	@Override
	protected void parseGetResult(String json) {

	}

	@Override
	protected void parsePostResult(Action action, String json) {
		switch (action) {
		case FETCH_SERVER:
			handleFetchServerResult(json);
			break;
		default:
			break;
		}
	}

	public void setGroupId(String id) {
		mGroupId = id;
	}

	private static class SingletonHelper {
		/**
		 * Holder idiom: the instance is created on the first getInstance call, and class loading
		 * makes that creation thread-safe.
		 */
		private static final VideoController INSTANCE = new VideoController();
	}

	public String uri() {
		return uri(false);
	}

	public String uri(boolean workMode) {
		if (mVideoServer.length() == 0) {
			fetchServer();
		}

		// Same layout as chatRoomUri, with groupId=mGroupId in place of chatMediaRoom.
		return mVideoServer + "/live?oauth_token=" + token()
				+ "&oauth_token_secret=" + secret() + "&groupId=" + mGroupId
				+ "&workmode=" + (workMode ? "yes" : "no") + "/" + uid();
	}

	public String videoCodeUri(int workMode, String orderCode,String roomId) {
		MLog.i(TAG, "videoCodeUri "+"roomid = " +roomId + "orderCode = "+orderCode);
		if (mVideoServer.length() == 0) {
			fetchServer();
		}
		// workMode is printed as the given number, for example workmode=1, unlike the yes/no of
		// the boolean builders.
		return mVideoServer + "/live" + "?oauth_token=" + token()
				+ "&oauth_token_secret=" + secret() + "&chatMediaRoom="+roomId+"&orderCode=" + orderCode
				+ "&workmode=" + workMode + "/" + uid();
	}
}
