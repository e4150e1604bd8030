/*
 * Checks what a login yields: the session's account, the account list, the managers, the
 * navigation and pages built from the configuration, and the message a bad password maps to. Each
 * test logs in through backend.home(), with the default credentials or explicit ones.
 */
package com.vallenex.android;

import com.vallenex.android.backoffice.configurables.ConfigurationManager;
import com.vallenex.android.backoffice.configurables.NavItem;
import com.vallenex.android.backoffice.configurables.NavigationPage;
import com.vallenex.android.backoffice.configurables.Stripe;
import com.vallenex.android.throwables.EdgeCommError;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

/** Login, accounts, configuration and navigation against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginJobTest {

    @Rule
    public final BackendLogin backend = new BackendLogin();

    @Test
    public void loginGivesTheManagersAndTheAccounts() throws Exception {
        ManagerHolder home = backend.home();

        // The default home() logs in as account 2001, the same id the last test passes explicitly.
        assertEquals("2001", home.sessionData.getAccountId());
        assertEquals(2, home.users.getAccounts().size());
        assertNotNull(home.epg);
        assertNotNull(home.configManager);
    }

    @Test
    public void navigationAndPagesComeFromTheConfiguration() throws Exception {
        ConfigurationManager config = backend.home().configManager;

        // Only the ids are collected, so the expected list checks both which items are present and
        // their order.
        List<String> ids = new ArrayList<>();
        for (NavItem item : config.getNavigation()) {
            ids.add(item.id);
        }
        // the app's header item, the operator's items, the search item the app adds when the panel has
        // none, then the app's footer items (its settings item gives way to the operator's)
        assertEquals(Arrays.asList("-7", "home", "live", "vod", "recordings", "settings", "premium", "top10", "search", "-4", "-6"), ids);
        // Index 8 is the "search" entry in the list just checked, and it must carry the SEARCH
        // content type.
        assertEquals(Stripe.ContentType.SEARCH, config.getNavigation().get(8).contentType);
        NavigationPage home = config.getPage("page-home");
        assertEquals("Home", home.getTitle());
        // The page is looked up by its configured id, not by title.
        assertEquals(5, home.getStripes().size());
    }

    @Test
    public void wrongPasswordGivesTheLoginFailedMessageThenTheRightOneLogsIn() throws Exception {
        // Any exception is caught here, so the check is that EdgeCommError.getMessageForError maps
        // it to the login_failed string resource.
        try {
            backend.home("2001", "nope");
            fail("logged in with a wrong password");
        } catch (Exception e) {
            assertEquals(R.string.login_failed, EdgeCommError.getMessageForError(e));
        }
        // A failed attempt must leave nothing that blocks a later login with the default
        // credentials.
        assertEquals("2001", backend.home().sessionData.getAccountId());
    }
}
