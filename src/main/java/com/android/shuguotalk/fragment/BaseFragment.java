/*
 * Abstract base for list-style fragments that adds a message handler, a lazily wired search box
 * and a no-data placeholder. Subclasses assign mDefaultPage, the root whose child views this class
 * looks up by id, and implement the callbacks it triggers: notifyDataSetChanged on refresh
 * messages, searchStringChange on every search edit and refreshed when the placeholder is tapped.
 * Messages go to myHandler, which is created in onAttach, so it is null before attach. Page state
 * switches only the placeholder's visibility.
 */
package com.android.shuguotalk.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.logger.MLog;
import com.android.shuguotalk.AppUtil;
import com.android.shuguotalk.DeviceModel;
import com.android.shuguotalk.R;

import org.fenvavia.ngn.sip.PocSessionType;

public abstract class BaseFragment extends Fragment {
    private final String TAG = "BaseFragment";

    public static final int STATE_NORMAL = 0;
    public static final int STATE_NO_DATA = 1;
    /**
     * MSG_FRESH_AND_TOAST expects a String in obj and also refreshes; MSG_ONLY_FRESH only
     * refreshes.
     */
    protected final static int MSG_FRESH_AND_TOAST = 1;
    protected final static int MSG_ONLY_FRESH = 2;
    protected EditText searchView;
    protected View searchViewLay;
    protected ImageView clearInput;
    protected String searchString;
    private Context context;
    protected MyHandler myHandler;

    /**
     * 默认界面的控件
     */
    private View noData;
    private int pageState = STATE_NO_DATA;
    /**
     * Never assigned here; while it is null, toogleSearch skips its lookups and updatePageState
     * returns without effect.
     */
    protected  View mDefaultPage;


    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        context = activity;
        // Created here, so it uses the attaching thread's Looper, and toasts use the context
        // stored just above.
        myHandler = new MyHandler(BaseFragment.this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    protected abstract void notifyDataSetChanged();

    class MyHandler extends Handler {
        BaseFragment base;
        
        public MyHandler(BaseFragment base) {
            super();
            this.base = base;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            case MSG_FRESH_AND_TOAST:
                String msgString = (String) msg.obj;
                // No break follows, so a toast message also runs the refresh of the next case.
                showToast(msgString);

            case MSG_ONLY_FRESH:
                base.notifyDataSetChanged();
                break;

            default:
                break;
            }
        }

    }

    protected void showToast(String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    public abstract void refreshed();


    /**
     * Lookups and listeners are set up once, on the first call after mDefaultPage exists; isChange
     * clears the box only during that first setup.
     */
    public void toogleSearch(Boolean isChange) {
        MLog.i(TAG, "toogleSearch: ");
        if (searchView == null && mDefaultPage !=null) {
            searchViewLay = mDefaultPage.findViewById(R.id.view_search_lay);
            searchView = (EditText) searchViewLay.findViewById(R.id.search_box_edt);
            if(isChange) {
                searchView.setText("");
            }
            searchView.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Each keystroke records the full text and notifies the subclass, including
                    // the empty string after a clear.
                    searchString = s.toString();
                    searchStringChange();

                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            clearInput = (ImageView) searchViewLay.findViewById(R.id.clear_input);
            clearInput.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clearing fires the watcher above, so the subclass sees an empty search
                    // string.
                    searchView.setText("");
                }
            });

            searchView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        // 隐藏键盘
                        AppUtil.hideKeyboard(searchView);
                        // Returning true marks the search action handled once the keyboard is
                        // hidden.
                        return true;
                    }
                    return false;
                }
            });

        }
        if (searchViewLay != null) {
            // A hidden box is shown; a visible one is cleared but stays visible, so repeated calls
            // do not hide it.
            if (searchViewLay.getVisibility() != View.VISIBLE) {
                searchViewLay.setVisibility(View.VISIBLE);
            } else {
                searchView.setText("");
            }

        }
        // Runs last, so on target devices the box ends hidden whatever the branch above did.
        if (searchViewLay != null && DeviceModel.isTargetDevice()) {
            //如果是target设备，默认设置search view不可见
            searchViewLay.setVisibility(View.GONE);
        }
    }

    protected abstract void searchStringChange();

    /**
     * Unknown values are stored but leave the placeholder unchanged.
     */
    public void updatePageState(int pageState) {
        MLog.d(TAG, "updatePage pageState=" + pageState);
        if(mDefaultPage!=null) {
            this.pageState = pageState;
            if (noData == null) {
                noData = mDefaultPage.findViewById(R.id.noData_msg_lay);
                noData.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        MLog.i("dev_user","nodata onclick");
                        // Tapping the placeholder asks the subclass to reload.
                        refreshed();
                    }
                });
            }
            switch (pageState) {
                case STATE_NORMAL:
                    showNormalPage();
                    break;
                case STATE_NO_DATA:
                    showNoDataPage();
                    break;
                default:
                    break;
            }
        }
    }

    private void showNoDataPage() {
        if (mDefaultPage != null) {
            // noData has already been looked up by updatePageState, the only caller, before this
            // runs.
            noData.setVisibility(View.VISIBLE);
        }
    }

    private void showNormalPage() {
        if (mDefaultPage != null) {
            noData.setVisibility(View.GONE);
        }
    }

    public abstract void notifySessionInfo(long id,PocSessionType type);

}
