/*
 * Keeps one task's offline video uploads whose state is not 1 in an in-memory list and shows each
 * as a row with progress and a start/cancel action. The list is filled from the API's upload
 * database when the adapter is built. After that it is kept current by an observer registered with
 * the shared API: start and progress events for this task's videos update or append entries, and
 * success events remove them. Every view refresh and tab-title update is posted to a main-looper
 * Handler, so they run on the UI thread whichever thread reports the event. unregisterObserver
 * undoes the registration made in the constructor.
 */
package com.android.shuguotalk.adapter;

import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.logger.MLog;
import com.android.shuguotalk.R;
import com.android.shuguotalk.TalkEnvironment;
import com.android.shuguotalk.activity.VideoListActivity;
import com.android.shuguotalk_lib.api.API;
import com.android.shuguotalk_lib.upload.IUploadObserver;
import com.android.shuguotalk_lib.upload.UploadFileInfo;
import com.android.shuguotalk_lib.upload.UploadOfflineVideoInfo;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Rows come from uploadList, which starts null and is created once by setUploadList. After that it
 * is only cleared, refilled or edited in place, so the observer and getView always work on the
 * same list object.
 */
public class NotCompleteAdapter  extends BaseFlagAdapter{

	/**  没有上传完成的文件列表 */
	List<UploadOfflineVideoInfo> uploadList = null;
	/**  对应taskNo */
	private String taskNo = null;
	/**  API */
	private API uploadApi = null;
	  
	/** 28673: 刷新列表, 28674: 刷新tab名 */
	private Handler handler = new Handler(Looper.getMainLooper()){
		@Override
		public void handleMessage(Message msg) {
			// For 28674 the count is read when the message is handled, not when it was sent, so
			// queued messages all show the latest size. For example, three rows give the tab
			// string followed by "(3)".
			switch (msg.what) {
			case 28673:
				notifyDataSetChanged();
				break; 
			case 28674:
				//刷新父Activity tab名
				if(activity!=null){
					String tab = activity.getString(R.string.video_tab_not_complete); 
					int count = (int) NotCompleteAdapter.this.getCount();
					activity.updateTabName(1, tab+"("+count+")");
				}
				break;
			default:
				break;
			}
		}; 
	};
	
	/**
	 * None of these methods touches the views directly; each edits uploadList and posts the
	 * refresh to the main-looper handler.
	 */
	private IUploadObserver uploadObserver = new IUploadObserver(){

		@Override
		public void onFailed(UploadFileInfo fileInfo, int what) {

		}

		@Override
		public void onSuccess(UploadFileInfo fileInfo) {
			// Entries are matched through List.indexOf, so an incoming fileInfo counts as present
			// only if equals matches a listed entry. Removing it also changes the tab count.
			int fileIndex = uploadList.indexOf(fileInfo);
			if (fileIndex >= 0) {
				uploadList.remove(fileIndex);
				notifyTabCount();

			}
			// Removing any pending 28673 before sending folds a burst of callbacks into a single
			// notifyDataSetChanged. The same pairing is used after every list change.
			handler.removeMessages(28673);
			handler.sendEmptyMessage(28673);

		}

		// Returns true only for an UploadOfflineVideoInfo whose task number equals this adapter's.
		// taskNo must be non-null, because equals is called on it.
		private boolean isThisTasksVideo(UploadFileInfo fileInfo) {
			return fileInfo instanceof UploadOfflineVideoInfo
					&& taskNo.equals(((UploadOfflineVideoInfo) fileInfo).getTaskNo());
		}

		@Override
		public void onProgress(UploadFileInfo fileInfo, int percent) {
			// Progress for this task's offline video is added when unseen; other files are
			// skipped.
			if (!isThisTasksVideo(fileInfo)) {
				return;
			}
			// Storing the incoming object in place of the matched one means getView then reads its
			// current byte count and state.
			int fileIndex = uploadList.indexOf(fileInfo);
			if (fileIndex >= 0) {
				//更新
				uploadList.set(fileIndex, (UploadOfflineVideoInfo) fileInfo);
			}else{
				//不存在，添加
				uploadList.add((UploadOfflineVideoInfo)fileInfo);
				notifyTabCount();
			}
			handler.removeMessages(28673);
			handler.sendEmptyMessage(28673);
		}

		@Override
		public void onStartUpload(UploadFileInfo fileInfo) {
			if (!isThisTasksVideo(fileInfo)) {
				return;
			}
			int fileIndex = uploadList.indexOf(fileInfo);
			MLog.i("NotCompleteAdapter", "onStartUpload index = "+fileIndex);
			// This is the same update-or-append as onProgress, so an upload started after the
			// adapter was built appears without reloading from the database.
			if (fileIndex >= 0) {
				//更新
				uploadList.set(fileIndex, (UploadOfflineVideoInfo) fileInfo);
			}else{
				//不存在，添加
				uploadList.add((UploadOfflineVideoInfo)fileInfo);
				notifyTabCount();
			}
			handler.removeMessages(28673);
			handler.sendEmptyMessage(28673);
		}

		@Override
		public void onCancelUpload(UploadFileInfo fileInfo) {
		}

	};


	/**
	 * UI主界面
	 */
	VideoListActivity activity;

	/**
	 * loadUploads runs before registerObserver, so uploadList exists before any callback can call
	 * indexOf on it. The tab count is posted only after the initial load.
	 */
	public NotCompleteAdapter(VideoListActivity activity, String taskNo) {
		super();
		this.activity = activity;
		this.taskNo = taskNo;
		uploadApi = TalkEnvironment.getInstance().getApi();
		loadUploads();
		uploadApi.registerObserver(uploadObserver);
		
		notifyTabCount();
	}

	/** The list goes: its uploads are no longer followed. */
	public void unregisterObserver() {
		uploadApi.unregisterObserver(uploadObserver);
	}


	/**
	 * The existing list object is reused when there is one. A null argument throws from addAll.
	 */
	private void setUploadList(List<UploadOfflineVideoInfo> list){
		if(uploadList!=null){
			uploadList.clear();
		}else{
			uploadList = new ArrayList<UploadOfflineVideoInfo>();
		}
		uploadList.addAll(list);

		handler.removeMessages(28673);
		handler.sendEmptyMessage(28673);
	}

	/**
	 * 提示刷新tab名字
	 */
	private void notifyTabCount(){
		handler.sendEmptyMessage(28674);

	}

	private void loadUploads(){
		setUploadList(loadOfflineVideosByTaskNo(taskNo));
	}

	/**
	 * Returns null only while the list has not been created; otherwise an out-of-range position
	 * throws, as List.get does.
	 */
	public UploadOfflineVideoInfo getUpload(int position){
		if(uploadList!=null){
			return uploadList.get(position); 
		}else{
			return null;
		}
	}


	/**
	 * Copies every stored offline upload from the API's database map and keeps those whose state
	 * is not 1 and whose task number equals the argument. A null map yields an empty list. The
	 * local map shadows the field of the same name, and the field is not touched here.
	 */
	public List<UploadOfflineVideoInfo> loadOfflineVideosByTaskNo(String taskNo) {
		List<UploadOfflineVideoInfo> completeList =
				new ArrayList<UploadOfflineVideoInfo>();
		Map<Long, UploadOfflineVideoInfo> uploadList = TalkEnvironment.getInstance()
				.getApi().loadOfflineVideoUploadDB();
		List<UploadOfflineVideoInfo> fileList = null;
		if (uploadList != null) {
			// 有离线文件，获取离线文件信息
			fileList = new ArrayList<UploadOfflineVideoInfo>(uploadList.values());
		} else {
			fileList = new ArrayList<UploadOfflineVideoInfo>();
		}
		for (int i = 0; i < fileList.size(); i++) {
			UploadOfflineVideoInfo uploadInfo = fileList.get(i);
			MLog.i("NotCompleteAdapter", 
					"getOfflineVideoByTaskNo state = " + uploadInfo.getState());
			
			// 状态1为已上传完成
			if (uploadInfo.getState() != 1
					&& taskNo.equals(uploadInfo.getTaskNo())) {
				MLog.i("NotCompleteAdapter",
						"video manager uploadFile = "
								+ uploadInfo.getLocalPath());
				MLog.i("NotCompleteAdapter",
						"video manager uploadFile type = "
								+ uploadInfo.getUploadType());
				completeList.add(uploadInfo);
			}
		}

		return completeList;
	}


	@Override
	public int getCount() {
		if(uploadList!=null){
			return uploadList.size();
		}else{
			return 0;
		}
	}

	@Override
	public Object getItem(int position) {
		return getUpload(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * The click listener is attached only when a row is inflated, and it reads holder.upload at
	 * click time. Because holder.upload is rebound on every call, a recycled row acts on the
	 * upload it currently shows.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final NotCompleteItemHolder holder;
		final UploadOfflineVideoInfo upload = getUpload(position);
		if (convertView != null) {
			holder = (NotCompleteItemHolder) convertView.getTag();
		} else {
			convertView = LayoutInflater.from(activity)
					.inflate(R.layout.list_item_video_not_complete, null);
			holder = new NotCompleteItemHolder(convertView);
			convertView.setTag(holder);

			MLog.i("NotCompleteAdapter", "isUploading  set onclick");
			holder.actionButton.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					MLog.i("NotCompleteAdapter", "isUploading  onClick");
					// The tap toggles: while the API reports the file idle it retries the upload
					// and shows the cancel label; otherwise it cancels and shows the upload label.
					if(!uploadApi.isUploading(holder.upload.getFileId())){
						uploadApi.retryUpload(holder.upload, true);
						holder.actionButton.setText(R.string.btn_upload_cancel);
					}else{
						MLog.i("NotCompleteAdapter", "isUploading true cancel upload");
						uploadApi.cancelUpload(holder.upload.getFileId(), false);
						holder.actionButton.setText(R.string.btn_upload);
					}  
				}
				 
			});

		}
		holder.upload = upload;

		if (upload != null) {
			holder.upperText.setText(activity.getString(R.string.str_video_list_upper, upload.getReferUserName() + "(" + upload.getReferUserCode() + ")"));
			holder.ctimeText.setText(activity.getString(R.string.str_video_list_ctime, upload.getCreateTime()));
			// A zero file size makes this division give NaN or Infinity; the bar then takes the
			// cast value.
			float progress = upload.getCurrentByte() * 100.0F
					/ upload.getFileSize();
			// "#.#" keeps at most one decimal and drops a trailing zero. For example, 1 of 3 bytes
			// gives 33.33..., shown as "33.3 %" with the bar at 33, while 512 of 2048 gives "25
			// %".
			DecimalFormat decimalFormat=new DecimalFormat("#.#");
			String p = decimalFormat.format(progress);
			holder.progressBar.setProgress((int) progress);
			holder.progressText.setText(p + " %");
			if(upload.getState() == 1&&
					holder.actionButton.getVisibility()!=View.INVISIBLE){
				holder.actionButton.setVisibility(View.INVISIBLE);
			}
			//正在上传，就弹出取消
			if(!uploadApi.isUploading(upload.getFileId())){
				holder.actionButton.setText(R.string.btn_upload);
			}else{
				holder.actionButton.setText(R.string.btn_upload_cancel);
			}
		}
		return convertView;
	}

	class NotCompleteItemHolder {
		TextView upperText;
		TextView ctimeText;
		TextView progressText;
		SeekBar progressBar;
		TextView actionButton;
		/** 当前行对应的上传文件 */
		UploadOfflineVideoInfo upload;

		/**
		 * The row's views are looked up once per inflated layout. The action text is underlined
		 * and starts visible.
		 */
		public NotCompleteItemHolder(View convertView) {
			upperText = (TextView) convertView.findViewById(R.id.upper);
			ctimeText = (TextView) convertView.findViewById(R.id.ctime);
			progressText = (TextView) convertView
					.findViewById(R.id.progress_tx);
			progressBar = (SeekBar) convertView.findViewById(R.id.video_seekbar);
			actionButton = (TextView) convertView.findViewById(R.id.btn_action);
			actionButton.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
			actionButton.setVisibility(View.VISIBLE);
		}
	}
}
