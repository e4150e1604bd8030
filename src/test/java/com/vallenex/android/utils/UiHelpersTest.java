/*
 * Covers two helpers. UIUtils removes hidden VOD filter groups and items from what the user sees
 * while hidden filters stay applied. LoginUtils stores login flags, the last account id and login
 * data in SharedPreferences, and reads them back as a Bundle. Filter groups are parsed from JSON,
 * where hidden may be set on a whole group or on a single filter.
 */
package com.vallenex.android.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.vallenex.android.ItvSession;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.backoffice.vod.VodFilterGroup;
import com.vallenex.android.backoffice.vod.VodFilterItem;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Hidden VOD filters, and the login state kept in the preferences. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UiHelpersTest {

    @Test
    public void hiddenFiltersStayAppliedButUnseen() throws Exception {
        VodFilterGroup genre = new VodFilterGroup(new JSONObject(
                "{id:1,name:'Genre',filters:[{id:'11',name:'Action'},{id:'12',name:'Drama',hidden:true}]}"));
        VodFilterGroup stripe = new VodFilterGroup(new JSONObject("{id:9,name:'Stripe',hidden:true,filters:[{id:'91',name:'S'}]}"));
        // Stripe is hidden as a whole and is dropped, while Genre stays with only its visible
        // Action filter.
        List<VodFilterGroup> visible = UIUtils.removeHiddenFiltersAndGroups(Arrays.asList(genre, stripe));
        assertEquals(1, visible.size());
        assertEquals(Arrays.asList("11"), ids(visible.get(0).getFilters()));

        // Mixes a filter from the hidden group, a visible one and a clear-all entry with id -1. It
        // is an ArrayList because clearVisibleAppliedFilters changes the list in place.
        List<VodFilterItem> applied = new ArrayList<>(Arrays.asList(stripe.getFilters().get(0),
                genre.getFilters().get(0), new VodFilterItem("-1", "Clear all", 0)));
        // The hidden group's filter is removed, and by default the clear-all entry stays.
        assertEquals(Arrays.asList("11", "-1"), ids(UIUtils.removeHiddenFilters(applied)));
        // With true, the -1 entry is removed as well.
        assertEquals(Arrays.asList("11"), ids(UIUtils.removeHiddenFilters(applied, true)));
        // Only visible filters are cleared, so the hidden group's 91 stays applied.
        UIUtils.clearVisibleAppliedFilters(applied);
        assertEquals(Arrays.asList("91"), ids(applied));
    }

    /**
     * Reduces filters to their ids so that lists can be compared by value.
     */
    private static List<String> ids(List<VodFilterItem> filters) {
        List<String> ids = new ArrayList<>();
        for (VodFilterItem filter : filters) {
            ids.add(filter.getId());
        }
        return ids;
    }

    @Test
    public void loginStateIsKept() {
        Context context = RuntimeEnvironment.getApplication();
        // A separate preferences file starts empty, so each getter first returns its default.
        SharedPreferences prefs = context.getSharedPreferences("login-test", Context.MODE_PRIVATE);
        assertFalse(LoginUtils.getLoggedIn(prefs));
        LoginUtils.setLoggedIn(prefs, true);
        assertTrue(LoginUtils.getLoggedIn(prefs));

        assertFalse(LoginUtils.isAutoLoginLastLoggedAccount(prefs));
        // Storing an account id turns on auto login with the last account, and storing null
        // removes the id again.
        LoginUtils.setLastLoggedAccountId(prefs, "2001");
        assertTrue(LoginUtils.isAutoLoginLastLoggedAccount(prefs));
        assertEquals("2001", LoginUtils.getLastLoggedAccountId(prefs));
        LoginUtils.setLastLoggedAccountId(prefs, null);
        assertNull(LoginUtils.getLastLoggedAccountId(prefs));

        ItvSession.LoginData login = new ItvSession.LoginData("https://edge.example:8443", "demo", "pw", "Box",
                SessionDataManager.UsernameType.CUSTOMER_ID, true, false, true, false);
        // Writes the login so that readStoredPrefs can return it as a Bundle keyed by server_url,
        // device_name, remember_me and auto_login.
        LoginUtils.updateLoginPreferences(prefs, login, "dev-1");
        Bundle stored = LoginUtils.readStoredPrefs(context, prefs, null, null, false);
        assertEquals("https://edge.example:8443", stored.getString("server_url"));
        assertEquals("Box", stored.getString("device_name"));
        assertTrue(stored.getBoolean("remember_me"));
        assertFalse(stored.getBoolean("auto_login")); // no saved login to log in with
        assertTrue(LoginUtils.hasPredefinedServer(context)); // this build offers the stand-in's address
    }
}
