/*
 * Drives the sign-in chooser and the welcome banner under Robolectric with the example host
 * running. Each chooser test shows a DHSigninUnionDialog built from a channel list, an extra
 * channel and a guest flag. It then clicks a view and checks what reaches the shared
 * PrintingCallback. loggedIn waits for that callback and for the dialog to leave, then parses the
 * account JSON. The welcome tests launch or construct WelcomeDialog and check its view, window
 * gravity and self-dismissal, and read its chosen name and channel through reflection.
 */
package com.dh.platform.channel.dhunion.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dh.TestHost;
import com.dh.example.ExampleActivity;
import com.dh.example.PrintingCallback;
import com.dh.framework.utils.DHResourceUtils;

import java.lang.reflect.Field;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SigninDialogsTest {
    private ExampleActivity activity;
    /**
     * JUnit makes a new instance for each test, so this callback's counts start fresh every time.
     */
    private final PrintingCallback login = new PrintingCallback("sign-in");

    @Before
    public void setUp() {
        activity = TestHost.start().get();
    }

    private DHSigninUnionDialog show(String[] channels, String extraChannel, boolean hasGuest) {
        DHSigninUnionDialog dialog = DHSigninUnionDialog.newInstance(channels, extraChannel, hasGuest);
        dialog.showDialog(activity, login);
        // Showing is asynchronous: the fragment's view exists only after the main looper runs, so
        // the helper waits for it.
        PrintingCallback.idleUntil(() -> dialog.getView() != null);
        return dialog;
    }

    private View view(DHSigninUnionDialog dialog, String name) {
        // getView is non-null here because show has already waited for it.
        return dialog.getView().findViewById(DHResourceUtils.getId(name, activity));
    }

    private JSONObject loggedIn(DHSigninUnionDialog dialog) throws Exception {
        // This waits for the sign-in callback and then for the dialog's removal. Request id 1 with
        // status 0 marks a successful sign-in.
        login.await();
        PrintingCallback.idleUntil(() -> !dialog.isAdded());
        assertFalse(dialog.isAdded());
        assertEquals(1, login.requestid);
        assertEquals(0, login.status);
        return new JSONObject(login.data);
    }

    @Test
    public void chooserListsKnownChannelsAndLogsInThroughTheClickedOne() throws Exception {
        // Of the four names, only esoul and dianhun are listed, even though esoul is also the
        // extra channel. The empty and unknown names are dropped, which leaves two rows.
        DHSigninUnionDialog dialog = show(new String[]{"esoul", "", "nosuch", "dianhun"}, "esoul", true);
        ListView list = (ListView) view(dialog, "dh_signin_list");
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(1, null, list);
        // Row 1 is built from the dianhun drawable, so dianhun sits after esoul, as in the input.
        assertEquals(DHResourceUtils.getDrawable("dh_signin_dianhun_bg", activity), shadowOf(row.getBackground()).getCreatedFromResId());
        // Both the position and the id are 1; no row view is passed.
        list.performItemClick(null, 1, 1);
        assertEquals("dianhun", loggedIn(dialog).getString("channelType"));
    }

    @Test
    public void withoutChannelsExtraOrGuestAllIsHidden() {
        // The case here is an empty channel list, an empty extra channel and no guest.
        DHSigninUnionDialog dialog = show(new String[0], "", false);
        for (String name : new String[]{"dh_signin_extra", "dh_extra_line", "dh_quick_start", "dh_link_hint"}) {
            // The view name is the assertion message, so a failure says which view stayed visible.
            assertEquals(name, View.GONE, view(dialog, name).getVisibility());
        }
    }

    @Test
    public void esoulExtraChannelLogsInDirectly() throws Exception {
        // With esoul as the extra channel, the click signs in at once and reports channelType
        // esoul.
        DHSigninUnionDialog dialog = show(new String[]{"dianhun"}, "esoul", true);
        view(dialog, "dh_signin_extra").performClick();
        assertEquals("esoul", loggedIn(dialog).getString("channelType"));
    }

    @Test
    public void otherExtraChannelLogsInWithTheDeviceAccount() throws Exception {
        // A non-esoul extra channel signs in through the device account. The account is then the
        // channel name, an underscore and the account id.
        DHSigninUnionDialog dialog = show(new String[]{"esoul"}, "dianhun", true);
        view(dialog, "dh_signin_extra").performClick();
        JSONObject account = loggedIn(dialog);
        assertEquals("dianhun_" + account.getString("accountid"), account.getString("account"));
    }

    @Test
    public void guestQuickStartLogsInAsThisDevicesGuest() throws Exception {
        // Quick start is present because hasGuest is true, and it reports channelType guest.
        DHSigninUnionDialog dialog = show(new String[]{"esoul"}, "", true);
        view(dialog, "dh_quick_start").performClick();
        assertEquals("guest", loggedIn(dialog).getString("channelType"));
    }

    @Test
    public void linkedGuestShowsTheHintAndTheExtraChannelUsesTheLinkedAccount() throws Exception {
        // This device's ANDROID_ID becomes the one TestHost's server links to dianhun account acc1
        // with id 7.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, TestHost.LINKED_DEVICE);
        DHSigninUnionDialog dialog = show(new String[]{"esoul"}, "dianhun", true);
        View quick = view(dialog, "dh_quick_start");
        // On a linked device, quick start does not sign in. It shows the hint naming the linked
        // channel, hides itself, keeps the dialog open and leaves the callback uncalled.
        quick.performClick();
        TextView hint = (TextView) view(dialog, "dh_link_hint");
        PrintingCallback.idleUntil(() -> hint.getVisibility() == View.VISIBLE);
        assertEquals(String.format(DHResourceUtils.getString("dh_err_link_login", activity), "dianhun"), hint.getText().toString());
        assertEquals(View.GONE, quick.getVisibility());
        assertTrue(dialog.isAdded());
        assertEquals(0, login.count);

        // The extra channel then signs in with the linked account acc1, id 7, rather than with a
        // name built from the device.
        view(dialog, "dh_signin_extra").performClick();
        JSONObject account = loggedIn(dialog);
        assertEquals("acc1", account.getString("account"));
        assertEquals("7", account.getString("accountid"));
    }

    @Test
    public void welcomeBannerShowsTheNameAndChannelThenDismissesItself() {
        // launch takes the sign-in JSON; here the nickname is Nick and the channel is esoul.
        WelcomeDialog.launch("{\"userinfo\":{\"nickname\":\"Nick\"},\"account\":\"a\",\"channelType\":\"esoul\"}", activity);
        PrintingCallback.idleUntil(() -> activity.getFragmentManager().findFragmentByTag("welcome") != null);
        WelcomeDialog banner = (WelcomeDialog) activity.getFragmentManager().findFragmentByTag("welcome");
        TextView name = banner.getView().findViewById(DHResourceUtils.getId("dhui_login_welcome_tv", activity));
        // A non-breaking space separates the greeting from the name.
        assertEquals("Welcome,\u00a0Nick", name.getText().toString());
        ImageView image = banner.getView().findViewById(DHResourceUtils.getId("dhui_login_welcome_iv", activity));
        assertEquals(DHResourceUtils.getDrawable("dhui_login_esoul_bg", activity), shadowOf(image.getDrawable()).getCreatedFromResId());
        // The banner sits at the top of the window.
        assertEquals(Gravity.TOP, banner.getDialog().getWindow().getAttributes().gravity);

        // Advancing the main looper by 2.1 s is enough for the banner to remove itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertNull(activity.getFragmentManager().findFragmentByTag("welcome"));
    }

    @Test
    public void welcomeNameFallsBackInOrder() throws Exception {
        // The name falls back in this order: a non-empty nickname, then accountview, then account,
        // then accountid. In the second case userinfo is a JSON string whose nickname is empty, so
        // V wins.
        String[][] cases = {
                {"{\"userinfo\":{\"nickname\":\"N\"},\"accountview\":\"V\",\"account\":\"A\"}", "N"},
                {"{\"userinfo\":\"{\\\"nickname\\\":\\\"\\\"}\",\"accountview\":\"V\",\"account\":\"A\"}", "V"},
                {"{\"account\":\"A\",\"accountid\":\"I\"}", "A"},
                {"{\"accountid\":\"I\"}", "I"},
        };
        // mName and mChan are private and read by reflection, so renaming either field breaks this
        // test.
        Field name = WelcomeDialog.class.getDeclaredField("mName");
        name.setAccessible(true);
        for (String[] c : cases) {
            assertEquals(c[0], c[1], name.get(new WelcomeDialog(c[0])));
        }
        Field channel = WelcomeDialog.class.getDeclaredField("mChan");
        channel.setAccessible(true);
        // Without a channelType, the channel is taken from userinfo's channelname.
        assertEquals("dianhun", channel.get(new WelcomeDialog("{\"userinfo\":{\"channelname\":\"dianhun\"}}")));
    }
}
