package com.dh.framework.widget;

import android.app.Activity;
import android.app.Dialog;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dh.framework.utils.DHResourceUtils;

/**
 * A modal loading dialog: a spinner and a tip text, given as the name of a string resource.
 */
public class DHLoadingDialog extends Dialog {
    private final Activity mActivity;
    private final TextView mTips;

    public DHLoadingDialog(Activity activity, String tipName) {
        super(activity);
        mActivity = activity;
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        LinearLayout layout = new LinearLayout(activity);
        layout.addView(new ProgressBar(activity));
        mTips = new TextView(activity);
        layout.addView(mTips);
        setContentView(layout);
        setTipsText(tipName);
    }

    public void showDialog() {
        show();
    }

    /** May be called off the UI thread: the text is set on it. */
    public void setTipsText(final String name) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mTips.setText(DHResourceUtils.getString(name, mActivity));
            }
        });
    }

    public void dismissDialog() {
        dismiss();
    }
}
