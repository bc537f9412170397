/*
 * Shows one page at a time of a task's videos, fetched from the server as JSON objects. loadPage
 * posts the task number, the account tokens, the page and the page size. ListResponseHandler
 * parses the reply, replaces the rows and stores the page numbers the server reports. It then
 * tells the fragment callback which page buttons to enable, the "current/total" text and the total
 * count. isSelectable and isMultiple act as next-page and previous-page requests based on those
 * stored numbers, and the constructor requests page 1 right away.
 */
package com.android.shuguotalk.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.logger.MLog;
import com.android.shuguotalk.R;
import com.android.shuguotalk.TalkEnvironment;
import com.android.shuguotalk.activity.VideoListActivity;
import com.android.shuguotalk.fragment.VideoListFragment;
import com.android.shuguotalk_lib.net.AsyncHttpClient;
import com.android.shuguotalk_lib.net.AsyncHttpResponseHandler;
import com.android.shuguotalk_lib.net.HttpURLs;
import com.android.shuguotalk_lib.net.RequestParams;
import com.android.shuguotalk_lib.netstate.NetworkStateReceiver;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * currentPage, totalPages and totalCount change only when a response parses. Until then they hold
 * 1, 1 and 0, so a paging call made before any reply reloads page 1.
 */
public class VideoListAdapter extends BaseFlagAdapter {
	/** json item list */
	List<JSONObject> items;
	/**  对应taskNo */
	private String taskNo = null;
	/**  当前页数 */
	private int currentPage = 1;
	/**  分页大小 */
	private int pageSize = 10;
	/**  分页总页数 */
	private int totalPages = 1;
	/**  总条目数 */
	private int totalCount = 0;
	
	
	/**
	 * UI主界面
	 */
	VideoListActivity activity;
	/**
	 * 回调对象，用于update上一页、下一页、分页
	 */
	VideoListFragment.UpdatePageInfo callback;
	
	public VideoListAdapter(VideoListActivity activity, String taskNo, VideoListFragment.UpdatePageInfo callback) {
		super();
		this.activity = activity;
		this.taskNo = taskNo;
		this.callback = callback;
		refreshPageButtons();
	}
	
	/**
	 * This helper and the two button helpers below do nothing when no callback was given.
	 */
	private void updatePageText(String text){
		if(this.callback!=null){ 
			callback.updatePage(text);
		}
	}
	
	/**
	 * One list object is kept, cleared and refilled, and the view redraws at once. A null argument
	 * throws from addAll.
	 */
	private void setItems(List<JSONObject> list){
		if(items!=null){
			items.clear();
		}else{
			items = new ArrayList<JSONObject>();
		}
		items.addAll(list);
		notifyDataSetChanged();
	}
	
	private void updatePreBtnState(boolean available){
		if(this.callback!=null){ 
			callback.updatePreBtnState(available);
		}
	}
	
	private void updateNextBtnState(boolean available){
		if(this.callback!=null){ 
			callback.updateNextBtnState(available);
		}
	}
	
	private void refreshPageButtons(){
		loadPage(currentPage);
	}
	
	public JSONObject getJsonItem(int position){
		if(items!=null){
			return items.get(position);
		}else{
			return null;
		}
	}

	/** 加载下一页，已是最后一页时重新加载当前页 */
	@Override
	public boolean isSelectable() {
		// On page 2 of 5 this enables next and requests page 3; on page 5 of 5 it requests page 5
		// again and disables next. The return value tells whether a different page was requested.
		// currentPage itself moves only when the reply arrives.
		if(currentPage>=totalPages){
			loadPage(currentPage);
			updateNextBtnState(false);
			return false;
		}else{
			updateNextBtnState(true); 
			loadPage(currentPage + 1);
			return true;
		}
	}
	/** 加载上一页，已是第一页时重新加载当前页 */
	@Override
	public boolean isMultiple() {
		// On page 1 the previous button is left as it is; the response handler sets it from the
		// reply.
		if(currentPage <= 1){
			loadPage(currentPage);
			return false;
		}else{
			updatePreBtnState(true);
			loadPage(currentPage-1);
			return true;
		}
	}
	
	public void loadPage(int page){
		// Without a network the request is dropped silently: no dialog is shown, no callback runs,
		// and the rows and page numbers stay as they were.
		if(!NetworkStateReceiver.getReceiver().isNetworkAvailable()){
			return;
		}
		// Both onSuccess and onFailure of the handler hide this dialog.
		activity.showProgressDialog(R.string.wait_str_update_video_list);
		AsyncHttpClient mVideoListClient = new AsyncHttpClient();
		ListResponseHandler videoListHandle = new ListResponseHandler();
		String url = HttpURLs.getAPIAddress("&mod=MobileUserMediaFile&act=findHistoryListByTaskNo");
		RequestParams params = new RequestParams();
		params.put("taskNo", taskNo);
		params.put("oauth_token", TalkEnvironment.getInstance().
				getAccount().getToken());
		params.put("oauth_token_secret", TalkEnvironment.getInstance().
				getAccount().getTokenSecret());
		params.put("page", Integer.toString(page));
		params.put("size", Integer.toString(pageSize));
		
		MLog.i("CompleteAdapter", "http request params: taskNo=" + taskNo + ", page=" + page + ", size=" + pageSize);
		MLog.i("CompleteAdapter", "http url : " + url);
		// The call returns before the reply arrives; the rows change later, in
		// ListResponseHandler.
		mVideoListClient.post(url, params, videoListHandle);
	}
	
	
	@Override
	public int getCount() {
		return items == null ? 0 : items.size();
	}
	
	
	@Override
	public Object getItem(int position) {
		return getJsonItem(position);
	}
	
	
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	
	@Override
	public View getView(final int position, View convertView,
			ViewGroup parent) {
		VideoItemHolder videoItemHolder;
		if (convertView != null) {
			videoItemHolder = (VideoItemHolder) convertView.getTag();
		} else {
			convertView = LayoutInflater.from(activity)
					.inflate(R.layout.list_item_video, null);
			videoItemHolder = new VideoItemHolder(convertView);
			convertView.setTag(videoItemHolder);
		}
		JSONObject jsonObj = getJsonItem(position);
		if(jsonObj!=null){
			try {
				//上传人
				videoItemHolder.upperText.setText(
						activity.getString(R.string.str_video_list_upper, 
								jsonObj.getString("sharUserName")));
				//结束
				videoItemHolder.endTimeText.setText(
						activity.getString(R.string.str_video_list_etime, 
								jsonObj.getString("ctime")));
				//开始录制时间
				SimpleDateFormat formatter = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss"); 
				// timing arrives as a string and is parsed as a whole number of milliseconds,
				// matching the millisecond value from Date.getTime and the division by 1000 below.
				long duration = Long.parseLong(jsonObj.getString("timing"));
				try {
					// The start is ctime minus the duration, so a timing of 90000 puts the start
					// 90 seconds before ctime. A ParseException skips only this line of the row.
					long cstartTime = formatter.parse(jsonObj.getString("ctime")).getTime() - duration;
					String startDate = formatter.format(new Date(cstartTime));
					videoItemHolder.ctimeText.setText(
							activity.getString(R.string.str_video_list_ctime, 
									startDate));
				} catch (ParseException e) {
					e.printStackTrace();
				}
				
				
				// For example, 3725000 ms gives 3725 s: second 5, then 62 total minutes, which
				// split into minute 2 and hour 1, shown as "01:02:05". The variable hour briefly
				// holds the total minutes.
				int timeSec = (int) (duration / 1000);
				int second = timeSec%60;
				int hour = timeSec/60;
				int minute = hour%60;
				hour = hour / 60;
				
				String duraStr = String.format("%02d:%02d:%02d", hour, minute, second);
				videoItemHolder.durationText.setText(
						activity.getString(R.string.str_video_list_duration, 
								duraStr));
				//上传type
				MLog.i("CompleteAdapter", "upload type = " + jsonObj.getString("uploadType"));
				// Only the exact value "online" picks the online label; any other value shows the
				// offline label.
				if(jsonObj.getString("uploadType").equals("online")){
					videoItemHolder.uploadTypeText.setText(
							activity.getString(R.string.str_video_list_uploadtype, 
									activity.getString(R.string.str_video_type_online)));
				}else{
					videoItemHolder.uploadTypeText.setText(
							activity.getString(R.string.str_video_list_uploadtype, 
									activity.getString(R.string.str_video_type_offline)));
				}
				//文件名字
				String url = jsonObj.getString("downloadUrl");
				// Keeps the text after the last "/", so "x/y/clip.mp4" gives "clip.mp4". With no
				// "/", lastIndexOf returns -1 and the whole string is kept.
				String filename = url.substring(url.lastIndexOf("/")+1);
				MLog.i("CompleteAdapter", "upload filename  = " + filename);
				videoItemHolder.showNameText.setText(
						activity.getString(R.string.str_video_list_show_name, 
								filename));
				
			} catch (JSONException e) {
				// A missing key throws JSONException, which stops filling the row at that field.
				e.printStackTrace();
			}
		}
		return convertView;
	}
	
	class VideoItemHolder {
		TextView upperText;
		TextView ctimeText;
		TextView endTimeText;
		TextView durationText;
		TextView uploadTypeText;
		TextView showNameText;
		public VideoItemHolder(View convertView) {
			this.upperText = (TextView) convertView.findViewById(R.id.upper);
			this.ctimeText = (TextView) convertView
					.findViewById(R.id.ctime);
			this.endTimeText = (TextView) convertView
					.findViewById(R.id.endtime);
			this.durationText = (TextView) convertView
					.findViewById(R.id.duration);
			this.uploadTypeText = (TextView) convertView
					.findViewById(R.id.uploadtype); 
			this.showNameText = (TextView) convertView
					.findViewById(R.id.show_name);
		}
	}
	
	/**
	 * 获取视频列表后处理接口
	 */
	private class ListResponseHandler extends AsyncHttpResponseHandler {
		@Override
		public void onFailure(Throwable error, String content) {
			// 实现AsyncHttpResponseHandler的回调方法，如果服务器没有正确处理传过来的数据，就会来到这里
			super.onFailure(error, content);
			// On failure only the dialog is hidden; the rows and page numbers keep their last
			// values.
			if (VideoListAdapter.this.activity != null) {
				VideoListAdapter.this.activity.hideProgressDialog(
						R.string.wait_str_update_video_list);
			} 
		}
		
		@Override
		public void onSuccess(String content) {
			// 实现AsyncHttpResponseHandler的回调方法，如果服务器正确的接收了传过来的数据，并且响应了，就会来到这里
			if (VideoListAdapter.this.activity != null) {
				VideoListAdapter.this.activity.hideProgressDialog(
						R.string.wait_str_update_video_list);
			}

			MLog.i("CompleteAdapter", "mVideoListHandle:" + content);
			try {
				
				List<JSONObject> newVideoData = new ArrayList<JSONObject>();
				// The reply must be an object whose data object carries totalPages and nowPage as
				// strings, count as an int and its own data array of video objects. A missing
				// piece throws before setItems, so the rows stay as they were. Page fields parsed
				// before the failure are already stored.
				JSONObject rt = new JSONObject(content);
				rt = rt.getJSONObject("data");
				totalPages = Integer.parseInt(rt.getString("totalPages"));
				String z=rt.getString("nowPage");
				currentPage = Integer.parseInt(z);
				totalCount = rt.getInt("count");
				JSONArray videoListArr = rt.getJSONArray("data");
				MLog.i("CompleteAdapter", "mVideoListHandle size :" + videoListArr.length());
				for (int i = 0; i < videoListArr.length(); i++) {
					JSONObject videoObj = videoListArr.getJSONObject(i);
					newVideoData.add(videoObj);
				}
				
				//刷新
				setItems(newVideoData);
				
				//更新Page按钮状态
				updatePreBtnState(currentPage > 1);
				// For example, page 1 of 3 disables previous, enables next and sets the text to
				// "1/3".
				updateNextBtnState(currentPage < totalPages);
				//描述文本
				updatePageText(currentPage+"/"+totalPages);
				
				// 接口回调
				if (VideoListAdapter.this.callback == null){ 
					// Only the total-count update depends on this check; the helpers above check
					// the callback themselves.
					return;
				}
				VideoListAdapter.this.callback.updateTotalCount(totalCount);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
