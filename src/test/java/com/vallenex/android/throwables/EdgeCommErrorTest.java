/*
 * Checks how EdgeCommError.getMessageForError turns a failure into a string resource id, and which
 * of those ids cause saved credentials to be cleared. A failure can be an EdgeCommException
 * wrapping a parsed backend error, a bare HTTP status, a token expiry or a plain message, or it
 * can be an unrelated exception. The two helpers build the parsed kind from JSON, the second
 * through the error's provisioning constructor.
 */
package com.vallenex.android.throwables;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.vallenex.android.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;

/** Backend failures become the message the user sees, and some of them forget the saved login. */
@RunWith(RobolectricTestRunner.class)
public class EdgeCommErrorTest {

    /**
     * Parses a reply that carries a returnCode and an optional message, and returns the resource
     * id the user would see.
     */
    private static int message(String minervaError) throws Exception {
        return EdgeCommError.getMessageForError(
                new EdgeCommException(new EdgeCommError(new JSONObject(minervaError))));
    }

    /**
     * Passing true reads the reply in the provisioning form, with errorCode and provisionStatus
     * instead of returnCode.
     */
    private static int provisioning(String reply) throws Exception {
        return EdgeCommError.getMessageForError(
                new EdgeCommException(new EdgeCommError(new JSONObject(reply), true)));
    }

    @Test
    public void returnCodesAndProvisionStatusesMapToMessages() throws Exception {
        // Return codes 1301 to 1307 each map to their own message; the message text does not
        // change the result.
        assertEquals(R.string.login_failed, message("{returnCode:1301,message:'Wrong password'}"));
        assertEquals(R.string.deprovisioned_devices_contact_provider, message("{returnCode:1302}"));
        assertEquals(R.string.inactive_device_error, message("{returnCode:1303}"));
        assertEquals(R.string.limit_exceeded, message("{returnCode:1304}"));
        assertEquals(R.string.app_force_update_error_message, message("{returnCode:1305}"));
        assertEquals(R.string.email_login_required, message("{returnCode:1306}"));
        assertEquals(R.string.device_not_found, message("{returnCode:1307}"));
        // A code outside that set falls back to the generic error message.
        assertEquals(R.string.error_fragment_message, message("{returnCode:2002}"));
        // the provisioning service's status wins over its error code
        assertEquals(R.string.device_not_found, provisioning("{errorCode:1301,provisionStatus:'not_found'}"));
        // Statuses match regardless of case: the lowercase not_found above maps just as the
        // uppercase DEPROVISIONED does here.
        assertEquals(R.string.deprovisioned_devices_contact_provider, provisioning("{provisionStatus:'DEPROVISIONED'}"));
        assertEquals(R.string.inactive_device_error, provisioning("{provisionStatus:'INACTIVE'}"));
        // An unrecognised status defers to the error code, and 1301 gives the login failure.
        assertEquals(R.string.login_failed, provisioning("{errorCode:1301,provisionStatus:'UNKNOWN'}"));
    }

    @Test
    public void httpStatusesTokensAndOtherFailures() {
        // HTTP 401 and an expired token both count as a failed login, while 500 and a parsed 502
        // get the generic message.
        assertEquals(R.string.login_failed, EdgeCommError.getMessageForError(new EdgeCommException(401)));
        assertEquals(R.string.login_failed, EdgeCommError.getMessageForError(new EdgeCommException.TokenExpired("gone")));
        assertEquals(R.string.error_fragment_message, EdgeCommError.getMessageForError(new EdgeCommException(500)));
        assertEquals(R.string.error_fragment_message,
                EdgeCommError.getMessageForError(new EdgeCommException(new EdgeCommError(502, "Bad gateway"))));
        // An exception holding only a message, and any IOException, are shown as a communication
        // failure.
        assertEquals(R.string.comm_error, EdgeCommError.getMessageForError(new EdgeCommException("no route")));
        assertEquals(R.string.comm_error, EdgeCommError.getMessageForError(new IOException("offline")));
    }

    @Test
    public void credentialsAreClearedOnlyWhenTheyCanNoLongerWork() throws Exception {
        // Credentials are dropped for messages meaning that the login or the device itself is
        // refused.
        assertTrue(EdgeCommError.isErrorRequiringClearCredentials(R.string.login_failed));
        assertTrue(EdgeCommError.isErrorRequiringClearCredentials(R.string.device_not_found));
        assertTrue(EdgeCommError.isErrorRequiringClearCredentials(R.string.inactive_device_error));
        assertTrue(EdgeCommError.isErrorRequiringClearCredentials(R.string.deprovisioned_devices_contact_provider));
        // A device limit or a lost connection can pass, so the saved login is kept.
        assertFalse(EdgeCommError.isErrorRequiringClearCredentials(R.string.limit_exceeded));
        assertFalse(EdgeCommError.isErrorRequiringClearCredentials(R.string.comm_error));

        // additionalInfo is returned exactly as written, and the return code stays readable
        // through the exception's error.
        EdgeCommException update = new EdgeCommException(new EdgeCommError(
                new JSONObject("{returnCode:1305,message:'Too old',additionalInfo:'market://details?id=x'}")));
        assertEquals("market://details?id=x", EdgeCommError.getAdditionalInfo(update));
        assertEquals(1305, update.getError().getReturnCode());
        // An exception that is not an EdgeCommException has no additional info, so the result is
        // null.
        assertEquals(null, EdgeCommError.getAdditionalInfo(new IOException()));
    }
}
