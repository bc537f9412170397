/*
 * Binds a list of PubPlatBean entries to grid rows that show an icon, a name, an introduction and
 * a notice badge whose state depends on the entry's type. onCreateViewHolder picks the row layout
 * from the application's manifest meta-data value PUBPLATICONSIZE. For native apps,
 * onBindViewHolder compares a time stored in shared preferences under the package name plus
 * "modifyTime" with the entry's update time, falling back to its modify time. The result selects a
 * not-installed badge, an update badge or no badge. setDatas swaps the list reference and redraws
 * the whole grid.
 */
package jxd.eim.adapter;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.List;

import jxd.eim.R;
import jxd.eim.bean.PubPlatBean;
import jxd.eim.utils.Glide.GlideUtil;
import jxd.eim.utils.PublicTools;

public class PSRecyclerAdapter extends RecyclerView.Adapter<PSRecyclerAdapter.ViewHolder> {

    private Context mContext;
    private LayoutInflater mLiLayoutInflater;
    /**
     * Held by reference from the constructor or setDatas; may be null, in which case getItemCount
     * reports 0 rows and onBindViewHolder is never asked to index it.
     */
    private List<PubPlatBean> datas;

    public PSRecyclerAdapter(List<PubPlatBean> datas, Context context) {
        this.datas = datas;
        this.mContext = context;
        mLiLayoutInflater = LayoutInflater.from(mContext);
    }

    public List<PubPlatBean> getDatas() {
        return datas;
    }

    @Override
    public int getItemCount() {
        return datas == null ? 0 : datas.size();
    }

    /**
     * Returns true only when a File built from the path exists; any exception while building or
     * probing it, such as the NullPointerException the File constructor throws for a null path,
     * yields false.
     */
    public boolean isExist(String path) {
        try {
            File exec = new File(path);
            // 判断路径（执行文件）是否已经存在，
            if (!exec.exists()) {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        PubPlatBean pubPlatBean = datas.get(position);
        // Loads the head image keyed by the entry's PubID into the row icon, with the default
        // application icon resource as the fallback image.
        GlideUtil.getHeadImage(pubPlatBean.getPubID(), "HEAD", null, "1", mContext, holder.imageView, null, R.mipmap.eim_icon_application, null,false);
        holder.textView.setText(pubPlatBean.getName());
        holder.detailView.setText(pubPlatBean.getIntroduce());
        System.out.println("pubPlatBean=====" + pubPlatBean.getAssistInfo());

        System.out.println("PSRecyclerAdapter.class -------datas:" + datas.get(position).getPubType());
        // Hybrid apps only log the outcome; this branch hides the notice view so a recycled row
        // does not keep whatever badge it last had.
        if(datas.get(position).getPubType() == PubPlatBean.PubType.HYBRIDAPP) {
            holder.notice.setVisibility(View.INVISIBLE);

            // The hybrid key is PubID + "modifyTime", whereas the native branch keys by package
            // name; an empty value means no local time has been recorded.
            String currentTime = PublicTools.getSharedPreferences(mContext, "").getStringValue(pubPlatBean.getPubID() + "modifyTime");
            if(TextUtils.isEmpty(currentTime)){
                System.out.println("PSRecyclerAdapter.class -------currentTime is Empty");
            } else {
                String unZipPath2 = PublicTools.getAppliPath(mContext) + "/" + datas.get(position).getPubID() + File.separator +  "www" + File.separator +  "index.html";
                System.out.println("PSRecyclerAdapter.class -------unZipPath2="+unZipPath2);
                if (!TextUtils.isEmpty(unZipPath2)) {
                    File file = new File(unZipPath2);
                    if (!file.exists()) {
                        System.out.println("PSRecyclerAdapter.class -------!file.exists()");
                    } else {
                        System.out.println("PSRecyclerAdapter.class -------file.exists()");
                        // Prefers the entry's updateTime and uses modifyTime only when updateTime
                        // is empty.
                        String updateTime = TextUtils.isEmpty(datas.get(position).getUpdateTime())?datas.get(position).getModifyTime():datas.get(position).getUpdateTime();
                        if(updateTime.equals(currentTime)){
                            System.out.println("PSRecyclerAdapter.class ------updateTime 1");
                        }else{
                            System.out.println("PSRecyclerAdapter.class ------updateTime2");
                        }
                    }
                }
            }

        }else if(datas.get(position).getPubType() == PubPlatBean.PubType.NATIVEAPP){
            // Entries with an empty path or a path containing '#' get no badge, and binding stops
            // here.
            String callPath = datas.get(position).getPath();
            if(TextUtils.isEmpty(callPath) || callPath.contains("#")){
                holder.notice.setVisibility(View.INVISIBLE);
                return;
            }
            String assistInfo = datas.get(position).getAssistInfo();
            if (TextUtils.isEmpty(assistInfo)){
                holder.notice.setVisibility(View.INVISIBLE);
            }else {
                // assistInfo is read as "package=classpath#...": only the first '#'-separated
                // segment is used, split on '='. For example "com.a.b=com.a.b.Main#x" gives
                // packageName "com.a.b" and classpath "com.a.b.Main"; a first segment without '='
                // makes no change to the badge.
                String[] ss = assistInfo.split("#");
                if (ss != null && ss.length > 0) {
                    String[] split = ss[0].split("=");
                    if (split != null && split.length > 1) {
                        String packageName = split[0];     //本地应用的package包名
                        String classpath = split[1];    //本地应用的classPath
                        //读取本地记录的修改时间，没有则提示未安装，有则比较是否需要更新
                        String currentTime = PublicTools.getSharedPreferences(mContext, "").getStringValue(packageName + "modifyTime");
                        if (TextUtils.isEmpty(currentTime)) {
                            holder.notice.setVisibility(View.VISIBLE);
                            holder.notice.setImageResource(R.mipmap.appstore_app_not_installed);
                        } else {
                            // updateTt is updateTime, or modifyTime when that is empty; if both
                            // are empty the update badge is shown, because no server time can
                            // match the stored one.
                            String updateTt =  datas.get(position).getUpdateTime();
                            if (TextUtils.isEmpty(updateTt)) {
                                updateTt = datas.get(position).getModifyTime();
                            }
                            if (!TextUtils.isEmpty(updateTt)) {
                                // Same choice as updateTt. A stored "A" with a server "A" hides
                                // the badge, while a server "B" shows the update badge.
                                String updateTime = TextUtils.isEmpty(datas.get(position).getUpdateTime())?datas.get(position).getModifyTime():datas.get(position).getUpdateTime();
                                if(updateTime.equals(currentTime)){
                                    holder.notice.setVisibility(View.INVISIBLE);
                                } else {
                                    holder.notice.setVisibility(View.VISIBLE);
                                    holder.notice.setImageResource(R.mipmap.appstore_app_has_update);
                                }
                            } else {
                                holder.notice.setVisibility(View.VISIBLE);
                                holder.notice.setImageResource(R.mipmap.appstore_app_has_update);
                            }
                        }
                    }
                }
            }
        } else {
            // Entry types other than hybrid and native apps never show a badge.
            holder.notice.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Stays 0 when the meta-data lookup throws, for instance when the manifest has no
        // meta-data bundle and getInt is called on null, so the big-icon layout is the fallback.
        int type = 0;
        try {
            ApplicationInfo appInfo = mContext.getPackageManager().getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);
            if(appInfo!=null) {
                 type = appInfo.metaData.getInt("PUBPLATICONSIZE");
            }
        }catch (Exception e){
           e.getMessage();
        }
        System.out.println("---------PSRecyclerAdapter type="+type);
        // Value 1 selects item_gride_publicsignal; 0 and every other value select
        // item_gride_publicsignal2.
        if(type == 0){//大图标
            return new PSRecyclerAdapter.ViewHolder(mLiLayoutInflater.inflate(R.layout.item_gride_publicsignal2, parent, false));
        } else if(type == 1){//小图标
            return new PSRecyclerAdapter.ViewHolder(mLiLayoutInflater.inflate(R.layout.item_gride_publicsignal, parent, false));
        } else {
            return new PSRecyclerAdapter.ViewHolder(mLiLayoutInflater.inflate(R.layout.item_gride_publicsignal2, parent, false));
        }
    }

    /**
     * notifyDataSetChanged rebinds every visible row, so a list of a different length is handled
     * without item-level notifications.
     */
    public void setDatas(List<PubPlatBean> datas) {
        this.datas = datas;
        this.notifyDataSetChanged();
    }


    /**
     * Caches each row's views once, so onBindViewHolder only sets their content and visibility.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        ImageView imageView;
        ImageView delete;
        TextView textView;
        TextView detailView;
        ImageView notice;


        public ViewHolder(View view) {
            super(view);
            imageView = (ImageView) view.findViewById(R.id.ima_publicsignal_item);
            textView = (TextView) view.findViewById(R.id.text_publicsignal_item);
            detailView = (TextView) view.findViewById(R.id.detail_publicsignal_item);
            delete = (ImageView) view.findViewById(R.id.delete);
            notice = (ImageView) view.findViewById(R.id.notice);
        }
    }
}
