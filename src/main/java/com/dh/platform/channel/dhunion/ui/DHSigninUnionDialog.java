/*
 * Shows a centred sign-in dialog with three ways in: a list of channel buttons, one optional
 * extra-channel button and a guest quick-start. newInstance packs the channel list, extra channel
 * and guest flag into arguments, and onCreate reads them back. onCreateView builds the views and
 * wires the list and extra button to login calls that report through one shared
 * CrossLoginCallback; guest login uses its own handler. Linked-account data from setLinkedAccount
 * swaps the guest button for a hint naming the linked channels. onStart sizes the window with the
 * context captured in onCreateView, so it relies on that method having run first.
 */
package com.dh.platform.channel.dhunion.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.dh.callback.IDHSDKCallback;
import com.dh.framework.utils.DHJsonUtils;
import com.dh.framework.utils.DHResourceUtils;
import com.dh.framework.utils.DHTextUtils;
import com.dh.framework.utils.DHUIHelper;
import com.dh.logsdk.log.Log;
import com.dh.platform.channel.dhunion.DHPlatform2dhunion;
import com.dh.platform.channel.dhunion.entity.GuestLoginData;
import com.dh.platform.channel.dhunion.entity.LinkedInfo;
import com.dh.platform.channel.dhunion.utils.UploadLogUtils;
import com.dh.platform.utils.ChannelFactory;
import com.dh.platform.widget.DHPlatformBaseDialog;

import java.util.ArrayList;

public class DHSigninUnionDialog extends DHPlatformBaseDialog {

	private String[] mChannels;

	private String mExtraChannel;
	/**
	 * Linked accounts for the current guest. When this is non-empty, the guest button is hidden
	 * and a hint lists the accounts, and the extra button also searches it for a dianhun account.
	 */
	private LinkedInfo[] infos;
	private Context context;
	private boolean hasGuest = true;
	private TextView hintTv ;
	private TextView quick;
	private String currentChannel;
	/**
	 * The fragment framework keeps arguments in the Bundle across re-creation, which fields set in
	 * a constructor would not survive. onCreate reads them back under the same keys.
	 */
	public static DHSigninUnionDialog newInstance(@NonNull String[] channels,
			@NonNull String extraChannel, boolean hasGuest) {
		Bundle args = new Bundle();
		args.putStringArray("channels", channels);
		args.putString("extraChannel", extraChannel);
		args.putBoolean("hasGuest", hasGuest);
		DHSigninUnionDialog fragment = new DHSigninUnionDialog();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		if (null != args) {
			mChannels = args.getStringArray("channels");
			mExtraChannel = args.getString("extraChannel");
			// Without arguments, hasGuest keeps its default of true and the channel fields stay
			// null.
			hasGuest = args.getBoolean("hasGuest");
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}

	public void onStart() {
		super.onStart();
		Window window = getDialog().getWindow();
		WindowManager.LayoutParams windowParams = window.getAttributes();
		windowParams.gravity = Gravity.CENTER;
		// At density 2.0, dip2px gives 300*2+0.5 = 600.5, which is truncated to 600 pixels.
		// context is assigned in onCreateView, which the fragment lifecycle runs before onStart.
		windowParams.width = dip2px(context, 300);
		windowParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
		window.setAttributes(windowParams);
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container,
				"dh_signin_union_dialog");
		showHideHead(View.GONE, View.GONE, View.GONE);
		// The extra button and every list entry share this one callback, so they all finish the
		// same way: the dialog closes and the result goes to callbackOk or callbackFail.
		final CrossLoginCallback crossLoginCallback = new CrossLoginCallback();
		ListView listView = (ListView) DHUIHelper.findViewById(view,
				"dh_signin_list", mCtx);
		Button extra = (Button) DHUIHelper.findViewById(view, "dh_signin_extra",
				mCtx);
		context = inflater.getContext();
		Log.d("mExtraChannel:" + mExtraChannel);
		// An empty extra channel hides its button, and the click handler checks again before any
		// login.
		if (TextUtils.isEmpty(mExtraChannel)) {
			extra.setVisibility(View.GONE);
		}
		extra.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final Activity act = getShowActivity();
				if (act == null || DHTextUtils.isEmpty(mExtraChannel)) {
					showSigninFail(mCtx);
					hideDialog();
					return;
				}
				// esoul logs in directly, without the account query built below for other extra
				// channels.
				if ("esoul".equals(mExtraChannel)) {
					UploadLogUtils.uploadLoginStart(mExtraChannel);
					hideDialog();
					ChannelFactory.getChannel(mExtraChannel).login(act,
							crossLoginCallback);
				} else {
					if (infos != null && infos.length > 0) {
						String account = "";
						String accountid = "";
						// Only the first dianhun entry is used. If there is none, account and
						// accountid stay empty and the plain login below is taken.
						for (LinkedInfo linkedInfo: infos) {
							if ("dianhun".equals(linkedInfo.channel)) {
								 account = linkedInfo.account;
								 accountid = linkedInfo.accountid;
								break;
							}
						}

						hideDialog();
						if (!DHTextUtils.isEmpty(account) && !DHTextUtils.isEmpty(accountid)) {
							UploadLogUtils.uploadLoginStart(mExtraChannel);
							// For account u1 and accountid 7 this builds ?account=u1&accountid=7,
							// which is passed as it stands to the channel's login.
							String param = "?account=" + account + "&accountid=" + accountid;
							ChannelFactory.getChannel(mExtraChannel).login(act, param, crossLoginCallback);
						} else {
							UploadLogUtils.uploadLoginStart(mExtraChannel);
							ChannelFactory.getChannel(mExtraChannel).login (act,  crossLoginCallback);
						}
					} else {
						dismissDialog();
						UploadLogUtils.uploadLoginStart(mExtraChannel);
						ChannelFactory.getChannel(mExtraChannel).login(act,crossLoginCallback);
					}
				}
			}
		});
		final SigninAdapter signinAdapter = new SigninAdapter(mCtx,
				DHResourceUtils.getLayout("dh_signin_cross_item", mCtx));
		ArrayList<String> channels = new ArrayList<>();
		// Keeps only non-empty names that ChannelFactory resolves to a channel, so every listed
		// entry maps to a channel object.
		if (null != mChannels && mChannels.length > 0) {
			for (String channel : mChannels) {
				if (!DHTextUtils.isEmpty(channel)
						&& null != ChannelFactory.getChannel(channel)) {
					channels.add(channel);
				}
			}
		}

		// With no usable channel, the list gets no adapter and the extra divider line is hidden.
		if (channels.size() > 0) {
			signinAdapter.addAll(channels);
			listView.setAdapter(signinAdapter);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
										int position, long id) {
					String channel = signinAdapter.getItem(position);
					Activity act = getShowActivity();
					if (act == null || DHTextUtils.isEmpty(channel)) {
						showSigninFail(mCtx);
						return;
					}
					UploadLogUtils.uploadLoginStart(channel);
					currentChannel = channel;
					// List entries log in through DHPlatform2dhunion, while the extra button calls
					// the ChannelFactory channel directly.
					DHPlatform2dhunion.getInstance().login(act,
							channel, crossLoginCallback);
				}
			});
		}else {
			DHUIHelper.findViewById(view, "dh_extra_line", mCtx).setVisibility(View.GONE);
		}

		hintTv = (TextView) DHUIHelper.findViewById(view,"dh_link_hint",mCtx);
		quick = (TextView) DHUIHelper.findViewById(view,"dh_quick_start",mCtx);
		Log.d("hasGuest:" + hasGuest);
		quick.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Activity act = getShowActivity();
				if (act == null ){
					showSigninFail(mCtx);
					hideDialog();
					return ;
				}
				UploadLogUtils.uploadLoginStart("guest");
				currentChannel = "guest";
				// Guest login has its own callback because result 5 must leave the dialog open to
				// show the linked-account hint, which CrossLoginCallback would dismiss.
				DHPlatform2dhunion.getInstance().guestLogin(act, new IDHSDKCallback() {
					@Override
					public void onDHSDKResult(int requestid, int resultcode, String data) {
						// 1: login request, 0: success
						if (requestid == 1) {
							if (resultcode == 0) {
								callbackOk(requestid, data);
								dismissDialog();
							} else  {
								GuestLoginData logindata = DHJsonUtils.fromJson(data, GuestLoginData.class);
								// 5: the guest account is already linked to other channels
								if (null != logindata
										&& logindata.result == 5) {
									// The linked channels are stored and then shown at once, which
									// hides the guest button and displays the hint.
									setLinkedAccount(logindata.bindChannel);
									showHideLinkedInfo(infos);
								} else {
									callbackFail(requestid, data);
								}
							}
						}
					}
				});
			}
		});
		// hintTv and quick must already be assigned here. If setLinkedAccount ran before the view
		// was built, the dialog opens showing the hint.
		showHideLinkedInfo(infos);

		// This runs after showHideLinkedInfo, so a disabled guest option stays hidden even when
		// that call made it visible.
		if (!hasGuest) {
			DHUIHelper.findViewById(view, "dh_quick_start", mCtx).setVisibility(View.GONE);
		}

		// The divider is hidden when neither the guest nor the extra option is offered.
		if (!hasGuest && TextUtils.isEmpty(mExtraChannel)) {
			DHUIHelper.findViewById(view, "dh_extra_line", mCtx).setVisibility(View.GONE);
		}
		return view;
	}

	private void showHideLinkedInfo(LinkedInfo[] linkedInfos) {
		if (null != linkedInfos && linkedInfos.length > 0) {
			hintTv.setVisibility(View.VISIBLE);
			// The hint is the dh_err_link_login resource formatted with the trimmed text from
			// LinkedInfo.getHint.
			String hint = LinkedInfo.getHint(getActivity(), linkedInfos);
			hintTv.setText(String.format(DHResourceUtils.getString("dh_err_link_login", getActivity()),hint.trim()));
			quick.setVisibility(View.GONE);
		} else {
			hintTv.setVisibility(View.GONE);
			quick.setVisibility(View.VISIBLE);
		}
	}

	private void showSigninFail(Context ctx) {
        DHUIHelper.ShowToast(
                ctx,
                DHResourceUtils.getString("dh_err_signin_fail",
                        ctx));
	}

	/**
	 * Only stores the array. The views reflect it when onCreateView runs, or after a guest result
	 * 5 refreshes them.
	 */
	public void setLinkedAccount (LinkedInfo[] linkedInfo) {
		this.infos = linkedInfo;
	}
	/**
	 * Acts only on requestid 1 and ignores other ids. On success it reports and then dismisses; on
	 * failure it dismisses first and then reports.
	 */
	private class CrossLoginCallback implements IDHSDKCallback {
		@Override
		public void onDHSDKResult(int requestid, int resultcode, String data) {
			Log.d(requestid + "," + resultcode);
			if (requestid == 1) {
				if (resultcode == 0) {
					callbackOk(requestid, data);
					dismissDialog();
				} else {
					dismissDialog();
					callbackFail(requestid, data);
				}
			}
		}
	}

	/**
	 * Each row's background is the drawable named dh_signin_<channel>_bg. Only esoul also gets a
	 * text label, and other rows are set to empty text so that a recycled row does not keep
	 * esoul's label.
	 */
	private class SigninAdapter extends ArrayAdapter<String> {

		private final int resId;

		public SigninAdapter(Context context, int resource) {
			super(context, resource);
			resId = resource;
		}

		@Override
		public @NonNull
		View getView(int position, View convertView,
				@NonNull ViewGroup parent) {
			// The list passes back a recycled row when it has one, and a new row is inflated only
			// when none is given.
			if (null == convertView) {
				convertView = LayoutInflater.from(mCtx).inflate(
						resId, parent, false);
			}
			TextView channelName = (TextView) DHUIHelper.findViewById(convertView,
					"dh_signin_channel", mCtx);
			String channel = getItem(position);
			if (!DHTextUtils.isEmpty(channel)) {
				DHUIHelper.setLanguage(getActivity());
				convertView.setBackgroundResource(DHResourceUtils.getDrawable(
						"dh_signin_" + channel + "_bg", mCtx));

				if ("esoul".equals(channel)) {
					channelName.setText(DHResourceUtils.getString("dh_signin_"
							+ channel, mCtx));
				} else {
					channelName.setText("");
				}


			}
			return convertView;
		}
	}

	/**
	 * Adding 0.5 before the int cast rounds to the nearest pixel. For example, 3 dp at density 1.5
	 * gives 4.5+0.5 = 5.0, which becomes 5.
	 */
	public static int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}
	/**
	 * Uses the same rounding in reverse: 600 px at density 2.0 gives 300+0.5 = 300.5, which
	 * becomes 300.
	 */
	public static int px2dip(Context context, float pxValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (pxValue / scale + 0.5f);
	}

}
