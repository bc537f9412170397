/*
 * Lists offline video uploads and keeps them current while the screen is open. onCreate takes the
 * API from TalkEnvironment, sets up a vertical RecyclerView and loads the saved upload records
 * into mUploadlist. That same list object is handed to the adapter, so edits the upload observer
 * makes to mUploadlist show up after notifyDataSetChanged. The observer is registered only after
 * the initial load and unregistered in onDestroy. Each row shows the file size, description and
 * creation time. It ends with either a coloured success or failure text or a live percentage with
 * a progress bar.
 */
package com.android.shuguotalk.activity;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.logger.MLog;
import com.android.shuguotalk.AppUtil;
import com.android.shuguotalk.R;
import com.android.shuguotalk.TalkEnvironment;
import com.android.shuguotalk.view.RoundImageView;
import com.android.shuguotalk.view.ScrollForeverTextView;
import com.android.shuguotalk_lib.api.API;
import com.android.shuguotalk_lib.upload.IUploadObserver;
import com.android.shuguotalk_lib.upload.UploadFileInfo;
import com.android.shuguotalk_lib.upload.UploadOfflineVideoInfo;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class OfflineVideoListActivity extends Activity {
    private static final String TAG = "OfflineVideoList";
    private RecyclerView mRecyclerList = null;
    private API api = null;
    private MyAdapter mAdapter = null;
    private ArrayList<UploadOfflineVideoInfo> mUploadlist = null;
    /**
     * Start, progress and success events each replace the matching entry, found through indexOf
     * and so through UploadFileInfo equality, or append it when absent. Cancel and failure events
     * leave the list unchanged. The casts assume every reported file is an UploadOfflineVideoInfo.
     */
    private IUploadObserver mUploadObserver = new IUploadObserver() {
        @Override
        public void onStartUpload(UploadFileInfo fileInfo) {
            int index = mUploadlist.indexOf(fileInfo);
            MLog.i(TAG, "onStartUpload index = " + index);
            if (index >= 0) {
                mUploadlist.set(index, (UploadOfflineVideoInfo) fileInfo);
            } else {
                mUploadlist.add((UploadOfflineVideoInfo) fileInfo);
            }
            // The whole list is rebound, because the changed position is not passed to the
            // adapter.
            mAdapter.notifyDataSetChanged();
        }

        @Override
        public void onProgress(UploadFileInfo fileInfo, int progress) {
            int index = mUploadlist.indexOf(fileInfo);
            if (index >= 0) {
                mUploadlist.set(index, (UploadOfflineVideoInfo) fileInfo);
            } else {
                mUploadlist.add((UploadOfflineVideoInfo) fileInfo);
            }
            mAdapter.notifyDataSetChanged();

        }

        @Override
        public void onCancelUpload(UploadFileInfo fileInfo) {

        }

        @Override
        public void onSuccess(UploadFileInfo fileInfo) {
            int index = mUploadlist.indexOf(fileInfo);
            if (index >= 0) {
                mUploadlist.set(index, (UploadOfflineVideoInfo) fileInfo);
            } else {
                mUploadlist.add((UploadOfflineVideoInfo) fileInfo);
            }
            mAdapter.notifyDataSetChanged();
        }

        @Override
        public void onFailed(UploadFileInfo fileInfo, int errCode) {

        }
    };


    private void initData() {
        // onCreate has already built the adapter, so this branch only matters if initData is
        // called first from elsewhere.
        if (mAdapter == null)
            mAdapter = new MyAdapter();
        Map<Long, UploadOfflineVideoInfo> offlineMap = api.loadOfflineVideoUploadDB();
        // Copies the map's values into a new list, in the map's iteration order.
        mUploadlist = new ArrayList(offlineMap.values());
        MLog.i(TAG, "init data size = " + mUploadlist.size());
        // The adapter keeps this exact list reference, which is what lets the observer's set and
        // add calls reach the screen.
        mAdapter.setUploadInfoList(mUploadlist);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MLog.i(TAG, "onCreate");
        this.api = TalkEnvironment.getInstance().getApi();
        setContentView(R.layout.activity_offline_video_list);
        mRecyclerList = (RecyclerView) findViewById(R.id.offline_list);
        LinearLayoutManager linearlayout = new LinearLayoutManager(this);
        mRecyclerList.setLayoutManager(linearlayout);
        MLog.i(TAG, "onCreate  111");
        // The adapter must exist before initData, because initData hands the list to it.
        mAdapter = new MyAdapter();
        initData();
        mRecyclerList.setAdapter(mAdapter);
        // Registering after the load means update events land on an already populated list,
        // merging by equality instead of duplicating rows.
        api.registerObserver(mUploadObserver);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops upload callbacks from touching the adapter after the activity is gone.
        api.unregisterObserver(mUploadObserver);
    }

    /**
     * Looks up each row's views once. The cancel button and checkbox from the shared row layout
     * are hidden, so rows here offer no selection or cancel.
     */
    public class ItemHolder extends RecyclerView.ViewHolder {
        RoundImageView icon;
        ScrollForeverTextView title;
        TextView result, time, fileSize;
        CheckBox checkbox;
        ProgressBar progressBar;
        Button btn_cancel;

        public ItemHolder(View card) {
            super(card);

            this.icon = (RoundImageView) card.findViewById(R.id.upload_icon);
            this.title = (ScrollForeverTextView) card.findViewById(R.id.upload_des);
            this.result = (TextView) card.findViewById(R.id.upload_result);
            this.time = (TextView) card.findViewById(R.id.upload_time);
            this.fileSize = (TextView) card.findViewById(R.id.file_size);
            this.checkbox = (CheckBox) card.findViewById(R.id.upload_checkbox);
            this.progressBar = (ProgressBar) card.findViewById(R.id.upload_pregress);
            this.btn_cancel = (Button) card.findViewById(R.id.btn_cancel);
            btn_cancel.setVisibility(View.GONE);
            checkbox.setVisibility(View.GONE);
        }
    }

    private class MyAdapter extends RecyclerView.Adapter {
        /**
         * The drawable and the three colours are resolved once in the constructor instead of on
         * every bind.
         */
        private Drawable ImgVideo = null;
        private final int normalColor;
        private final int redColor;
        private final int greenColor;
        /**
         * Starts as an empty list, so getItemCount returns 0 until setUploadInfoList is called.
         */
        private List<UploadOfflineVideoInfo> uploadInfoList = new ArrayList();

        public MyAdapter() {
            Resources r = getResources();
            this.ImgVideo = r.getDrawable(R.mipmap.image_local_gellery);
            normalColor = r.getColor(R.color.main_text_color);
            redColor = r.getColor(android.R.color.holo_red_light);
            greenColor = r.getColor(android.R.color.holo_green_light);
        }

        @Override
        public int getItemCount() {
            return uploadInfoList.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder itemHolder, int i) {
            MLog.i(TAG, "onBindViewHolder = " + uploadInfoList);
            // Guards against a null list passed to setUploadInfoList.
            if (uploadInfoList == null)
                return;

            final UploadFileInfo fileInfo = uploadInfoList.get(i);
            ItemHolder holder = (ItemHolder) itemHolder;
            MLog.i(TAG, "i=" + i + "," + fileInfo);
            if (fileInfo != null) {
                holder.title.setCompoundDrawables(ImgVideo, null, null, null);
                holder.fileSize.setText(AppUtil.formatFileSize(fileInfo.getFileSize()));
                holder.title.setText(fileInfo.getDes());
                int state = fileInfo.getState();
                holder.time.setText(fileInfo.getCreateTime());
                MLog.i(TAG, "getView: state ==" + state);
                // state 1: upload succeeded, state 2: upload failed
                if (state == 1 || state == 2) {
                    //视频上传完成
                    holder.progressBar.setVisibility(View.GONE);
                    // Success shows green text and failure shows red, each with the progress bar
                    // hidden.
                    holder.result.setText(state == 1 ? R.string.str_upload_success : R.string.str_upload_failed);
                    holder.result.setTextColor(state == 1 ? greenColor : redColor);
                } else {
                    //视频正在上传中
                    DecimalFormat df = new DecimalFormat("#.#", DecimalFormatSymbols.getInstance(Locale.US));
                    // The percentage keeps one decimal place, e.g. 512 of 2048 bytes gives "25".
                    // The bar takes the integer part, so 37.5 becomes 37. A zero file size gives a
                    // non-numeric text here, and the bar gets the cast value.
                    float percent = fileInfo.getCurrentByte() * 100F / fileInfo.getFileSize();
                    String rate = df.format(percent);

                    MLog.i(TAG, "offline list rate:" + rate);
                    holder.progressBar.setVisibility(View.VISIBLE);
                    holder.progressBar.setProgress((int) percent);
                    // In-progress rows use the normal text colour, which resets a recycled row
                    // that last showed red or green.
                    holder.result.setText(rate + "%");
                    holder.result.setTextColor(normalColor);
                }
            }


        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            MLog.i(TAG, "onCreateViewHolder");
            // attachToRoot is false because RecyclerView attaches the row itself, while the parent
            // still supplies layout params.
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_item_upload, viewGroup, false);
            return new ItemHolder(view);
        }

        /**
         * Stores the reference without copying and without notifying. Callers after the first
         * layout must call notifyDataSetChanged themselves.
         */
        public void setUploadInfoList(List<UploadOfflineVideoInfo> uploadInfoList) {
            this.uploadInfoList = uploadInfoList;
        }
    }

}
