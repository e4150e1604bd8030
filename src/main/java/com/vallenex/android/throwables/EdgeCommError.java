/*
 * Holds one backend error and turns a failure into the string resource shown to the user. Three
 * constructors fill it from a MinervaError object, from a provisioning reply, or from a raw HTTP
 * status and body. getMessageForError then looks at an EdgeCommException's provisioning status
 * first, then its return code, then its HTTP status. isErrorRequiringClearCredentials classifies
 * the resulting message id, and getAdditionalInfo hands out the extra text sent with the error.
 */
package com.vallenex.android.throwables;

import com.vallenex.android.R;

import org.json.JSONObject;

/**
 * An error reply of the backend, and its mapping to the message the user sees. The backend sends
 * either {"MinervaError":{"returnCode":1304,"message":"…","additionalInfo":"…"}} or, from the
 * provisioning service, {"errorCode":1307,"provisionStatus":"NOT_FOUND","message":"…"}; anything
 * else is kept as HTTP status and body.
 */
public class EdgeCommError {

    /** wrong username, password or PIN */
    public static final int LOGIN_FAILED = 1301;
    /** the device was deprovisioned by the operator */
    public static final int DEVICE_DEPROVISIONED = 1302;
    /** the device is inactive */
    public static final int DEVICE_INACTIVE = 1303;
    /** a limit (devices, concurrent streams, purchases) was exceeded */
    public static final int LIMIT_EXCEEDED = 1304;
    /** this version of the app is no longer allowed: it must be updated */
    public static final int UPDATE_REQUIRED = 1305;
    /** the account must log in with its e-mail address */
    public static final int EMAIL_LOGIN_REQUIRED = 1306;
    /** the device is unknown to the backend (or has no valid MAC) */
    public static final int DEVICE_NOT_FOUND = 1307;

    private final int httpCode;
    private final int returnCode;
    private final String message;
    private final String additionalInfo;
    private final String provisionStatus;

    /** From the MinervaError object of a reply. */
    public EdgeCommError(JSONObject minervaError) {
        // Only the HTTP constructor sets httpCode; an error built from JSON keeps 0, so an
        // EdgeCommException wrapping it reports response code 0.
        this.httpCode = 0;
        this.returnCode = minervaError.optInt("returnCode", 0);
        // optString with a null fallback leaves absent keys as null rather than empty text.
        this.message = minervaError.optString("message", null);
        this.additionalInfo = minervaError.optString("additionalInfo", null);
        this.provisionStatus = null;
    }

    /** From a provisioning reply with errorCode and/or provisionStatus. */
    public EdgeCommError(JSONObject json, boolean provisioning) {
        this.httpCode = 0;
        this.returnCode = json.optInt("errorCode", 0);
        this.message = json.optString("message", null);
        this.additionalInfo = json.optString("additionalInfo", null);
        // With provisioning false the status is dropped, so getMessageForError goes straight to
        // the errorCode.
        this.provisionStatus = provisioning ? json.optString("provisionStatus", null) : null;
    }

    public EdgeCommError(int httpCode, String body) {
        this.httpCode = httpCode;
        this.returnCode = 0;
        this.message = body;
        this.additionalInfo = null;
        this.provisionStatus = null;
    }

    public int getHttpCode() {
        return httpCode;
    }

    public int getReturnCode() {
        return returnCode;
    }

    public String getMessage() {
        return message;
    }

    public String getAdditionalInfo() {
        return additionalInfo;
    }

    public String getProvisionStatus() {
        return provisionStatus;
    }

    /** The string resource with the message the user sees for a failure. */
    public static int getMessageForError(Exception e) {
        // Checked before the general EdgeCommException handling, so a TokenExpired always maps to
        // the login message.
        if (e instanceof EdgeCommException.TokenExpired) {
            return R.string.login_failed;
        }
        if (!(e instanceof EdgeCommException)) {
            // Any other exception type, including I/O failures not wrapped in an
            // EdgeCommException, gets the generic communication message.
            return R.string.comm_error;
        }
        EdgeCommException ex = (EdgeCommException) e;
        EdgeCommError error = ex.getError();
        if (error != null && error.provisionStatus != null) {
            // Matching ignores case, so "deprovisioned" maps like "DEPROVISIONED"; an unrecognised
            // status falls through to the code mapping below.
            switch (error.provisionStatus.toUpperCase(java.util.Locale.ROOT)) {
                case "DEPROVISIONED":
                    return R.string.deprovisioned_devices_contact_provider;
                case "INACTIVE":
                    return R.string.inactive_device_error;
                case "NOT_FOUND":
                    return R.string.device_not_found;
                default:
                    break;
            }
        }
        // The backend's return code wins over the HTTP status: returnCode 1304 gives
        // limit_exceeded. With no error, or returnCode 0, an EdgeCommException(404) gives code 404
        // and the default message. One with neither code gives 0 and comm_error.
        int code = error != null && error.returnCode != 0 ? error.returnCode : ex.getResponseCode();
        switch (code) {
            case LOGIN_FAILED:
            case 401:
            case 403:
                return R.string.login_failed;
            case DEVICE_DEPROVISIONED:
                return R.string.deprovisioned_devices_contact_provider;
            case DEVICE_INACTIVE:
                return R.string.inactive_device_error;
            case LIMIT_EXCEEDED:
                return R.string.limit_exceeded;
            case UPDATE_REQUIRED:
                return R.string.app_force_update_error_message;
            case EMAIL_LOGIN_REQUIRED:
                return R.string.email_login_required;
            case DEVICE_NOT_FOUND:
                return R.string.device_not_found;
            case 0:
                return R.string.comm_error;
            default:
                return R.string.error_fragment_message;
        }
    }

    /** True for the messages after which the saved credentials no longer work. */
    public static boolean isErrorRequiringClearCredentials(int messageId) {
        // Takes a resource id as returned by getMessageForError; limit_exceeded and the update
        // message are not in the set.
        return messageId == R.string.login_failed
                || messageId == R.string.deprovisioned_devices_contact_provider
                || messageId == R.string.inactive_device_error
                || messageId == R.string.device_not_found;
    }

    /** The additional info the backend sent with the failure (a contact or an update link), or null. */
    public static String getAdditionalInfo(Exception e) {
        // Null for any exception that is not an EdgeCommException or that carries no backend
        // error.
        if (e instanceof EdgeCommException && ((EdgeCommException) e).getError() != null) {
            return ((EdgeCommException) e).getError().additionalInfo;
        }
        return null;
    }

    @Override
    public String toString() {
        return "EdgeCommError{http=" + httpCode + ", returnCode=" + returnCode
                + (provisionStatus != null ? ", provisionStatus=" + provisionStatus : "")
                + ", message=" + message + "}";
    }
}
