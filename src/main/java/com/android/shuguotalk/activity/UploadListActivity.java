/*
 * Lists the current user's upload records from the upload store, keeps them in step with upload
 * callbacks, and lets the user start an upload or delete a selection. onCreate registers this
 * activity as an upload observer, fills the shared uploadInfoList from api.loadUploadDB, sorts it
 * newest first and binds it to UploadListAdapter; onDestroy unregisters the observer. The adapter
 * never holds uploadInfoList itself, only a copy filtered by user ID through handleData, which
 * notifyDataChanged rebuilds on each refresh. The selected list of file IDs drives switchMode,
 * which swaps the upload button for the delete bar while any row is checked.
 */
package com.android.shuguotalk.activity;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.logger.MLog;
import com.android.shuguotalk.AppUtil;
import com.android.shuguotalk.R;
import com.android.shuguotalk.TalkEnvironment;
import com.android.shuguotalk.config.AppConfig;
import com.android.shuguotalk.dialog.BaseDialog;
import com.android.shuguotalk.dialog.ConfirmDialog;
import com.android.shuguotalk.dialog.ListDialog;
import com.android.shuguotalk.manager.Navigator;
import com.android.shuguotalk.view.RoundImageView;
import com.android.shuguotalk.view.ScrollForeverTextView;
import com.android.shuguotalk_lib.api.API;
import com.android.shuguotalk_lib.upload.IUploadObserver;
import com.android.shuguotalk_lib.upload.UploadFileInfo;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.fenvavia.poc.configuration.Configuration;

public class UploadListActivity extends BaseActivity implements View.OnClickListener, IUploadObserver {

	private static final String TAG = "UploadListActivity";
	
	private ListView uploadList;
	private API api;
	/**
	 * Map of file ID to upload record as returned by the store; initData replaces it wholesale.
	 */
	private Map<Long, UploadFileInfo> uploadInfoMapList = new HashMap<Long, UploadFileInfo>();
	/**
	 * Master list of every record on this screen, kept newest first by create time; callbacks add,
	 * update or remove entries here before refreshing the adapter.
	 */
	private List<UploadFileInfo> uploadInfoList = new ArrayList<UploadFileInfo>();
	private UploadListAdapter mAdapter;
	private Button uploadBtn , deleteBtn, checkAll ;
	private LinearLayout deleteLay ;

	/**
	 * File IDs of checked rows, shared by the checkbox listeners, the select-all button,
	 * switchMode and the delete dialog.
	 */
	private List<Long> selected = new ArrayList<Long>();

	/**
	 * Builds a new list of only the records whose user ID equals the configured user ID, keeping
	 * their order, so adapter positions follow uploadInfoList order; null or empty input gives an
	 * empty list.
	 */
	private List<UploadFileInfo> handleData(List<UploadFileInfo> info) {
		List<UploadFileInfo> result = new ArrayList<UploadFileInfo>();
		if (null != info && info.size() > 0) {
			for (int i = 0; i < info.size(); i++) {
				if (info.get(i).getuId().equals(Configuration.getInstance().getUserID())) {
					result.add(info.get(i));
				}
			}
		}
		return result;
	}
	
	private void initData() {
		// The store's result may be null, in which case the check below leaves uploadInfoList
		// empty.
		uploadInfoMapList = api.loadUploadDB();
		MLog.i(TAG, "initData: uploadInfoMapList==" + uploadInfoMapList );
		if (null != uploadInfoMapList && uploadInfoMapList.size() > 0) {
			// HashMap iteration order is unspecified, so the sort that follows is what fixes the
			// display order.
			for (Long id : uploadInfoMapList.keySet()) {
				uploadInfoList.add(uploadInfoMapList.get(id));
			}
		}
		//根据创建时间排序
		sortByUploadTime();
	}
	
	/**
	 * The adapter holds the separate list produced by handleData, so changes to uploadInfoList
	 * only reach the screen after this rebuilds and resets that copy.
	 */
	private void notifyDataChanged() {
		if (null != mAdapter) {
			mAdapter.setUploadInfoList(handleData(uploadInfoList));
			mAdapter.notifyDataSetChanged();
		}
		if (uploadInfoList.size() >= 0) {
			hideNoDate();
		} else {
			showNoDate();
		}
	}

	/**
	 * Must run after initData, because the adapter is seeded from uploadInfoList straight away.
	 */
	private void setupView() {
		uploadList = (ListView)findViewById(R.id.upload_list);
		MLog.i(TAG, "setupView: uid===" + Configuration.getInstance().getUserID());
		mAdapter = new UploadListAdapter();
		uploadList.setAdapter(mAdapter);
		mAdapter.setUploadInfoList(handleData(uploadInfoList));
		mAdapter.notifyDataSetChanged();
		
		uploadBtn = (Button) findViewById(R.id.upload_btn);
		uploadBtn.setOnClickListener(this);
		
		deleteLay = (LinearLayout) findViewById(R.id.delete_lay);
		deleteBtn = (Button) findViewById(R.id.delete_btn);
		deleteBtn.setOnClickListener(this);
		checkAll = (Button) findViewById(R.id.choose_all_btn);
		checkAll.setOnClickListener(this);

		uploadList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Position indexes the adapter's filtered list, so it maps to the user's own
				// records rather than to uploadInfoList.
				final UploadFileInfo fileInfo = mAdapter.getItem(position);
				MLog.i(TAG, "onItemClick:"+fileInfo);

				Navigator.startUploadDetail(UploadListActivity.this, fileInfo.getFileType(), fileInfo.getFileId());
			}
		});
	}

	/**
	 * On confirm, deletes the selected IDs from the store, drops matching entries from
	 * uploadInfoList, clears the selection and refreshes; switchMode runs after selected.clear so
	 * the delete bar is hidden again.
	 */
	private void showDeleteDialog() {
		final ConfirmDialog dialog = new ConfirmDialog(this);
		dialog.setActionListener(new BaseDialog.DialogListener() {
			@Override
			public boolean onPositiveClick() {
				api.deleteUpload(selected);
				MLog.i(TAG, "onPositiveClick:uploadInfoList== " + uploadInfoList.size());
				for(int i=0; i<selected.size();i++) {
					for(int j=0; j<uploadInfoList.size();j++) {
						if(uploadInfoList.get(j).getFileId() == selected.get(i))
							uploadInfoList.remove(j);
					}
				}
				MLog.i(TAG, "onPositiveClick:uploadInfoList1111== " + uploadInfoList.size());
				selected.clear();
				switchMode();
				notifyDataChanged();

				return true;
			}

			@Override
			public void onDialogDismiss(boolean isOutsideTouched) {
			}

			@Override
			public boolean onNagitiveClick() {
				return true;
			}
		});
		// The confirmation text is given the number of selected IDs.
		dialog.showDeleteConfirm(getString(R.string.tip_sure_to_delete_mulite_data,""+selected.size()));
	}
	
	/**
	 * Offers image, video and recording; each choice opens the detail screen with file ID 0L
	 * rather than an existing record's ID.
	 */
	private void showSelectDialog() {
		String[] stringArrayList = new String[]{
				getString(R.string.attach_image), getString(R.string.attach_video), getString(R.string.attach_record)
		};
		final ListDialog listDialog = new ListDialog(this);
		listDialog.show2(getString(R.string.str_upload),stringArrayList,new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int which, long id) {
				// The index follows the order of the array above: 0 image, 1 video, 2 recording.
				switch (which) {
				case 0:
					Navigator.startUploadDetail(UploadListActivity.this, "image", 0L);
					break;
				case 1:
					Navigator.startUploadDetail(UploadListActivity.this, "video", 0L);
					break;
				case 2:
					Navigator.startUploadDetail(UploadListActivity.this, "recording", 0L);
					break;
				default:
					break;
				}
				listDialog.dismiss();
			}
		});
	}


	/**
	 * Binds the filtered records to list_item_upload rows, reusing row views through ViewHolder
	 * tags.
	 */
	class UploadListAdapter extends BaseAdapter {

		/**
		 * Shadows the activity's list of the same name and holds whatever setUploadInfoList was
		 * last given, normally the output of handleData.
		 */
		private List<UploadFileInfo> uploadInfoList = new ArrayList<UploadFileInfo>();
		public void setUploadInfoList(List<UploadFileInfo> infoList) {
			uploadInfoList = infoList;
		}
		final int redColor ;//上传失败提示颜色
		final int greenColor;//上传成功提示颜色
		final int normalColor;//上传中字体颜色
		/**
		 * Bounds are set in the constructor because setCompoundDrawables draws with a drawable's
		 * existing bounds.
		 */
		final Drawable imageD, videoD, audioD;//标题前图标
		final int drawablePadding;
		public UploadListAdapter() {
			Resources res = getResources();
			redColor = res.getColor(android.R.color.holo_red_light);
			greenColor = res.getColor(android.R.color.holo_green_light);
			normalColor = res.getColor(R.color.main_text_color);
			imageD = res.getDrawable(R.mipmap.image_local_gellery);
			videoD = res.getDrawable(R.mipmap.image_local_video);
			audioD = res.getDrawable(R.mipmap.img_take_recording);
			imageD.setBounds(0, 0, imageD.getMinimumWidth(), imageD.getMinimumHeight());
			videoD.setBounds(0, 0, videoD.getMinimumWidth(), videoD.getMinimumHeight());
			audioD.setBounds(0, 0, audioD.getMinimumWidth(), audioD.getMinimumHeight());
			drawablePadding = res.getDimensionPixelOffset(R.dimen.common_padding_10dp);
		}

		@Override
		public int getCount() {
			return uploadInfoList == null ? 0 : uploadInfoList.size();
		}

		@Override
		public UploadFileInfo getItem(final int position) {
			return uploadInfoList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Position doubles as the item ID; file IDs are read through getItem instead.
			return position;
		}

		@Override
		public View getView(int i, View view, ViewGroup parent) {
			// A recycled view already carries its ViewHolder as tag; a new one is inflated and
			// tagged, and the compound padding is set once per inflated view.
			ViewHolder viewHolder ;
			if (view != null) {
				viewHolder = (ViewHolder) view.getTag();
			} else {
				view = LayoutInflater.from(UploadListActivity.this).inflate(R.layout.list_item_upload, null);
				viewHolder = new ViewHolder(view);
				view.setTag(viewHolder);
				viewHolder.title.setCompoundDrawablePadding(drawablePadding);
			}
			final UploadFileInfo fileInfo = getItem(i);
			MLog.i(TAG, "i="+i+","+fileInfo);
			if (null != fileInfo) {
				// Matching uses contains rather than equals, so any type string containing the
				// word selects that branch.
				if (fileInfo.getFileType().contains("image")) {
					viewHolder.icon.setImageUrl(UploadListActivity.this, fileInfo.getLocalPath(), R.mipmap.default_icon_image);
					viewHolder.title.setCompoundDrawables(imageD, null, null, null);
				} else if (fileInfo.getFileType().contains("video")) {
					viewHolder.icon.setImageBitmap(AppUtil.getVideoFrame(fileInfo.getLocalPath()));
					viewHolder.title.setCompoundDrawables(videoD, null, null, null);
				} else if (fileInfo.getFileType().contains("recording")) {
					viewHolder.icon.setImageUrl(UploadListActivity.this, null, R.mipmap.default_icon_audio);
					viewHolder.title.setCompoundDrawables(audioD, null, null, null);
				}
				viewHolder.fileSize.setText(AppUtil.formatFileSize(fileInfo.getFileSize()));
				viewHolder.title.setText(fileInfo.getDes());
				int state = fileInfo.getState();
				viewHolder.time.setText(fileInfo.getCreateTime());
				// state 4: waiting to upload
				if(4 != fileInfo.getState()) {
					viewHolder.btn_cancel.setText(R.string.menu_cancel);
				}else {
					viewHolder.btn_cancel.setText(R.string.str_upload_file_waiting);
				}
				// The listener is replaced before setChecked below, so restoring the checked state
				// fires this record's listener and not one left from the recycled row's previous
				// record.
				viewHolder.checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton compoundButton, boolean isSelect) {
						MLog.i(TAG, "onCheckedChanged:"+isSelect+","+fileInfo.getDes());
						if(isSelect && !selected.contains(fileInfo.getFileId())) {
							selected.add(fileInfo.getFileId());
						}else if(!isSelect && selected.contains(fileInfo.getFileId())) {
							selected.remove(Long.valueOf(fileInfo.getFileId()));
						}
						switchMode();
					}
				});
				// Check state comes from selected, not from the recycled view, so selection
				// survives scrolling.
				viewHolder.checkbox.setChecked(selected.contains(fileInfo.getFileId()));
				viewHolder.btn_cancel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						MLog.i(TAG, "btn_cancel onclick fileinfo.state " + fileInfo.getState() + "fileInfo.id" + fileInfo.getFileId());
						// State 3 is set locally before cancelling; onProgress later removes a
						// listed record that reports state 3.
						fileInfo.setState(3);
						api.cancelUpload(fileInfo.getFileId(), false);
					}
				});
				MLog.i(TAG, "getView: state ==" + state);
				// States 1 and 2 are finished: 1 shows green success text, 2 red failure text, and
				// the row offers its checkbox instead of the cancel button.
				if((1 == state) || (2 == state)) {
					viewHolder.progressBar.setVisibility(View.GONE);
					viewHolder.result.setText(state == 1 ? R.string.str_upload_success : R.string.str_upload_failed);
					viewHolder.result.setTextColor(state == 1 ? greenColor : redColor);
					viewHolder.checkbox.setVisibility(View.VISIBLE);
					viewHolder.btn_cancel.setVisibility(View.INVISIBLE);
				}else {
					// For example, 1000 of 3000 bytes gives 33.333, formatted as "33.3". The bar
					// then gets the integer part, 33. With 512 of 2048 bytes the text is "25",
					// with no fraction, and the bar gets 25.
					DecimalFormat df = new DecimalFormat("#.#");
					float percent = fileInfo.getCurrentByte() * 100f / fileInfo.getFileSize();
					String result = df.format(percent);
					viewHolder.progressBar.setVisibility(View.VISIBLE);
					viewHolder.progressBar.setProgress((int) percent);
					viewHolder.result.setText(result + "%");
					viewHolder.result.setTextColor(normalColor);
					// A state -1 row shows the checkbox instead of the cancel button, as finished
					// rows do.
					if(fileInfo.getState() != -1) {
						viewHolder.checkbox.setVisibility(View.INVISIBLE);
						viewHolder.btn_cancel.setVisibility(View.VISIBLE);
					}else {
						viewHolder.checkbox.setVisibility(View.VISIBLE);
						viewHolder.btn_cancel.setVisibility(View.INVISIBLE);
					}
				}
			}
			return view;
		}
	}

	/**
	 * Caches the row's child views so getView and onProgress avoid repeated findViewById calls.
	 */
	private class ViewHolder {
		RoundImageView icon;//图标
		ScrollForeverTextView title;//名称
		TextView result;//上传结果
		TextView time;//上传时间
		TextView fileSize;//文件大小
		CheckBox checkbox;
		ProgressBar progressBar;//进度条
		Button btn_cancel;//取消按钮
		ViewHolder(View view) {
			icon = (RoundImageView) view.findViewById(R.id.upload_icon);
			title = (ScrollForeverTextView) view.findViewById(R.id.upload_des);
			result = (TextView) view.findViewById(R.id.upload_result);
			time = (TextView) view.findViewById(R.id.upload_time);
			fileSize = (TextView) view.findViewById(R.id.file_size);
			checkbox = (CheckBox) view.findViewById(R.id.upload_checkbox);
			progressBar = (ProgressBar) view.findViewById(R.id.upload_pregress);
			btn_cancel = (Button) view.findViewById(R.id.btn_cancel);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setViewContent(R.layout.activity_upload_list);
		setTitleStr(getString(R.string.str_upload));
		// The API must be set before initData, which reads the store through it.
		api = TalkEnvironment.getInstance().getApi();
		api.registerObserver(this);
		initData();
		setupView();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with registerObserver in onCreate so callbacks stop reaching this activity once it
		// is destroyed.
		api.unregisterObserver(this);
	}
	
		
	@Override
	public void onProgress(UploadFileInfo fileInfo, int progress) {
		MLog.v(TAG, "progress == " + progress + "fileinfo.state==" + fileInfo.getState());
		// Removal on any progress event completes the cancel started by a row's cancel button.
		if((3 == fileInfo.getState()) && (uploadInfoList.contains(fileInfo))) {
			uploadInfoList.remove(fileInfo);
			notifyDataChanged();
			return;
		}
		// Only upload type 2 events are shown in this list.
		if (null == fileInfo || fileInfo.getUploadType() != 2) {
			return;
		}
		boolean contain = uploadInfoList.contains(fileInfo);
		if (contain) {
			// Copies state and byte count into the listed record matched by file ID, so the next
			// getView reflects the event.
			for (UploadFileInfo info : uploadInfoList) {
				if (info.getFileId() == fileInfo.getFileId()) {
					info.setState(fileInfo.getState());
					info.setCurrentByte(fileInfo.getCurrentByte());
					break;
				}
			}
		} else {
			// New records go to the top, matching newest-first order, without a full resort.
			uploadInfoList.add(0,fileInfo);
			notifyDataChanged();
		}
		int index = -1;
		// Adapter positions are searched because the adapter's list is filtered; index stays -1
		// for a record of another user.
		for (int i = 0; i < mAdapter.getCount(); i++) {
			if (mAdapter.getItem(i).getFileId() == fileInfo.getFileId()) {
				index = i;
				break;
			}
		}
		// index is the adapter position of the entry, or -1 when it is not shown. The visible
		// row is patched directly, so frequent progress events do not trigger a full list refresh.
		int firstVisiblePosition = uploadList.getFirstVisiblePosition();
		int lastVisiblePosition = uploadList.getLastVisiblePosition();
		if (index >= firstVisiblePosition && index <= lastVisiblePosition) {
			// getChildAt takes a position relative to the first visible row, hence the
			// subtraction.
			ViewHolder holder = (ViewHolder) uploadList.getChildAt(index - firstVisiblePosition).getTag();
			DecimalFormat df = new DecimalFormat("#.#");
			String result = df.format(fileInfo.getCurrentByte() * 100f / fileInfo.getFileSize());
			holder.progressBar.setVisibility(View.VISIBLE);
			// Bar and label use the progress argument directly, while getView derives them from
			// byte counts.
			holder.progressBar.setProgress(progress);
			holder.result.setText(progress + "%");
			holder.result.setTextColor(getResources().getColor(R.color.main_text_color));
			if(fileInfo.getState() != -1) {
				holder.checkbox.setVisibility(View.INVISIBLE);
				holder.btn_cancel.setVisibility(View.VISIBLE);
			}else {
				holder.checkbox.setVisibility(View.VISIBLE);
				holder.btn_cancel.setVisibility(View.INVISIBLE);
			}
		}

	}
	
	@Override
	public void onStartUpload(UploadFileInfo info) {
		MLog.i(TAG, "onStartUpload: fileInfo = " + info);
		if(info.getState() == 4 && !uploadInfoList.contains(info)) {
			uploadInfoList.add(info);
			sortByUploadTime();
			notifyDataChanged();
		}
	}

	@Override
	public void onSuccess(UploadFileInfo fileInfo) {
		MLog.i(TAG, "onSuccess:fileInfo == " + fileInfo);
		if (null == fileInfo || fileInfo.getUploadType() != 2) {
			return;
		}
		if (AppConfig.offlineMode) {
			uploadInfoList.remove(fileInfo);
			List<Long> deleteLongId = new ArrayList<Long>();
			deleteLongId.add(fileInfo.getFileId());
			api.deleteUpload(deleteLongId);
			AppUtil.deleteFile(fileInfo.getLocalPath());
		} else {
			if (uploadInfoList.contains(fileInfo)) {
				for (UploadFileInfo info : uploadInfoList) {
					if (info.getFileId() == fileInfo.getFileId()) {
						info.setState(fileInfo.getState());
						info.setUploadType(fileInfo.getUploadType());
						break;
					}
				}
			} else {
				uploadInfoList.add(fileInfo);
			}
		}
		showToast(getString(R.string.tip_upload_success));
		sortByUploadTime();
		notifyDataChanged();
		// For images the file at the upload path is deleted after every success, in either mode.
		if ("image".equals(fileInfo.getFileType())) {
			AppUtil.deleteFile(fileInfo.getLocaluploadFilePath());
		}
	}
	

	@Override
	public void onFailed(UploadFileInfo fileInfo,int reason) {
		if (null == fileInfo || fileInfo.getUploadType() != 2) {
			return;
		}
		if (uploadInfoList.contains(fileInfo)) {
			for (UploadFileInfo info : uploadInfoList) {
				if (info.getFileId() == fileInfo.getFileId()) {
					info.setState(fileInfo.getState());
					info.setUploadType(fileInfo.getUploadType());
					break;
				}
			}
		} else {
			uploadInfoList.add(fileInfo);
		}
		String failMsg = fileInfo.getFailUploadMsg();
		MLog.i(TAG, "onFailed: failMsg" + failMsg );
		if(!TextUtils.isEmpty(failMsg)) {
			showToast(failMsg);
		}
		sortByUploadTime();
		notifyDataChanged();
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.upload_btn) {
			showSelectDialog();
		}else if (view.getId() == R.id.delete_btn) {
			showDeleteDialog();
		}else if(view.getId() == R.id.choose_all_btn) {
			// Select-all works on the user's own records: when the selection size differs from
			// their count, each one not yet selected and not in state 0 is added; when equal, the
			// selection is cleared. Example: 3 own rows, none in state 0, none selected, so all 3
			// are added; the next press finds 3 equal to 3 and clears.
			List<UploadFileInfo> ownList = handleData(uploadInfoList);
			if(selected.size() != ownList.size()) {
				for (UploadFileInfo fileInfo: ownList) {
					if(!selected.contains(fileInfo.getFileId()) && fileInfo.getState() != 0)
						selected.add(fileInfo.getFileId());
				}
			}else {
				selected.clear();
			}
			switchMode();
			notifyDataChanged();
		}
	}

	@Override
	public void onCancelUpload(UploadFileInfo info) {

	}

	/**
	 * Comparing o2 to o1 reverses natural order, so records sort by create-time string descending,
	 * newest first when those strings sort lexically in time order.
	 */
	private void sortByUploadTime(){
		Collections.sort(uploadInfoList, new Comparator<UploadFileInfo>() {
			@Override
			public int compare(UploadFileInfo o1, UploadFileInfo o2) {
				return o2.getCreateTime().compareTo(o1.getCreateTime());
			}
		});
	}

	/**
	 * Tracks whether a selection is active; only switchMode assigns it.
	 */
	MODE mMode = MODE.NORMAL;
	enum MODE{
		NORMAL,DELETE
	}

	/**
	 * With nothing selected shows the upload button and hides the delete bar; otherwise the
	 * reverse, with the delete label showing the count, such as "(2)" for two IDs, and select-all
	 * reading cancel once the selection size equals the size of uploadInfoList.
	 */
	private void switchMode(){
		if(selected.size() <= 0 ) {
			mMode = MODE.NORMAL;
			deleteLay.setVisibility(View.GONE);
			uploadBtn.setVisibility(View.VISIBLE);
		}else {
			mMode = MODE.DELETE;
			deleteLay.setVisibility(View.VISIBLE);
			uploadBtn.setVisibility(View.GONE);
			if (selected.size() != uploadInfoList.size()) {
				checkAll.setText(R.string.str_check_all);
			} else {
				checkAll.setText(R.string.menu_cancel);
			}
			deleteBtn.setText(this.getString(R.string.str_delete) +"(" + selected.size() + ")");
		}
	}
}
