/*
 * Shows a short welcome banner at the top of the screen, with the signed-in name and a channel
 * image, and dismisses it after two seconds. The constructor pulls the name and channel from the
 * account JSON, and launch replaces any earlier banner tagged welcome. onCreateView builds the
 * views and a CountDownTimer, onViewStateRestored starts that timer, and onDestroyView cancels it.
 * Because the instance is retained, the timer fields outlive each view. mTimerRunning is true only
 * while the current mTimer is counting.
 */
package com.dh.platform.channel.dhunion.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.dh.framework.utils.DHResourceUtils;
import com.dh.logsdk.log.Log;
import com.dh.platform.utils.ScreenUtil;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint({"ValidFragment", "DefaultLocale"})
public class WelcomeDialog extends DialogFragment {
    private boolean mTimerRunning = false;
    private CountDownTimer mTimer = null;

    private String mName;
    private String mChan;

    // Name fallback order: userinfo.nickname, then accountview, then account, then accountid. On
    // JSONException (the account is not JSON), mName and mChan can stay null.
    public WelcomeDialog(final String account) {
        try {
            JSONObject json = new JSONObject(account);
            JSONObject user = json.optJSONObject("userinfo");

            if (user == null) {
                // userinfo may arrive as a JSON string instead of an object. If it is absent,
                // the name falls back to the account's own fields.
                user = new JSONObject(json.optString("userinfo", "{}"));
            }

            // optString returns an empty string for a missing key. For
            // {"account":"a1","userinfo":{"channelname":"x"}}, nickname and accountview are empty,
            // so mName becomes a1 and mChan falls back to x.
            mName = user.optString("nickname");
            if (mName.isEmpty()) {
                mName = json.optString("accountview");
                if (mName.isEmpty()) {
                    mName = json.optString("account");
                    if (mName.isEmpty()) {
                        mName = json.optString("accountid");
                    }
                }
            }
            // A channelType on the account takes priority over the channelname inside userinfo.
            mChan = json.optString("channelType");
            if (mChan.isEmpty()) {
                mChan = user.optString("channelname");
            }
        } catch (JSONException error) {
            error.printStackTrace();
        }
    }

    // Removing the fragment under the same tag in the same transaction keeps a single banner.
    // commitAllowingStateLoss lets the commit run even after the activity saved its state, and any
    // exception is only printed.
    public static void launch(final String account, final Activity activity) {
        try {
            final String tag = "welcome";

            final WelcomeDialog dialog = new WelcomeDialog(account);
            final FragmentManager manager = activity.getFragmentManager();
            final Fragment fragment= manager.findFragmentByTag(tag);
            final FragmentTransaction transaction = manager.beginTransaction();

            if (fragment != null) {
                transaction.remove(fragment);
            }
            transaction.add(dialog,tag);
            transaction.commitAllowingStateLoss();
        } catch (Throwable error) {
            error.printStackTrace();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        final Window window = getDialog().getWindow();
        final WindowManager.LayoutParams param = window.getAttributes();

        param.width = ScreenUtil.px2abpx(getActivity(), 930f);
        // Top gravity matches the window setup in onCreateView. The height keeps the window's
        // current value.
        param.gravity = Gravity.TOP;
        window.setAttributes(param);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The retained instance keeps mTimerRunning and mTimer across configuration changes.
        setRetainInstance(true);
        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return  new Dialog(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Dialog dialog = getDialog();
        final Activity activity = getActivity();
        final View view = inflater.inflate(DHResourceUtils.getLayout("dialog_dhui_welcome", activity), null, false);

        // Neither the back key nor outside touches close the banner, so it ends through the timer
        // or when a later launch replaces it.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        final Window window = getDialog().getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.setGravity(Gravity.TOP);
            final WindowManager.LayoutParams param = window.getAttributes();
            // Assigning, rather than adding, replaces every existing flag with FLAG_NOT_FOCUSABLE,
            // so the banner never takes input focus.
            param.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            window.setAttributes(param);
            // dimAmount 0: no dimming outside the dialog
            window.setDimAmount(0);
        }

        // Runs 2000 ms in total with a tick every 1000 ms. onFinish clears mTimerRunning before it
        // dismisses, so onDestroyView sees a finished timer and does not cancel it.
        this.mTimer = new CountDownTimer(2*1000, 1000) {
            @Override
            public void onTick(long l) {
                Log.v("onTick "+l);
            }
            @Override
            public void onFinish() {
                Log.v("onFinish");
				WelcomeDialog.this.mTimerRunning = false;
				WelcomeDialog.this.dismissAllowingStateLoss();
            }
        };

        final TextView name = view.findViewById(DHResourceUtils.getId("dhui_login_welcome_tv", activity));
        final ImageView image = view.findViewById(DHResourceUtils.getId("dhui_login_welcome_iv", activity));

        // A failure while building the text or the image is printed, and the inflated view is
        // still returned.
        try {
            final StringBuilder buffer = new StringBuilder(64);
            buffer.append("<b>");                                             //前面字体加粗
            buffer.append(DHResourceUtils.getString("dh_welcome_prefix", activity));
            buffer.append("</b>");
            buffer.append(DHResourceUtils.getString("dh_welcome_split", activity));
            buffer.append("&nbsp;").append(this.mName);        //用于在Html标签中输入一个空格
            name.setText(Html.fromHtml(buffer.toString()));

            if (this.mChan.length() > 0) {
                // The image resource is named dhui_login_<channel>_bg. With an empty channel, the
                // layout's own image stays.
                image.setImageResource(DHResourceUtils.getDrawable("dhui_login_"+this.mChan+"_bg", activity));
            }

        } catch (Throwable error) {
            error.printStackTrace();
        }
        return view;
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        synchronized (this) {
            try {
                // mTimerRunning keeps a second state restore from starting the timer twice.
                if (this.mTimer == null || this.mTimerRunning) {
                    return;
                }
                this.mTimerRunning = true;
                // The countdown starts only once the view state is restored. After a rotation the
                // rebuilt view gets a new timer from onCreateView, so the two seconds start over.
                this.mTimer.start();
            } catch (Throwable error) {
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        synchronized (this) {
            try {
                // If the timer already finished or never started, only the reference is dropped,
                // and the next onCreateView creates a fresh timer.
                if (this.mTimer == null || !this.mTimerRunning) {
                    this.mTimer = null;
                    return;
                }
                this.mTimerRunning = false;
                this.mTimer.cancel();
                this.mTimer = null;
            } catch (Throwable error) {
            }
        }
    }
}
