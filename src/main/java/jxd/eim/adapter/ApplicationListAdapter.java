/*
 * Shows the app list as category groups: each outer row has a title and a nested RecyclerView of
 * that group's apps. Tapping an app first records it in a per-user recently used list, then opens
 * it by type. Hybrid apps run from an unpacked zip, web apps open in WebActivity, and native apps
 * run either as a RePlugin plugin apk or as a local Activity named by class. When a package is
 * missing or its stored time differs from the server's, an AppDownLoadDialog is shown. The
 * dialog's OnRefreshData callback re-enters the click handler, so the same checks run again after
 * the download. The outer group index and the inner layout position together address one bean in
 * the shared datas list.
 */
package jxd.eim.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.logger.MLog;
import com.google.gson.reflect.TypeToken;
import com.garrafen.mobile.core.util.StringUtil;
import com.qihoo360.replugin.RePlugin;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import jxd.eim.R;
import jxd.eim.activity.MainActivity;
import jxd.eim.activity.TestCordovaActivity;
import jxd.eim.activity.WebActivity;
import jxd.eim.base.BaseApplication;
import jxd.eim.bean.PubPlatBean;
import jxd.eim.callback.AfterPermissiom;
import jxd.eim.callback.OnRecyclerItemClickListener;
import jxd.eim.callback.OnRefreshData;
import jxd.eim.customView.dialog.AppDownLoadDialog;
import jxd.eim.fragment.MineFragment;
import jxd.eim.https.error.ExceptionEngine;
import jxd.eim.utils.GsonUtil;
import jxd.eim.utils.PublicTools;
import jxd.eim.utils.SharedPreferencesHelper;
import jxd.eim.utils.ToastUtil;

public class ApplicationListAdapter extends BaseAdapter {
    /**
     * Outer list holds the groups and each inner list holds one group's apps; the click handler
     * reads beans as datas.get(group).get(itemPosition). getView reads element 0 of each group, so
     * every group must be non-empty. It is replaced wholesale by setDatas.
     */
    public List<List<PubPlatBean>> datas;
    /**
     * Used to inflate rows, open shared preferences, start activities and show dialogs and toasts.
     * The download branches only act when it is a MainActivity, because they go through its
     * permission callback.
     */
    private Context context;



    /**
     * Keeps the given list reference as is, so later changes to that list show up here after a
     * notifyDataSetChanged.
     */
    public ApplicationListAdapter(List<List<PubPlatBean>> datas, Context context) {
        this.datas = datas;
        this.context = context;
    }

    /**
     * app点击事件
     *
     * @param vh             被点击的子项
     * @param fatherPosition 所在分组的位置
     * @param adapter        子列表的适配器
     */
    private void onAppItemClick(final RecyclerView.ViewHolder vh, final int fatherPosition, final PSRecyclerAdapter adapter) {
        MLog.d(getClass().getName()," onAppItemClick Start");
        // Runs the token check on a newly constructed MineFragment on every click, before the
        // tapped item is looked up.
        new MineFragment().checkToken();
        // This is the item's index inside the nested RecyclerView. getView builds the
        // PSRecyclerAdapter from datas.get(group), so this index lines up with the inner list of
        // datas.
        final int position = vh.getLayoutPosition();
        System.out.println("------------fatherPosition:"+fatherPosition+"---position:"+position);
        // Only PSRecyclerAdapter holders are handled. For any other holder the click does nothing,
        // and the closing log line is skipped too.
        if (vh instanceof PSRecyclerAdapter.ViewHolder) {

            final PSRecyclerAdapter.ViewHolder finalViewHolder = (PSRecyclerAdapter.ViewHolder) vh;

            //保存到最近使用的应用列表
            long systemTime = Calendar.getInstance().getTimeInMillis();
            // The timestamp is set on the shared bean before it is serialised, so the stored
            // recent-use entry carries the time of this click.
            datas.get(fatherPosition).get(position).setLastUseTime(systemTime);
            // Preferences are opened under the current user's uid, so each user keeps a separate
            // usedApps list.
            SharedPreferencesHelper sphs = PublicTools.getSharedPreferences(context, BaseApplication.getInstance().getUser_2().getUid());
            String userStr = sphs.getStringValue("usedApps");
            if (!StringUtil.isEmpty(userStr)) {
                // The stored value is a JSON array of PubPlatBean, read back into a List through
                // the TypeToken.
                List<PubPlatBean> _usedApps = GsonUtil.getInstance().fromJson(userStr, new TypeToken<List<PubPlatBean>>() {
                }.getType());
                Boolean isExists=false;
                for (PubPlatBean ubp : _usedApps
                        ) {
                    // Entries are matched by pubID, not by object identity, since the stored list
                    // holds deserialised copies.
                    if (ubp.getPubID().equals(datas.get(fatherPosition).get(position).getPubID())) {
                        isExists=true;
                        //已存在列表中
                        datas.get(fatherPosition).get(position).setLastUseTime(systemTime);
                        // Removing the match and appending the current bean moves the app to the
                        // end, so the list runs from least to most recent use. For example, stored
                        // [A, B, C] with B tapped becomes [A, C, B]. The break is required because
                        // the for-each loop would fail on its next step after the list has been
                        // modified.
                        _usedApps.remove(ubp);
                        _usedApps.add(datas.get(fatherPosition).get(position));
                        break;
                    }

                }
                //判断是否存在列表中
                if(!isExists){
                    // A first-time app is appended at the end. This code sets no limit on the
                    // list's length.
                    _usedApps.add(datas.get(fatherPosition).get(position));
                }

                // The whole list is written back, replacing the previous JSON.
                sphs.putStringValue("usedApps", GsonUtil.getInstance().toJson(_usedApps));
            } else {

                // When nothing is stored yet, or the stored string is empty, the list starts with
                // just this app.
                List<PubPlatBean> _usedApps = new ArrayList<PubPlatBean>();
                _usedApps.add(datas.get(fatherPosition).get(position));
                sphs.putStringValue("usedApps", GsonUtil.getInstance().toJson(_usedApps));
            }

            //--------------------首页的应用点击事件--------------------------------------------
            //按应用类型处理：混合应用、WebApp、原生应用

            if (datas.get(fatherPosition).get(position).getPubType() == PubPlatBean.PubType.HYBRIDAPP) {

                //本地记录的版本时间

                String pubModifyTime = PublicTools.getSharedPreferences(context, "").getStringValue(datas.get(fatherPosition).get(position).getPubID() + "modifyTime");

                // The local modify time is read from the preferences opened with an empty name,
                // under the key pubID + "modifyTime". An empty value is taken to mean the package
                // was never downloaded, so the download path runs.
                if (TextUtils.isEmpty(pubModifyTime)) {
                    //先执行下载

                    //调用授权
                    try {
                        // If context is not a FragmentActivity, this cast throws, and the catch
                        // below cleans up and shows the error. If it is a FragmentActivity but not
                        // a MainActivity, the click does nothing further.
                        FragmentActivity fragment = (FragmentActivity) context;
                        if (fragment instanceof MainActivity) {

                            final MainActivity mainActivity = (MainActivity) fragment;
                            // The callback must be registered before getSDPermissionAfter is
                            // called, because that call is what leads to afterPermission, and the
                            // download only starts there.
                            mainActivity.setAfterPermissiom(new AfterPermissiom() {
                                @Override
                                public void afterPermission() {
                                    //授权
                                    String tempPath = PublicTools.getAppliPath(context) + "/" + datas.get(fatherPosition).get(position).getPubID() + ".zip";
                                    // The zip is saved at <appliPath>/<pubID>.zip and unpacked
                                    // into the folder <appliPath>/<pubID>.
                                    String unZipPath = PublicTools.getAppliPath(context) + "/" + datas.get(fatherPosition).get(position).getPubID();
                                    System.out.println("----tempPath:" + tempPath);
                                    System.out.println("---unZipPath:" + unZipPath);
                                    System.out.println("----unZipPath:" + unZipPath);

                                    // The same PSRecyclerAdapter is passed as both adapter and
                                    // childAdapter, and the cast holder is passed as holder.
                                    downLoad(vh, adapter, fatherPosition, position, tempPath, unZipPath, finalViewHolder, adapter);

                                }
                            });

                            mainActivity.getSDPermissionAfter();
                        }


                    } catch (Exception e) {

                        // On failure, any zip or unpacked folder at this app's paths is deleted.
                        // Then the message from ExceptionEngine is shown.
                        if (!TextUtils.isEmpty(PublicTools.getAppliPath(context) + "/" + datas.get(fatherPosition).get(position).getPubID() + ".zip")) {
                            String tempPath = PublicTools.getAppliPath(context) + "/" + datas.get(fatherPosition).get(position).getPubID() + ".zip";
                            File file = new File(tempPath);
                            if (file != null && file.exists()) {
                                file.delete();
                            }
                        }

                        if (!TextUtils.isEmpty(PublicTools.getAppliPath(context) + "/" + datas.get(fatherPosition).get(position).getPubID())) {
                            String tempPath = PublicTools.getAppliPath(context) + "/" + datas.get(fatherPosition).get(position).getPubID();
                            File file = new File(tempPath);
                            if (file != null && file.exists()) {
                                file.delete();
                            }
                        }

                        ToastUtil.showShortToast(context, ExceptionEngine.handleException(e).message);
                    }

                } else

                {
                    // Points at the entry page that the hybrid app is opened from, inside the
                    // unpacked folder: www/index.html.
                    String unZipPath = PublicTools.getAppliPath(context) + "/" + datas.get(fatherPosition).get(position).getPubID() + File.separator + "www" + File.separator + "index.html";//解压后的入口页面

                    if (TextUtils.isEmpty(unZipPath))

                    {

                        try {
                            FragmentActivity fragment = (FragmentActivity) context;
                            if (fragment instanceof MainActivity) {
                                final MainActivity mainActivity = (MainActivity) fragment;
                                mainActivity.setAfterPermissiom(new AfterPermissiom() {
                                    @Override
                                    public void afterPermission() {
                                        //授权
                                        final String tempPath = PublicTools.getAppliPath(context) + "/" + datas.get(fatherPosition).get(position).getPubID() + ".zip";

                                        final String unZipPath = PublicTools.getAppliPath(context) + "/" + datas.get(fatherPosition).get(position).getPubID();
                                        downLoad(vh, adapter, fatherPosition, position, tempPath, unZipPath, finalViewHolder, adapter);

                                    }
                                });

                                mainActivity.getSDPermissionAfter();
                            }
                        } catch (Exception e) {

                            if (!TextUtils.isEmpty(PublicTools.getAppliPath(context) + "/" + datas.get(fatherPosition).get(position).getPubID() + ".zip")) {
                                String tempPath = PublicTools.getAppliPath(context) + "/" + datas.get(fatherPosition).get(position).getPubID() + ".zip";
                                File file = new File(tempPath);
                                if (file != null && file.exists()) {
                                    file.delete();
                                }
                            }

                            if (!TextUtils.isEmpty(PublicTools.getAppliPath(context) + "/" + datas.get(fatherPosition).get(position).getPubID())) {
                                String tempPath = PublicTools.getAppliPath(context) + "/" + datas.get(fatherPosition).get(position).getPubID();
                                File file = new File(tempPath);
                                if (file != null && file.exists()) {
                                    file.delete();
                                }
                            }

                            ToastUtil.showShortToast(context, ExceptionEngine.handleException(e).message);
                        }
                    } else {
                        // A stored time exists but the entry page is gone, meaning the unpacked
                        // package was removed. The app is downloaded again through the same
                        // permission flow.
                        File targetFile = new File(unZipPath);
                        //资源包被删除
                        if (!targetFile.exists()) {
                            try {
                                FragmentActivity fragment = (FragmentActivity) context;
                                if (fragment instanceof MainActivity) {
                                    final MainActivity mainActivity = (MainActivity) fragment;
                                    mainActivity.setAfterPermissiom(new AfterPermissiom() {
                                        @Override
                                        public void afterPermission() {
                                            //授权
                                            final String tempPath = PublicTools.getAppliPath(context) + "/" + datas.get(fatherPosition).get(position).getPubID() + ".zip";
                                            final String unZipPath = PublicTools.getAppliPath(context) + "/" + datas.get(fatherPosition).get(position).getPubID();
                                            downLoad(vh, adapter, fatherPosition, position, tempPath, unZipPath, finalViewHolder, adapter);

                                        }
                                    });

                                    mainActivity.getSDPermissionAfter();
                                }
                            } catch (Exception e) {

                                if (!TextUtils.isEmpty(PublicTools.getAppliPath(context) + "/" + datas.get(fatherPosition).get(position).getPubID() + ".zip")) {
                                    String tempPath = PublicTools.getAppliPath(context) + "/" + datas.get(fatherPosition).get(position).getPubID() + ".zip";
                                    File file = new File(tempPath);
                                    if (file != null && file.exists()) {
                                        file.delete();
                                    }
                                }

                                if (!TextUtils.isEmpty(PublicTools.getAppliPath(context) + "/" + datas.get(fatherPosition).get(position).getPubID())) {
                                    String tempPath = PublicTools.getAppliPath(context) + "/" + datas.get(fatherPosition).get(position).getPubID();
                                    File file = new File(tempPath);
                                    if (file != null && file.exists()) {
                                        file.delete();
                                    }
                                }

                                ToastUtil.showShortToast(context, ExceptionEngine.handleException(e).message);
                            }
                        } else {

                            // The server time is updateTime when it is non-empty, otherwise
                            // modifyTime. For example, updateTime "" and modifyTime "T1" gives
                            // "T1". The download dialogs choose the value the same way.
                            String serversModifyTime = "";

                            if (TextUtils.isEmpty(datas.get(fatherPosition).get(position).getUpdateTime())) {

                                serversModifyTime = datas.get(fatherPosition).get(position).getModifyTime();
                            } else {
                                serversModifyTime = datas.get(fatherPosition).get(position).getUpdateTime();
                            }

                            // An empty server time leaves nothing to compare against, so a fresh
                            // download is started directly, without the permission callback.
                            if (jxd.eim.utils.StringUtil.empty(serversModifyTime)) {//为空

                                String tempPath = PublicTools.getAppliPath(context) + "/" + datas.get(fatherPosition).get(position).getPubID() + ".zip";

                                String unZipPath_2 = PublicTools.getAppliPath(context) + "/" + datas.get(fatherPosition).get(position).getPubID();
                                downLoad(vh, adapter, fatherPosition, position, tempPath, unZipPath_2, finalViewHolder, adapter);

                            } else {//不为空


                                // Matching times mean the local package is current. It is opened
                                // only when the home page is APPLET; otherwise the click ends here
                                // with no action.
                                if (serversModifyTime.equals(pubModifyTime)) {
                                    //已是最新版本，直接打开


                                    if (datas.get(fatherPosition).get(position).getHomePage() == PubPlatBean.HOMEPAGE.APPLET) {
                                        //加载小程序
                                        Intent intent = new Intent(context, TestCordovaActivity.class);
                                        intent.putExtra("pubId", datas.get(fatherPosition).get(position).getPubID());
                                        intent.putExtra("title", datas.get(fatherPosition).get(position).getName());
                                        // The ordinal of HYBRIDAPP tells TestCordovaActivity which
                                        // app type it is loading, next to the pubId it uses to
                                        // find the package.
                                        intent.putExtra("index", PubPlatBean.PubType.HYBRIDAPP.ordinal());
                                        context.startActivity(intent);
                                    }
                                } else {

                                    //有新版的应用
                                    String tempPath = PublicTools.getAppliPath(context) + "/" + datas.get(fatherPosition).get(position).getPubID() + ".zip";

                                    String unZipPath_2 = PublicTools.getAppliPath(context) + "/" + datas.get(fatherPosition).get(position).getPubID();
                                    // Any difference from the stored time counts as a newer server
                                    // version, so the package is downloaded again over the same
                                    // paths.
                                    downLoad(vh, adapter, fatherPosition, position, tempPath, unZipPath_2, finalViewHolder, adapter);
                                }
                            }
                        }

                    }
                }

            } else if (datas.get(fatherPosition).get(position).getPubType() == PubPlatBean.PubType.WEBAPP) {
                //WebApp

                if (datas.get(fatherPosition).get(position).getHomePage() == PubPlatBean.HOMEPAGE.APPLET) {
                    // Web apps only open when the home page is APPLET. The bean's path is used as
                    // the URL, and app=true is passed along with pubId and title.
                    Intent intent = new Intent(context, WebActivity.class);
                    intent.putExtra("url", datas.get(fatherPosition).get(position).getPath());
                    intent.putExtra("pubId", datas.get(fatherPosition).get(position).getPubID());
                    intent.putExtra("title", datas.get(fatherPosition).get(position).getName());
                    intent.putExtra("app", true);
                    context.startActivity(intent);
                }


            } else if (datas.get(fatherPosition).get(position).getPubType() == PubPlatBean.PubType.NATIVEAPP) {

                //原生应用：路径不含"#"时按插件加载，否则启动本地 Activity
                String path = datas.get(fatherPosition).get(position).getPath();
                // A native app whose path is non-empty and contains no '#' is loaded as a plugin.
                // Any other path goes to the local Activity branch below.
                if (!TextUtils.isEmpty(path) && !path.contains("#")) {
                    // assistInfo is expected as "applicationId=ClassName", optionally followed by
                    // "#" and more text. Only the part before the first '#' is used. For example,
                    // "com.x.plugin=com.x.Main#extra" gives applicationId "com.x.plugin" and class
                    // "com.x.Main".
                    String mAssistInfo = datas.get(fatherPosition).get(position).getAssistInfo();//插件配置 applicationId=类名


                    if (!TextUtils.isEmpty(mAssistInfo)) {

                        final String[] applicationArray = mAssistInfo.split("#");
                        if (applicationArray != null && applicationArray.length > 0) {
                            final String[] applicationBeans = applicationArray[0].split("=");


                            // Without an '=' giving two parts, the plugin branch ends silently,
                            // with no toast.
                            if (applicationBeans != null && applicationBeans.length > 1) {
                                //有修改日期的key
                                final String applicationId = applicationBeans[0];
                                //插件内要启动的类名
                                final String name = applicationBeans[1];

                                // Unlike hybrid apps, the stored time for plugins is keyed by
                                // applicationId, not by pubID.
                                String pubModifyTime_2 = PublicTools.getSharedPreferences(context, "").getStringValue(applicationId + "modifyTime");



                                // The plugin apk is saved as <appliPath>/<applicationId>.apk.
                                final String tempPath = PublicTools.getAppliPath(context) + "/" + applicationId + ".apk";

                                // No stored time means the plugin was never fetched, so the
                                // download runs through the permission callback.
                                if (TextUtils.isEmpty(pubModifyTime_2)) {
                                    //先执行下载
                                    try {
                                        FragmentActivity fragment = (FragmentActivity) context;

                                        if (fragment instanceof MainActivity) {

                                            final MainActivity mainActivity = (MainActivity) fragment;
                                            mainActivity.setAfterPermissiom(new AfterPermissiom() {
                                                @Override
                                                public void afterPermission() {
                                                    //授权后下载
                                                    downLoadNative(vh, adapter, fatherPosition, position, applicationId, tempPath, finalViewHolder, adapter);
                                                }
                                            });
                                            mainActivity.getSDPermissionAfter();
                                        }
                                    } catch (Exception e) {

                                        // The cleanup uses the pubID-based zip and folder paths,
                                        // the same as the hybrid branch, not the apk path in
                                        // tempPath.
                                        if (!TextUtils.isEmpty(PublicTools.getAppliPath(context) + "/" + datas.get(fatherPosition).get(position).getPubID() + ".zip")) {
                                            String tempPath_2 = PublicTools.getAppliPath(context) + "/" + datas.get(fatherPosition).get(position).getPubID() + ".zip";
                                            File file = new File(tempPath_2);
                                            if (file != null && file.exists()) {
                                                file.delete();
                                            }
                                        }

                                        if (!TextUtils.isEmpty(PublicTools.getAppliPath(context) + "/" + datas.get(fatherPosition).get(position).getPubID())) {
                                            String tempPath_3 = PublicTools.getAppliPath(context) + "/" + datas.get(fatherPosition).get(position).getPubID();
                                            File file = new File(tempPath_3);
                                            if (file != null && file.exists()) {
                                                file.delete();
                                            }
                                        }

                                        ToastUtil.showShortToast(context, ExceptionEngine.handleException(e).message);
                                    }
                                } else {

                                    String serversModifyTime = "";

                                    if(TextUtils.isEmpty(datas.get(fatherPosition).get(position).getUpdateTime())){

                                        serversModifyTime = datas.get(fatherPosition).get(position).getModifyTime();
                                    }else{

                                        serversModifyTime = datas.get(fatherPosition).get(position).getUpdateTime();
                                    }

                                    // With a non-empty server time, equal times launch the
                                    // plugin's class through RePlugin. A different time downloads
                                    // again directly, without the permission step.
                                    if (!TextUtils.isEmpty(serversModifyTime)) {//表示服务器上最新的时间

                                        if (serversModifyTime.equals(pubModifyTime_2)) {
                                            //版本一致，直接启动插件
                                            RePlugin.startActivity(context, RePlugin.createIntent(applicationId, name));
                                        } else {
                                            //服务器上已更新，重新下载
                                            downLoadNative(vh, adapter, fatherPosition, position, applicationId, tempPath, finalViewHolder, adapter);
                                        }
                                    } else {
                                        //服务器时间为空，下载最新的APK

                                        downLoadNative(vh, adapter, fatherPosition, position, applicationId, tempPath, finalViewHolder, adapter);
                                    }
                                }

                            }


                        }


                    } else {
                        // Shown when assistInfo is empty for a plugin-type path.
                        ToastUtil.showShortToast(context, "执行失败，请检查配置");
                    }

                } else {
                    // The first '#' segment of assistInfo must be a fully qualified Activity class
                    // name. A missing class, or a null assistInfo, throws into the catch and shows
                    // the same configuration toast.
                    try {
                        String[] assistInfos = datas.get(fatherPosition).get(position).getAssistInfo().split("#");
                        if (assistInfos != null && assistInfos.length > 0) {
                            String assistInfo = assistInfos[0];
                            //传入标题、pubId 和应用信息
                            Class mClass = Class.forName(assistInfo);
                            Intent intent = new Intent(context, mClass);
                            intent.putExtra("title", datas.get(fatherPosition).get(position).getName());
                            intent.putExtra("pubId", datas.get(fatherPosition).get(position).getPubID());
                            // Besides title and pubId, the whole bean is passed under
                            // "pubPlateBean" so the target Activity gets every field.
                            intent.putExtra("pubPlateBean", datas.get(fatherPosition).get(position));
                            context.startActivity(intent);
                        } else {
                            ToastUtil.showShortToast(context, "执行失败，请检查配置");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        ToastUtil.showShortToast(context, "执行失败，请检查配置");
                    }

                }


            }
            // Logged only for handled holders, since it sits inside the instanceof block.
            MLog.d(getClass().getName()," onAppItemClick End");
        }
    }

    //混合应用执行下载
    public void downLoad(final RecyclerView.ViewHolder vh, PSRecyclerAdapter adapter, final int fatherPosition, final int position, final String tempPath, final String unZipPath, final  RecyclerView.ViewHolder holder, final PSRecyclerAdapter childAdapter) {

        // Shows the download dialog for a hybrid package, which uses mode 2. It passes the zip
        // path and the unpack folder, with no applicationId.
        MLog.d(getClass().getName(), " downLoad  混合应用 Start ");
        // The arguments are the bean's name, introduction, path, pubID, the server time
        // (updateTime if non-empty, else modifyTime), the zip path, the unpack path, null, the
        // refresh callback, the adapter and the file size.
        new AppDownLoadDialog(context, 2, datas.get(fatherPosition).get(position).getName(), datas.get(fatherPosition).get(position).getIntroduce(), datas.get(fatherPosition).get(position).getPath()
                , datas.get(fatherPosition).get(position).getPubID(),
                TextUtils.isEmpty(datas.get(fatherPosition).get(position).getUpdateTime())?datas.get(fatherPosition).get(position).getModifyTime():datas.get(fatherPosition).get(position).getUpdateTime()
                , tempPath//临时存储路径
                , unZipPath, null, new OnRefreshData() {

            // Calling onAppItemClick again re-reads the position from vh and records the use
            // again. It then re-checks the stored time against the server time: if they now match,
            // the app opens; if not, another download dialog appears.
            @Override
            public void onRefreshData() {
                //下载完成后重新执行点击处理
                onAppItemClick(vh, fatherPosition, adapter);


            }
        }, adapter
                , datas.get(fatherPosition).get(position).getFilesize()).show();
        MLog.d(getClass().getName(), " downLoad  混合应用 End ");
    }


    //原生应用执行下载
    public void downLoadNative(final RecyclerView.ViewHolder vh, PSRecyclerAdapter adapter, final int fatherPosition, final int position, final String applicationId, final String tempPath, final  RecyclerView.ViewHolder holder, final PSRecyclerAdapter childAdapter) {

        MLog.d(getClass().getName(), " downLoadNative Start");
        // The native variant uses mode 1. It passes the apk path and the applicationId, and null
        // in place of the unpack folder.
        new AppDownLoadDialog(context, 1, datas.get(fatherPosition).get(position).getName(), datas.get(fatherPosition).get(position).getIntroduce(), datas.get(fatherPosition).get(position).getPath()
                , datas.get(fatherPosition).get(position).getPubID(),
                TextUtils.isEmpty(datas.get(fatherPosition).get(position).getUpdateTime())?datas.get(fatherPosition).get(position).getModifyTime():datas.get(fatherPosition).get(position).getUpdateTime()
                , tempPath//临时存储路径
                , null, applicationId
                , new OnRefreshData() {

            // As with hybrid apps, the callback re-runs the click handler, so the stored time
            // check decides whether RePlugin launches the plugin or another download is offered.
            @Override
            public void onRefreshData() {

                onAppItemClick(vh, fatherPosition, adapter);


            }
        }, adapter
                , datas.get(fatherPosition).get(position).getFilesize()).show();
        MLog.d(getClass().getName(), " downLoadNative End");
    }





    @Override
    public int getCount() {
        // Counts groups, not apps. A null list shows no rows.
        return datas == null ? 0 : datas.size();
    }

    @Override
    public Object getItem(int i) {
        // Returns a whole group, meaning that group's list of PubPlatBean.
        return datas.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Uses the group position as the ID, so IDs are not stable when groups are reordered.
        return i;
    }

    /**
     * Cached in the row view's tag so a recycled row skips the findViewById lookups.
     */
    public class ViewHolder {
        RecyclerView recyclerView;
        TextView title;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {

        MLog.d(getClass().getName(), " getView Start");
        final ViewHolder holder;
        if (view != null) {

            // A recycled row already carries a holder whose RecyclerView has a layout manager.
            // Only the data and the listener are rebound below.
            holder = (ViewHolder) view.getTag();

        } else {
            holder = new ViewHolder();
            // The row is inflated against the parent without attaching it, so its layout params
            // come from the ListView.
            view = LayoutInflater.from(context).inflate(R.layout.eim_application_item2, viewGroup, false);
            holder.recyclerView = (RecyclerView) view.findViewById(R.id.gridView_publicSignalActivity);
            LinearLayoutManager layoutManager = new LinearLayoutManager(context);
            layoutManager.canScrollVertically();
            holder.recyclerView.setLayoutManager(layoutManager);
            // Nested scrolling stays enabled on the inner list.
            holder.recyclerView.setNestedScrollingEnabled(true);

            holder.title = (TextView) view.findViewById(R.id.eim_application_titile);
            view.setTag(holder);
        }
        List<PubPlatBean> mdatas = datas.get(position);
        // The group title comes from the first app's category name, so an empty group would throw
        // here.
        holder.title.setText(mdatas.get(0).getCategoryName());
        // A new child adapter is built on each bind, over the same inner list object that the
        // click handler indexes into.
        final PSRecyclerAdapter adapter = new PSRecyclerAdapter(mdatas, context);
        // The RecyclerView's tag holds the listener attached on an earlier bind. Removing it first
        // keeps a recycled row from collecting listeners. A stale listener would fire
        // onAppItemClick with an old group position and the wrong adapter.
        Object objListener = holder.recyclerView.getTag();
        if (objListener != null) {
            OnRecyclerItemClickListener mListener = (OnRecyclerItemClickListener) objListener;
            holder.recyclerView.removeOnItemTouchListener(mListener);

        }
        holder.recyclerView.setAdapter(adapter);
        //任何的单击处理
        OnRecyclerItemClickListener onRecyclerItemClickListener = new OnRecyclerItemClickListener(holder.recyclerView) {
            @Override
            public void onItemClick(final RecyclerView.ViewHolder vh) {

                //此处传入的是外层列表的position
                onAppItemClick(vh, position, adapter);

            }

            @Override
            public void onItemLongClick(RecyclerView.ViewHolder vh) {
            }
        };
        holder.recyclerView.addOnItemTouchListener(onRecyclerItemClickListener);
        // Stored so the next bind of this row can find and remove this listener.
        holder.recyclerView.setTag(onRecyclerItemClickListener);
        MLog.d(getClass().getName(), " getView End");

        return view;
    }



    /**
     * Swaps in the new list reference and refreshes. Every visible row is rebuilt through getView
     * with a new child adapter and listener.
     */
    public void setDatas(List<List<PubPlatBean>> datas) {
        MLog.d(getClass().getName(), " setDatas Start");
        this.datas = datas;
        this.notifyDataSetChanged();

        MLog.d(getClass().getName(), " setDatas End");
    }


}
