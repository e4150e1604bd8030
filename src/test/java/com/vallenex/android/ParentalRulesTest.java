/*
 * Parses content objects from JSON with a chosen parental rating and asks the
 * ParentalControlManager of a profile login whether each one is allowed. It then checks the lock,
 * unlocking with a PIN and its expiry, and locking again. movie builds an ASSET and show a
 * TV_SCHEDULE programme, both through ItvJSONParser. Their ParentallyRestrictedUnit carries the
 * rating data the manager judges. The rating list must be in place before any judging, so the test
 * first polls until a rating resolves.
 */
package com.vallenex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import com.vallenex.android.interfaces.ParentallyRestrictedUnit;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


/**
 * Parental rules of the stand-in's Kids account (movies up to PG, TV up to TV-PG, unrated
 * blocked), and unlocking with the household's master PIN (the main account's, 1234).
 */
@RunWith(RobolectricTestRunner.class)
public class ParentalRulesTest {

    @Rule
    public BackendLogin backend = new BackendLogin();

    /**
     * A null rating leaves parentalLevel out entirely, which gives an unrated item. A rating can
     * be a plain string or a JSONObject with ratingId, adult and flags.
     */
    private static ParentallyRestrictedUnit movie(Object rating) throws Exception {
        JSONObject jo = new JSONObject().put("contentType", "ASSET").put("contentId", "m").put("title", "Movie");
        if (rating != null) {
            jo.put("parentalLevel", rating);
        }
        return ((ItvCommonObject) ItvJSONParser.parse(jo)).getParentallyRestrictedUnit();
    }

    private static ParentallyRestrictedUnit show(Object rating) throws Exception {
        return ((com.vallenex.android.backoffice.tv.ItvProgramObject) ItvJSONParser.parse(new JSONObject().put("contentType", "TV_SCHEDULE").put("contentId", "p")
                .put("title", "Show").put("parentalLevel", rating))).getParentallyRestrictedUnit();
    }

    private static boolean allowed(ParentalControlManager pc, ParentallyRestrictedUnit unit) {
        return pc.getPermissions(unit).isAllowed();
    }

    @Test
    public void kidsAccountRulesAndUnlocking() throws Exception {
        // The third argument logs in as 2002, whose rules are checked below, under account 2001.
        ManagerHolder managers = backend.home("2001", "demo", "2002");
        ParentalControlManager pc = managers.parental;
        // The lambda cannot throw checked exceptions, so parse errors are rethrown unchecked. The
        // loop ends once a parsed R rating gets a level of zero or more.
        BackendLogin.waitFor(() -> { // the rating list arrives after the login
            try {
                return movie("R").getRatingData().getLevel() >= 0;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        assertTrue(pc.isLocked());
        // The timeout is in seconds, which is why the expiry check below adds 300,000 ms.
        assertEquals(300, pc.getUnlockTimeout());

        assertTrue(allowed(pc, movie("G")));
        assertTrue(allowed(pc, movie("PG")));
        assertFalse(allowed(pc, movie("PG-13")));
        assertFalse(allowed(pc, movie("R")));
        assertTrue(allowed(pc, show("TV-Y")));
        assertFalse(allowed(pc, show("TV-14")));
        assertFalse(allowed(pc, movie(null)));   // blockUnrated
        // An item marked adult is refused even though its TV-Y rating is allowed.
        assertFalse(allowed(pc, show(new JSONObject("{ratingId:'TV-Y',adult:true}"))));
        // A refusal while locked carries an expire time of 0.
        assertEquals(0, pc.getPermissions(movie("R")).getExpireTime());

        // a TV flag the account turned off (false: RatingsFragment shows it locked) blocks even a rating it allows
        ParentallyRestrictedUnit violent = show(new JSONObject("{ratingId:'TV-Y',flags:['violence']}"));
        assertFalse(allowed(pc, violent));
        // Changing the flag in the session's parental data takes effect on the next getPermissions
        // call, with nothing reloaded.
        managers.sessionData.getParentalData().put("violence", true);
        assertTrue(allowed(pc, violent));

        // A wrong PIN returns false and leaves the manager locked.
        assertFalse(pc.unlock("0000"));
        assertTrue(pc.isLocked());
        long before = System.currentTimeMillis();
        assertTrue(pc.unlock("1234"));
        assertFalse(pc.isLocked());
        ParentalControlManager.Response open = pc.getPermissions(movie("R"));
        assertTrue(open.isAllowed());
        // The grant must last at least the 300-second timeout, measured from a time taken just
        // before the unlock.
        assertTrue(open.getExpireTime() >= before + 300_000L);
        assertFalse(pc.getPermissions(movie("R"), true).isAllowed()); // judged as if locked

        // lock(0) puts the manager back into the locked state, and restricted items are refused
        // again.
        pc.lock(0);
        assertTrue(pc.isLocked());
        assertFalse(allowed(pc, movie("R")));
    }
}
