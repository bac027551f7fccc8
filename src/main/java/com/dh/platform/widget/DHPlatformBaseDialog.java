/*
 * showDialog must run before the view is built. It stores the activity used for layout and view
 * lookups, stores the callback, and then adds the fragment. Subclasses build their view through
 * the three-argument onCreateView, which keeps the root for showHideHead. callbackOk and
 * callbackFail report status 0 or 1 with the given request id.
 */
package com.dh.platform.widget;

import android.app.Activity;
import android.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dh.callback.IDHSDKCallback;
import com.dh.framework.utils.DHResourceUtils;
import com.dh.framework.utils.DHUIHelper;

/**
 * Base of the platform's dialogs: a layout looked up by name with a head of three views (back,
 * title, close), shown on an activity through showDialog and answering the caller's callback.
 */
public class DHPlatformBaseDialog extends DialogFragment {
    protected Activity mCtx;
    private IDHSDKCallback mCallback;
    private View mView;

    public void showDialog(Activity activity, IDHSDKCallback callback) {
        mCtx = activity;
        mCallback = callback;
        // The tag is the runtime class's simple name, so two dialogs of the same subclass share
        // one tag.
        show(activity.getFragmentManager(), getClass().getSimpleName());
    }

    protected View onCreateView(LayoutInflater inflater, ViewGroup container, String layoutName) {
        // The layout lookup uses mCtx, which only showDialog sets.
        mView = inflater.inflate(DHResourceUtils.getLayout(layoutName, mCtx), container, false);
        return mView;
    }

    protected void showHideHead(int back, int title, int close) {
        // The arguments are visibility constants such as View.GONE. onCreateView must already have
        // set mView.
        DHUIHelper.findViewById(mView, "dh_head_back", mCtx).setVisibility(back);
        DHUIHelper.findViewById(mView, "dh_head_title", mCtx).setVisibility(title);
        DHUIHelper.findViewById(mView, "dh_head_close", mCtx).setVisibility(close);
    }

    protected Activity getShowActivity() {
        return mCtx;
    }

    /** Hides the dialog and keeps it. */
    protected void hideDialog() {
        if (getDialog() != null) {
            getDialog().hide();
        }
    }

    protected void dismissDialog() {
        // Allowing state loss lets the dismiss go through after the activity has saved its state,
        // rather than throwing.
        dismissAllowingStateLoss();
    }

    protected void callbackOk(int requestid, String data) {
        // Nothing is reported when showDialog was given no callback.
        if (mCallback != null) {
            mCallback.onDHSDKResult(requestid, 0, data);
        }
    }

    protected void callbackFail(int requestid, String data) {
        if (mCallback != null) {
            mCallback.onDHSDKResult(requestid, 1, data);
        }
    }
}
