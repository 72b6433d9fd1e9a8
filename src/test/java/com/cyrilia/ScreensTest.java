/*
 * Drives the app's screens under Robolectric against the server list from servers(), reading the
 * list rows through row(), text() and logo(). Each test either launches signed in with that list
 * or saves settings through defaults before it launches, so the new activity starts from those
 * values. Started activities are checked through the shadow's queue of intents and are not run.
 * The info pages and the contact form are opened directly instead of through navigation, and
 * VpnTest reuses the static row().
 */
package com.cyrilia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.cyrilia.activity.AccountInfoActivity;
import com.cyrilia.activity.ContactForm;
import com.cyrilia.activity.DemoActivity;
import com.cyrilia.activity.HtmlActivity;
import com.cyrilia.activity.LoginActivity;
import com.cyrilia.activity.ServerConnectActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Main screen, info pages, connect screen and contact form. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest extends AppTest {

    /**
     * Four entries, and only Tunnel1 has a tunnel address in its last field. The main screen shows
     * three of them with Tunnel1 first, while the connect screen lists all four, so row positions
     * differ between the two lists.
     */
    static JSONArray servers() throws Exception {
        return new JSONArray()
                .put(Host.entry("127.0.0.1:1", "Direct0", 0, 1, ""))
                .put(Host.entry("8.8.4.4:443", "Tunnel1", 1, 2, "127.0.0.1:2"))
                .put(Host.entry("127.0.0.1:3", "Du", 2, 1, ""))
                .put(Host.entry("127.0.0.1:4", "Other", 3, 1, ""));
    }

    static RecyclerView.ViewHolder row(Activity activity, int list, int position) {
        RecyclerView recycler = activity.findViewById(list);
        // A row has no holder until the list lays it out, so this polls until one exists and then
        // looks it up again for the result.
        Host.await(() -> recycler.findViewHolderForAdapterPosition(position) != null);
        return recycler.findViewHolderForAdapterPosition(position);
    }

    static String text(RecyclerView.ViewHolder row, int id) {
        return ((TextView) row.itemView.findViewById(id)).getText().toString();
    }

    static int logo(RecyclerView.ViewHolder row) {
        // Robolectric records which resource a drawable came from, so logos are compared as
        // R.drawable ids rather than as images.
        return shadowOf(((ImageView) row.itemView.findViewById(R.id.flag)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void mainScreenListsTheServersWithTheirLogosAndLabels() throws Exception {
        DemoActivity demo = host.launchSignedIn(DemoActivity.class, servers());
        assertEquals(3, ((RecyclerView) demo.findViewById(R.id.recycleView)).getAdapter().getItemCount());
        assertEquals("Expiry: 30 Days", ((TextView) demo.findViewById(R.id.tv_remaining_days)).getText().toString());
        RecyclerView.ViewHolder tunnel = row(demo, R.id.recycleView, 0);
        assertEquals("Tunnel1", text(tunnel, R.id.server_name));
        assertEquals("Tunnel1 note", text(tunnel, R.id.server_note));
        assertEquals("START", text(tunnel, R.id.sw_connect));
        assertEquals(R.drawable.etisalat, logo(tunnel));
        assertEquals(R.drawable.du, logo(row(demo, R.id.recycleView, 1)));
        assertEquals(R.drawable.no_image, logo(row(demo, R.id.recycleView, 2)));

        // The second part builds the screen from saved settings alone. Remaining days "zero" and
        // user type "3" are saved before the launch, which gives the expired label and a locked
        // first row while the second row still offers START.
        host.server.stop();
        defaults.setRemainingDays("zero");
        defaults.setUserType("3");
        defaults.save();
        DemoActivity gated = host.launch(DemoActivity.class);
        assertEquals("Subscription Expired", ((TextView) gated.findViewById(R.id.tv_remaining_days)).getText().toString());
        RecyclerView.ViewHolder locked = row(gated, R.id.recycleView, 0);
        assertEquals("UNLOCK ALL", text(locked, R.id.sw_connect));
        assertEquals("START", text(row(gated, R.id.recycleView, 1), R.id.sw_connect));
        // A null next intent shows that the click on a locked row opened nothing.
        locked.itemView.findViewById(R.id.sw_connect).performClick();
        assertEquals("UNLOCK ALL", text(locked, R.id.sw_connect));
        assertNull(shadowOf(gated).getNextStartedActivity());

        // User type "1", together with the purchase alert flag and user status "3", also locks the
        // first row, with the remaining days still "zero" from above.
        defaults.setUserType("1");
        defaults.setShouldshowPurchaseAlert(true);
        defaults.setUserStatus("3");
        defaults.save();
        assertEquals("UNLOCK ALL", text(row(host.launch(DemoActivity.class), R.id.recycleView, 0), R.id.sw_connect));
    }

    Intent menu(Activity activity, int item) {
        // Each call pops the next started intent from the shadow's queue, so successive menu
        // clicks are checked one by one. The result is null when the item started nothing.
        shadowOf(activity).clickMenuItem(item);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void mainScreenMenuOpensEachScreen() throws Exception {
        DemoActivity demo = host.launchSignedIn(DemoActivity.class, servers());
        // Each menu id is paired with the value extra that HtmlActivity should receive. 1004 is
        // not reached from this menu and is covered by the info page test.
        int[][] pages = {{R.id.menu_policy, 1001}, {R.id.menu_disclaimer, 1002}, {R.id.menu_terms, 1003}, {R.id.menu_refund_policy, 1005}};
        for (int[] page : pages) {
            Intent intent = menu(demo, page[0]);
            assertEquals(HtmlActivity.class.getName(), intent.getComponent().getClassName());
            assertEquals(page[1], intent.getIntExtra("value", 0));
        }
        assertEquals(AccountInfoActivity.class.getName(), menu(demo, R.id.menu_account).getComponent().getClassName());
        assertEquals(ContactForm.class.getName(), menu(demo, R.id.menu_sub).getComponent().getClassName());
        // Logging out finishes the main screen and clears the signed-in flag in the same step as
        // starting the login screen.
        assertEquals(LoginActivity.class.getName(), menu(demo, R.id.menu_logout).getComponent().getClassName());
        assertTrue(demo.isFinishing());
        assertFalse(defaults.isLoggedIn());
    }

    @Test
    public void infoPageLoadsItsAddressAndCloses() {
        // The array is indexed by value minus 1001: 1003, for example, expects a URL ending in
        // /term_of_service.html.
        String[] pages = {"privacy_policy", "disclaimer", "term_of_service", "about", "faq"};
        for (int value = 1001; value <= 1005; value++) {
            Intent intent = new Intent(host.app, HtmlActivity.class).putExtra("value", value);
            HtmlActivity page = Robolectric.buildActivity(HtmlActivity.class, intent).setup().get();
            String url = shadowOf((WebView) page.findViewById(R.id.web_view)).getLastLoadedUrl();
            assertTrue(url, url.endsWith("/" + pages[value - 1001] + ".html"));
        }
        // A value outside 1001 to 1005 loads nothing, yet the page still opens and its home button
        // still finishes it.
        Intent other = new Intent(host.app, HtmlActivity.class).putExtra("value", 7);
        HtmlActivity page = Robolectric.buildActivity(HtmlActivity.class, other).setup().get();
        assertNull(shadowOf((WebView) page.findViewById(R.id.web_view)).getLastLoadedUrl());
        shadowOf(page).clickMenuItem(android.R.id.home);
        assertTrue(page.isFinishing());
    }

    @Test
    public void connectScreenKeepsTheSelectionAndItsButtonsWork() throws Exception {
        ServerConnectActivity connect = host.launchSignedIn(ServerConnectActivity.class, servers());
        assertEquals("31-Dec-2099", ((TextView) connect.findViewById(R.id.validity_text_new)).getText().toString());
        // Unlike the main screen, this list keeps all four entries.
        assertEquals(4, ((RecyclerView) connect.findViewById(R.id.list_view_server_list)).getAdapter().getItemCount());
        assertEquals("START", text(row(connect, R.id.list_view_server_list, 0), R.id.connected_text));
        RecyclerView.ViewHolder second = row(connect, R.id.list_view_server_list, 1);
        assertEquals("STOP", text(second, R.id.connected_text));
        // Clicking row 1 stores position 1 as the selection, and the row then reads START with
        // white name text.
        second.itemView.performClick();
        assertEquals(1, defaults.getSelectedServerPos());
        assertEquals("START", text(second, R.id.connected_text));
        assertEquals(Color.WHITE, ((TextView) second.itemView.findViewById(R.id.server_name)).getCurrentTextColor());

        SwipeRefreshLayout swipe = connect.findViewById(R.id.swipe_refresh_layout);
        // SwipeRefreshLayout has no getter for its refresh listener, so the private mListener
        // field is read by reflection and called as a pull would call it. A rename of that field
        // in the library makes getDeclaredField throw. Refreshing is set first, so the assertion
        // shows that the listener cleared it.
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        assertFalse(swipe.isRefreshing());

        // The help and logout buttons are checked by the intent each one starts; logout also
        // clears the signed-in flag.
        connect.findViewById(R.id.help).performClick();
        assertEquals(AccountInfoActivity.class.getName(), shadowOf(connect).getNextStartedActivity().getComponent().getClassName());
        connect.findViewById(R.id.logout).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(connect).getNextStartedActivity().getComponent().getClassName());
        assertFalse(defaults.isLoggedIn());

        defaults.setSelectedServerPos(4); // chosen from a longer list than the account has now
        defaults.save();
        // With four entries the last valid position is 3, so position 4 points past the list and
        // the connect button starts nothing.
        ServerConnectActivity shorter = host.launch(ServerConnectActivity.class);
        shorter.findViewById(R.id.bt_connect).performClick();
        assertNull(shadowOf(shorter).getNextStartedActivity());
    }

    @Test
    public void connectScreenFollowsTheValidity() throws Exception {
        // Serving and signing in are separate calls here so that an expired validity and zero
        // remaining days can be saved before the launch.
        host.serve(new JSONObject(), servers());
        host.signedIn(servers());
        defaults.setRemainingDays("zero");
        defaults.setValidity("01-Jan-2020");
        defaults.save();
        ServerConnectActivity connect = host.launch(ServerConnectActivity.class);
        // A past validity date turns the label to Expired, shows the admin toast and signs the
        // user out, all during the launch.
        assertEquals("Expired", ((TextView) connect.findViewById(R.id.validity_text_new)).getText().toString());
        assertEquals("Your package has been expired. Please contact admin.", ShadowToast.getTextOfLatestToast());
        assertFalse(defaults.isLoggedIn());
    }

    @Test
    public void contactFormHandsTheMessageToTheMailApp() throws Exception {
        host.serve(new JSONObject(), servers());
        ContactForm form = host.launch(ContactForm.class);
        ((EditText) form.findViewById(R.id.et_subject)).setText("Hello");
        ((EditText) form.findViewById(R.id.et_message)).setText("It works");
        form.findViewById(R.id.btn_send).performClick();
        // The started intent carries the mail intent in EXTRA_INTENT, as a chooser intent does, so
        // the subject and text are read from the inner intent.
        Intent mail = shadowOf(form).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals("Hello", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("It works", mail.getStringExtra(Intent.EXTRA_TEXT));
    }
}
