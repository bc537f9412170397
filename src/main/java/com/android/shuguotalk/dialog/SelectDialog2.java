package com.android.shuguotalk.dialog;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.android.shuguotalk.R;
import com.android.shuguotalk.view.ChoiceView;

import java.util.Map;

/**
 * Shows a scrollable ChoiceView of options and records the one picked. When the view reports a
 * pick, its listener stores the value in selectedValue and dismisses the dialog. showMapOptions
 * and showArrayOptions both open the dialog, seed selectedValue with the current selection and
 * fill the view. Each then calls setupLayout for the title, the content and a cancel-only button
 * row. initViews returns the last stored value, so after a cancel it still holds the key or index
 * passed in.
 */
public class SelectDialog2 extends BaseDialog {

    private Context context = null;
    private ScrollView scrollView = null;
    private ChoiceView choiceView;
    /**
     * Holds the seeded map key or boxed Integer index until the choice listener replaces it with
     * the object ChoiceView reports.
     */
    private Object selectedValue;


    public SelectDialog2(Context context) {
        super(context);
        this.context = context;
        choiceView = new ChoiceView(context);
        choiceView.setOnCheckChangeListener(new ChoiceView.ChoiceListener() {
            @Override
            public void onCheckChanged(Object o) {
                // The value is stored before dismiss, so anything reading initViews after
                // dismissal sees the new pick.
                selectedValue = o;
                dismiss();
            }
        });
        scrollView = new ScrollView(context);
        scrollView.addView(choiceView);
    }

    private void setupLayout(String title, int size) {
        Resources resources = context.getResources();
        setTitleText(true, title);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        this.addCustomContent(scrollView, params);
        // No confirm button: a pick dismisses directly, and only cancel is shown.
        positiveButton.setVisibility(View.GONE);
        setButtonTexts("", resources.getString(R.string.menu_cancel));
    }


    public Object initViews() {
        return selectedValue;
    }

    public <K> void showMapOptions(String title, Map<K, String> maps, K selectedKey) {
        super.showDialog(true);
        selectedValue = selectedKey;
        choiceView.setMapOptions(maps, selectedKey);
        setupLayout(title, maps.size());
    }

    public void showArrayOptions(String title, String[] options, int selectedValue) {
        super.showDialog(true);
        // The int index is autoboxed to an Integer, so initViews returns an Integer for array
        // options.
        this.selectedValue = selectedValue;
        choiceView.setArrayOptions(options, selectedValue);
        setupLayout(title, options.length);
    }


}
