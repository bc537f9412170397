package com.android.shuguotalk.activity;

import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.logger.MLog;
import com.android.shuguotalk.R;
import com.android.shuguotalk.TalkApplication;
import com.android.shuguotalk.TalkEnvironment;
import com.android.shuguotalk.AppUtil;
import com.android.shuguotalk.storage.StoragePaths;
import com.android.shuguotalk.dialog.BaseDialog;
import com.android.shuguotalk.dialog.ConfirmDialog2;
import com.android.shuguotalk.fragment.BaseFragment;
import com.android.shuguotalk.fragment.FriendListFragment;
import com.android.shuguotalk.fragment.GroupListFragment;
import com.android.shuguotalk.fragment.PollingFragment;
import com.android.shuguotalk.fragment.SessionListFragment;
import com.android.shuguotalk.manager.ActivityStack;
import com.android.shuguotalk.manager.LoginManager;
import com.android.shuguotalk.manager.Navigator;
import com.android.shuguotalk.manager.SessionFloatViewManager;
import com.android.shuguotalk.view.MyViewPager;
import com.android.shuguotalk.view.TabFrameView;
import com.android.shuguotalk_lib.api.API;
import com.android.shuguotalk_lib.audit.AuditMessage;
import com.android.shuguotalk_lib.audit.IAuditObserver;
import com.android.shuguotalk_lib.netstate.NetworkStateReceiver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.fenvavia.ngn.services.IPocCallService;
import org.fenvavia.ngn.services.IPocRegisterService;
import org.fenvavia.ngn.services.IPocSession;
import org.fenvavia.ngn.services.IPocTalkService;
import org.fenvavia.ngn.sip.PocSessionType;
import org.fenvavia.poc.call.ConferenceInfoItem;
import org.fenvavia.poc.call.PocCallObserver;
import org.fenvavia.poc.call.PocCallState;
import org.fenvavia.poc.configuration.Configuration;
import org.fenvavia.poc.register.PocRegisterObserver;
import org.fenvavia.poc.register.RegState;
import org.fenvavia.poc.talk.PocTalkObserver;
import org.fenvavia.poc.talk.TBCPEventType;

public class MainActivity extends BaseFragmentActivity implements
        OnClickListener
{
    private static final String TAG = "MainActivity";
    
    private IPocRegisterService mPocRegisterService = null;
    
    private  int mTabSelectedIndex = 0;
    
    public static final int TAB_ZERO = 0;
    
    public static final int TAB_ONE = 1;
    
    public static final int TAB_TWO = 2;
    
    private MainPagerAdapter mAdapetr = null;
   
    private MyViewPager mViewPager;
    
    private ArrayList<BaseFragment> mFragmentList = new ArrayList<BaseFragment>();
    
    private String[] mTabItemText = null;
    
    private TabFrameView tabFrameView;
    
    private Button addBtn;
    
    private Button searchBtn;
    
    private ImageView moreBtn;
    
    private FrameLayout moreBtnLay;
    
    private ImageView newFlag;
    
    private ImageView unReadFlag;
    
    
    private ImageView new_version_flag;
    
    private RelativeLayout title_lay;
    
    private PopupWindow addPopUp;
    
    private int popupWidth;
    
    private PopupWindow morePopUp;
    
    private IPocTalkService mPOCTalkService = null;
    private IPocCallService mPOCCallService = null;
    
    private static final int MSG_UPDATE_UNREAD_FLAG = 0x1001;
    
    private Handler mHandler = new Handler()
    {

        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            switch (msg.what)
            {

                case MSG_UPDATE_UNREAD_FLAG:
                    updateUnreadFlag();
                    break;
                default:
                    hideProgressDialog(msg.what);
                    break;
            }
            
        }
        
    };
    
    private void updateUnreadFlag()
    {
        int count = api.getUnreadMessageCount();
        boolean hasNewFlag = AppUtil.needUpgrade();
        MLog.i(TAG, "updateUnreadFlag:" + count + ",hasNewFlag=" + hasNewFlag);
        newFlag.setVisibility(count > 0 || hasNewFlag ? View.VISIBLE : View.GONE);
        unReadFlag.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
        new_version_flag.setVisibility(hasNewFlag ? View.VISIBLE : View.GONE);
    }
    private API api;
    
    private IAuditObserver auditObserver = new IAuditObserver()
    {

        @Override
        public void onAuditMesaageDataChange()
        {
            mHandler.sendMessage(mHandler.obtainMessage(MSG_UPDATE_UNREAD_FLAG));
        }
        
        @Override
        public void onAuditMesaageReadStateChange(AuditMessage message)
        {
            mHandler.sendMessage(mHandler.obtainMessage(MSG_UPDATE_UNREAD_FLAG));
        }
        
        @Override
        public void onAuditMesaageStateChange(int requestId, AuditMessage message, String cause)
        {
            mHandler.sendMessage(mHandler.obtainMessage(MSG_UPDATE_UNREAD_FLAG));
        }
    };
    OnClickListener onPopupItemClick = new OnClickListener()
    {

        @Override
        public void onClick(View v)
        {
            if(v.getId() == R.id.popup_create_group)
            {
                Navigator.startGroupCreate(MainActivity.this);
                addPopUp.dismiss();
            }
            else if(v.getId() == R.id.popup_search_contact)
            {
                Navigator.startActivityOfClass(MainActivity.this, SearchUserActivity.class);
                addPopUp.dismiss();
            }
            else if(v.getId() == R.id.popup_self_setting)
            {
                String name = api.getCurrentUid();
                Navigator.startUserDetail(MainActivity.this, name);
                morePopUp.dismiss();
            }
            else if(v.getId() == R.id.popup_location_setting)
            {
                Navigator.startActivityOfClass(MainActivity.this, LocationSettingActivity.class);
                morePopUp.dismiss();
            }
            else if(v.getId() == R.id.popup_upload_setting)
            {
                Navigator.startActivityOfClass(MainActivity.this, UploadListActivity.class);
                morePopUp.dismiss();
            }
            else if(v.getId() == R.id.popup_audit_center)
            {
                Navigator.startActivityOfClass(MainActivity.this, AuditCenterActivity.class);
                morePopUp.dismiss();
            }
            else if(v.getId() == R.id.popup_poc_setting)
            {
                Navigator.startActivityOfClass(MainActivity.this, SettingActivity.class);
                morePopUp.dismiss();
            }
            else if(v.getId() == R.id.popup_aboutus)
            {
                Navigator.startActivityOfClass(MainActivity.this, AboutUsActivity.class);
                morePopUp.dismiss();
            }
            else if(v.getId() == R.id.popup_help)
            {
                Navigator.startActivityOfClass(MainActivity.this, HelpActivity.class);
                morePopUp.dismiss();
            }
            else if(v.getId() == R.id.popup_broadcast)
            {
                Navigator.startActivityOfClass(MainActivity.this, ServerBroadCastListActivity.class);
                morePopUp.dismiss();
            }
            else if(v.getId() == R.id.popup_logout)
            {
                if(!AppUtil.isWorkMode(MainActivity.this))
                {
                    showLogoutDialog();
                }
                else
                {
                    Toast.makeText(MainActivity.this, getString(R.string.work_mode_disable), Toast.LENGTH_LONG).show();
                }
                morePopUp.dismiss();
            }
           
        }
    };
    
    private void initAddPopUp()
    {
        LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
        View popupView = inflater.inflate(R.layout.popup_main_add_layout, null);
        TextView createGroup = (TextView)popupView.findViewById(R.id.popup_create_group);
        TextView searchContact = (TextView)popupView.findViewById(R.id.popup_search_contact);
        createGroup.setOnClickListener(onPopupItemClick);
        searchContact.setOnClickListener(onPopupItemClick);
        addPopUp = createPopup(popupView);
    }
    private void initMorePopUp()
    {
        LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
        View popupView = inflater.inflate(R.layout.popup_main_more_layout, null);
        TextView settings = (TextView)popupView.findViewById(R.id.popup_self_setting);
        TextView locationSetting = (TextView)popupView.findViewById(R.id.popup_location_setting);
        TextView uploadSetting = (TextView)popupView.findViewById(R.id.popup_upload_setting);
        TextView auditCenter = (TextView)popupView.findViewById(R.id.popup_audit_center);
        TextView pocSetting = (TextView)popupView.findViewById(R.id.popup_poc_setting);
        TextView logout = (TextView)popupView.findViewById(R.id.popup_logout);
        TextView help = (TextView)popupView.findViewById(R.id.popup_help);
        TextView broadcast = (TextView)popupView.findViewById(R.id.popup_broadcast);
        unReadFlag = (ImageView)popupView.findViewById(R.id.unread_flag);
        new_version_flag = (ImageView)popupView.findViewById(R.id.new_version_flag);
        TextView aboutus = (TextView)popupView.findViewById(R.id.popup_aboutus);
        settings.setOnClickListener(onPopupItemClick);
        locationSetting.setOnClickListener(onPopupItemClick);
        uploadSetting.setOnClickListener(onPopupItemClick);
        auditCenter.setOnClickListener(onPopupItemClick);
        pocSetting.setOnClickListener(onPopupItemClick);
        logout.setOnClickListener(onPopupItemClick);
        aboutus.setOnClickListener(onPopupItemClick);
        help.setOnClickListener(onPopupItemClick);
        broadcast.setOnClickListener(onPopupItemClick);
        morePopUp = createPopup(popupView);
        boolean isSupportBroadcast = TalkEnvironment.getInstance().isSupportFunction(StoragePaths.moduleNames[10], 10);
        if(!isSupportBroadcast)
        {
            broadcast.setVisibility(View.GONE);
        }
        else
        {
            broadcast.setVisibility(View.VISIBLE);
        }
        popupView.setFocusableInTouchMode(true);
        popupView.setOnKeyListener(new android.view.View.OnKeyListener()
        {
            
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                if(keyCode == KeyEvent.KEYCODE_MENU)//物理menu键
                {
                    if(morePopUp.isShowing())
                    {
                        morePopUp.dismiss();
                        return true;
                    }
                    else
                    {
                        return false;
                    }
                }
                else
                {
                    return false;
                }
            }
        });
    }
    
    private void initPopUpWindow()
    {
        initAddPopUp();
        initMorePopUp();
    }
    private PopupWindow createPopup(View view)
    {
        final PopupWindow popup = new PopupWindow();
        popup.setContentView(view);
        popup.setWindowLayoutMode(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setFocusable(true);
        popup.setBackgroundDrawable(this.getResources().getDrawable(R.color.popup_window_bg));
        popup.setTouchInterceptor(new OnTouchListener()
        {

            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
               
                if(event.getAction() == MotionEvent.ACTION_OUTSIDE)
                {
                    if(popup.isShowing())
                    {
                        popup.dismiss();
                    }
                    return true;
                }
                return false;
            }
        });
        popup.setContentView(view);
        return popup;
    }
    private void setupView()
    {
        initTabColumnAndFragment();
        title_lay = (RelativeLayout) findViewById(R.id.title_lay);
        mAdapetr = new MainPagerAdapter(getSupportFragmentManager(), mFragmentList);
        mViewPager = (MyViewPager) findViewById(R.id.main_viewpager);
        mViewPager.setAdapter(mAdapetr);
        mViewPager.setOffscreenPageLimit(3);
        mViewPager.setOnPageChangeListener(mainViewPagerListener);
        initPopUpWindow();
        addBtn = (Button)findViewById(R.id.add_btn);
        addBtn.setOnClickListener(this);
        searchBtn = (Button)findViewById(R.id.search_btn);
        searchBtn.setOnClickListener(this);
        moreBtnLay = (FrameLayout)findViewById(R.id.more_btn_lay);
        moreBtn = (ImageView)findViewById(R.id.more_btn);
        moreBtn.setOnClickListener(this);
        newFlag = (ImageView)findViewById(R.id.new_flag);
    }
    private PocRegisterObserver mPocRegisterObserver = new PocRegisterObserver()
    {

        @Override
        public void notifyRegistrationState(RegState state, int errorCode )
        {
            MLog.i(TAG, "notifyRegistrationState = " + state);
            if (state == RegState.UNREGISTERED)
            {
                hideProgressDialog(R.string.tip_logout);
                if (mPocRegisterObserver != null)
                {
                    mPocRegisterService.unRegisterObserver(mPocRegisterObserver);
                    mPocRegisterObserver = null;
                }
                TalkEnvironment.getInstance().destory();
            }
        }
    };
    private PocTalkObserver talkObserver = new PocTalkObserver()
    {

        @Override
        public void handleTalk(long id, TBCPEventType state )
        {
            MLog.i(TAG, "handleTalk:sessionId=" + id + "," + state);
            notifySessionInfo(id);
        }
    };
    private PocCallObserver callObserver = new PocCallObserver()
    {

        @Override
        public void handleCall(long id, PocCallState state)
        {
            MLog.i(TAG, "handleCall:sessionId=" + id + "," + state);
            notifySessionInfo(id);
        }

        @Override
        public void handleConferenceInfo(long id,
                List<ConferenceInfoItem> participants)
        {
            
        }

    };
    private void notifySessionInfo(long id)
    {
        IPocSession session = mPOCCallService.getSession(id);
        PocSessionType type = null;
        if(session != null)
        {
            type = session.getSessionType();
            MLog.i(TAG, "notifySessionInfo:" + type);
        }
        
        if (mFragmentList != null)
        {
            for (BaseFragment bf : mFragmentList)
            {
                MLog.i(TAG, "notifySessionInfo: refresh" + bf);
                bf.notifySessionInfo(id, type);
            }

        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        ActivityStack.push(this);
        setContentView(R.layout.activity_main);
        popupWidth = (int)getResources().getDimension(R.dimen.size_main_popup_width);
        setupView();
        api = TalkEnvironment.getInstance().getApi();
        api.registerObserver(auditObserver);
        mPocRegisterService = (IPocRegisterService) api.getService("PocRegisterService");
        mPOCTalkService = (IPocTalkService) api.getService("PocTalkService");
        mPOCCallService = (IPocCallService) api.getService("PocCallService");
        mPOCTalkService.registerObserver(-1L, talkObserver);
        mPOCCallService.registerObserver(-1L, callObserver);
        ActivityStack.push(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        menu.add("menu");
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        api.unregisterObserver(auditObserver);
       if (mPocRegisterObserver != null)
        {
            mPocRegisterService.unRegisterObserver(mPocRegisterObserver);
            mPocRegisterObserver = null;
        }
       mPOCTalkService.unRegisterObserver(-1L, talkObserver);
       mPOCCallService.unRegisterObserver(-1L, callObserver);
        ActivityStack.remove(this);
    }
    
    private void initTabColumnAndFragment()
    {
        List<String> tabs = Arrays.asList(getResources().getStringArray(R.array.main_tab_name));
        List<String> arrayList = new ArrayList<String>(tabs);
        if(arrayList.contains(getString(R.string.tab_str_polling))
                && !TalkEnvironment.getInstance().isSupportFunction(StoragePaths.moduleNames[12], 12))
        {
            arrayList.remove(getString(R.string.tab_str_polling));
        }
        mTabItemText = new String[arrayList.size()];
        arrayList.toArray(mTabItemText);
        tabFrameView = (TabFrameView) findViewById(R.id.main_tab_frame);
        tabFrameView.setTabName(mTabItemText);
        tabFrameView.setOnCheckedListener(mOnCheckedListener);
        mFragmentList.clear();
        for (int i = 0; i < mTabItemText.length; i++)
        {
            BaseFragment baseFragment = getFragment(i);
            mFragmentList.add(baseFragment);
        }
    }
    
    private BaseFragment getFragment(int i)
    {
      
        BaseFragment baseFragment = null;
        if(mFragmentList != null && i < mFragmentList.size())
        {
            baseFragment = mFragmentList.get(i);
            MLog.d(TAG, "getFragment i=" + i + ", fragment");
        }
        if(baseFragment == null)
        {
            switch (i)
            {

                case 0:// 通讯录Fragment
                    baseFragment = new GroupListFragment();
                    break;

                case 1:// 会话Fragment
                    baseFragment = new SessionListFragment();
                    break;
                
                case 2:// 联系人Fragment
                    baseFragment = new FriendListFragment();
                    break;

                case 3:// 巡检Fragment
                    baseFragment = new PollingFragment();
                    break;
                
                default :
                    break;
            }
        }
        return baseFragment;
    }
    private void hideSoftInput(View v)
    {
        InputMethodManager imm = (InputMethodManager) tabFrameView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm.isActive())
        {
            imm.hideSoftInputFromWindow(tabFrameView.getWindowToken(), 0);
        }
    }
    
    public OnPageChangeListener mainViewPagerListener = new OnPageChangeListener()
    {

        @Override
        public void onPageScrollStateChanged(int arg0)
        {

        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2)
        {

        }

        @Override
        public void onPageSelected(int position)
        {
            hideSoftInput(tabFrameView);
            if (mTabSelectedIndex != position)
            {
                mTabSelectedIndex = position;
                tabFrameView.setChecked(position);
            }
        }
    };
    
    private final TabFrameView.OnTabChangedListener mOnCheckedListener = new TabFrameView.OnTabChangedListener()
    {

        @Override
        public void onChanged(int newpos)
        {
            if (newpos != mTabSelectedIndex)
            {
                mViewPager.setCurrentItem(newpos);
                mTabSelectedIndex = newpos;
            }
        }
    };

    @Override
    public void onClick(View v)
    {
        if(v.getId() == R.id.add_btn)
        {
            if(addPopUp != null && !addPopUp.isShowing())
            {
                MLog.i(TAG, "addBtn.x=" + addBtn.getX());
                addPopUp.showAsDropDown(title_lay, (int)addBtn.getX() - popupWidth/2 , 0);
            }
        }
        else if(v.getId() == R.id.search_btn)
        {
            BaseFragment baseFragment = getFragment(mTabSelectedIndex);
            if(baseFragment != null)
            {
                baseFragment.toogleSearch(false);
            }
        }
        
        if(v.getId() == R.id.more_btn)
        {
            if(morePopUp != null && !morePopUp.isShowing())
            {
                MLog.i(TAG, "moreBtnLay.x=" + moreBtnLay.getX());
                morePopUp.showAsDropDown(title_lay, (int)moreBtnLay.getX() , 0);
            }
        }
       
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP)
        {
            AudioManager audio = (AudioManager) TalkApplication.getContext().getSystemService(Context.AUDIO_SERVICE);
            audio.adjustStreamVolume(Configuration.getInstance().getAudioStreamType(), keyCode == KeyEvent.KEYCODE_VOLUME_DOWN ? AudioManager.ADJUST_LOWER : AudioManager.ADJUST_RAISE,
                    AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
            return true;
        }
        return super.onKeyDown(keyCode, event);

    }
    
    @Override
    public boolean onMenuOpened(int featureId, Menu menu)
    {
        if(morePopUp != null && !morePopUp.isShowing())
        {
            morePopUp.showAsDropDown(title_lay, (int)moreBtnLay.getX() , 0);
        }
        return false;
    }

    private void doLogout()
    {
        MLog.i(TAG, "doLogout");
        Configuration.getInstance().setPOCAutoLoginFlag(false);
        Configuration.getInstance().setLoginState("login_state_loginout");
        TalkEnvironment.getInstance().updateLoginState("unregistering");
        showProgressDialog(R.string.tip_logout);
        mPocRegisterService.registerObserver(mPocRegisterObserver);
        mPocRegisterService.unRegister();
        
    }
    private void showLogoutDialog()
    {
        MLog.i(TAG, "showLogoutDialog");
        ConfirmDialog2 logoutDialog = new ConfirmDialog2(this);
        logoutDialog.showContent(getString(R.string.tip_sure_to_logout), getString(R.string.str_tip), true);
        logoutDialog.setActionListener(new BaseDialog.DialogListener()
        {
            
            @Override
            public boolean onPositiveClick()
            {
                doLogout();
                return true;
            }
            
            @Override
            public boolean onNagitiveClick()
            {
                return true;
            }
            
            @Override
            public void onDialogDismiss(boolean isCancelDismiss)
            {
            }
        });
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        SessionFloatViewManager.getInstance().hideView(0L);
        String loginState = TalkEnvironment.getInstance().getLoginState();
        MLog.i(TAG, "onResume " + loginState);
        if(!"registered".equals(loginState) && NetworkStateReceiver.isNetworkAvailable())
        {
            LoginManager.getInstance().startLogin(LoginManager.STEPS_FROM_NETWORK_RECOVERY);
        }
        updateUnreadFlag();
    }

}
