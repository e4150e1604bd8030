/*
 * Reads and writes the login state kept in SharedPreferences, and finds avatar drawables by name
 * at run time. updateLoginPreferences and updateLastLoggedUser store what a login produced.
 * readStoredPrefs reads it back, with fallbacks, into the Bundle the login screens start from, and
 * clearLogin and clearLastLoggedUser undo it. Per-account passwords are stored and read through
 * CryptoUtils using the users manager's secret. The avatar maps start empty and are filled only by
 * populateAvatarMaps.
 */
package com.vallenex.android.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.vallenex.android.ItvList;
import com.vallenex.android.ItvSession;
import com.vallenex.android.R;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.backoffice.UserAccountObject;
import com.vallenex.android.backoffice.UsersDataManager;
import com.vallenex.android.pushnotifications.PushNotifications;

import org.json.JSONException;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The login's stored state and the avatars of profiles. */
public final class LoginUtils {

    /** avatar id ("00", "01"…) → drawable of the avatar, of the selected avatar, of the profile menu */
    public static final Map<String, Integer> AVATARS = new LinkedHashMap<>();
    public static final Map<String, Integer> AVATARS_SELECTED = new LinkedHashMap<>();
    public static final Map<String, Integer> AVATARS_PROFILE = new LinkedHashMap<>();

    /**
     * Ids run from 00 to 99, so a drawable numbered 100 or above is never found.
     */
    private static final int MAX_AVATARS = 100;

    // keys of the login preferences (and of the bundle readStoredPrefs gives)
    public static final String SERVER_URL = "server_url";
    public static final String DEVICE_NAME = "device_name";
    public static final String REMEMBER_ME = "remember_me";
    public static final String USE_MAC_LOGIN_FOR_OTT = "use_mac_login_for_ott";
    public static final String AUTO_LOGIN = "auto_login";
    public static final String LAST_SUCCESSFUL_LOGIN = "lastSuccessfulLogin";
    public static final String USER_ACCOUNTS = "user_accounts";
    public static final String DEVICE_ID = "device_id";
    private static final String LOGGED_IN = "logged_in";
    private static final String LAST_LOGGED_ACCOUNT_ID = "last_logged_account_id";
    private static final String ACCOUNT_PASSWORD = "account_password_";

    private LoginUtils() {
    }

    /**
     * Finds the avatar drawables of the app: log_in_avatar_NN, with optional _selected and
     * _profile variants (the plain one stands in for a missing variant).
     */
    public static void populateAvatarMaps(Context context) {
        // Clearing first lets a later call rebuild the maps without stale entries.
        AVATARS.clear();
        AVATARS_SELECTED.clear();
        AVATARS_PROFILE.clear();
        String pkg = context.getPackageName();
        for (int i = 0; i < MAX_AVATARS; i++) {
            // Two-digit ids: 7 becomes "07", which is looked up as log_in_avatar_07.
            String id = String.format(java.util.Locale.ROOT, "%02d", i);
            int plain = context.getResources().getIdentifier("log_in_avatar_" + id, "drawable", pkg);
            // getIdentifier gives 0 when no such drawable exists. Gaps are skipped, so the
            // numbering need not be consecutive.
            if (plain == 0) {
                continue;
            }
            int selected = context.getResources().getIdentifier("log_in_avatar_" + id + "_selected", "drawable", pkg);
            int profile = context.getResources().getIdentifier("log_in_avatar_" + id + "_profile", "drawable", pkg);
            AVATARS.put(id, plain);
            AVATARS_SELECTED.put(id, selected != 0 ? selected : plain);
            AVATARS_PROFILE.put(id, profile != 0 ? profile : plain);
        }
    }

    /** The drawable of the avatar in the map, the first avatar's for an unknown id, 0 when none. */
    public static int getImageResource(String avatarId, Map<String, Integer> avatars) {
        // A null id goes straight to the fallback.
        Integer res = avatarId == null ? null : avatars.get(avatarId);
        if (res == null && !avatars.isEmpty()) {
            // For the maps filled here, which keep insertion order, the fallback is the
            // lowest-numbered avatar found.
            res = avatars.values().iterator().next();
        }
        return res == null ? 0 : res;
    }

    // ---- the stored login ----

    /** Keeps how the app logged in (server, device name, flags) and the device id it got. */
    public static void updateLoginPreferences(SharedPreferences prefs, ItvSession.LoginData loginData, String deviceId) {
        if (prefs == null || loginData == null) {
            return;
        }
        // AUTO_LOGIN takes the remember flag, so choosing to be remembered also turns automatic
        // login on. apply writes in the background.
        prefs.edit()
                .putString(SERVER_URL, ItvEdgeManager.makeAddress(loginData.address, loginData.port, loginData.https))
                .putString(DEVICE_NAME, loginData.device)
                .putBoolean(REMEMBER_ME, loginData.remember)
                .putBoolean(USE_MAC_LOGIN_FOR_OTT, loginData.isLoginWithMacForOtt)
                .putBoolean(AUTO_LOGIN, loginData.remember)
                .putString(DEVICE_ID, deviceId)
                .apply();
    }

    /**
     * What the login screens start from: server_url (stored, else the app's predefined server,
     * else the session's saved one), device_name, remember_me, use_mac_login_for_ott, auto_login
     * (only with a saved login), lastSuccessfulLogin (an account id) and user_accounts (the
     * accounts as JSON, when known).
     *
     * @param saveEachPassword the accounts' passwords are kept on the device, so auto login works
     *                         for any of them
     */
    public static Bundle readStoredPrefs(Context context, SharedPreferences prefs, ItvSession session,
                                         List<UserAccountObject> users, boolean saveEachPassword) {
        Bundle bundle = new Bundle();
        // Without a session, saved is null, which turns off the session fallback and automatic
        // login below.
        ItvSession.LoginData saved = session != null ? session.getSavedLoginData() : null;
        String server = prefs.getString(SERVER_URL, null);
        // The server falls back in order: the stored value, then the predefined server, then the
        // session's saved address. An empty stored string counts as missing.
        if (TextUtils.isEmpty(server) && hasPredefinedServer(context)) {
            server = context.getString(R.string.predefined_server);
        }
        if (TextUtils.isEmpty(server) && saved != null) {
            server = ItvEdgeManager.makeAddress(saved.address, saved.port, saved.https);
        }
        bundle.putString(SERVER_URL, server);
        // The model name is only a default; a stored device name wins.
        bundle.putString(DEVICE_NAME, prefs.getString(DEVICE_NAME, getDeviceName(context)));
        bundle.putBoolean(REMEMBER_ME, prefs.getBoolean(REMEMBER_ME, true));
        bundle.putBoolean(USE_MAC_LOGIN_FOR_OTT, prefs.getBoolean(USE_MAC_LOGIN_FOR_OTT, false));
        String lastAccount = prefs.getString(LAST_SUCCESSFUL_LOGIN, null);
        bundle.putString(LAST_SUCCESSFUL_LOGIN, lastAccount);
        // Automatic login needs the stored flag and a saved login with a username. When passwords
        // are kept per account, the last account must also have a non-empty kept password.
        boolean autoLogin = prefs.getBoolean(AUTO_LOGIN, false) && saved != null && !TextUtils.isEmpty(saved.username);
        if (autoLogin && saveEachPassword && lastAccount != null && session != null) {
            autoLogin = !TextUtils.isEmpty(getAccountPassword(prefs, session, lastAccount));
        }
        bundle.putBoolean(AUTO_LOGIN, autoLogin);
        if (users != null) {
            try {
                // If the accounts cannot be serialized, this is logged and the key left out, so
                // readers must handle a missing user_accounts.
                bundle.putString(USER_ACCOUNTS, ItvList.toJSONArray(users).toString());
            } catch (JSONException e) {
                ItvLog.w("LoginUtils", "Can't keep the accounts", e);
            }
        }
        return bundle;
    }

    /** Whether the app is built for one server (R.string.predefined_server). */
    public static boolean hasPredefinedServer(Context context) {
        return context != null && !TextUtils.isEmpty(context.getString(R.string.predefined_server));
    }

    /** The name the device logs in with: its model. */
    public static String getDeviceName(Context context) {
        String model = Build.MODEL;
        // Falls back to the unknown-device string only when the model is empty and a context is
        // given. Without a context, an empty model is returned as it is.
        return TextUtils.isEmpty(model) && context != null ? context.getString(R.string.unknown_device_name) : model;
    }

    /** Remembers the account that logged in (and its password, when each password is kept). */
    public static void updateLastLoggedUser(SharedPreferences prefs, UsersDataManager users, UserAccountObject account,
                                            ItvSession.LoginData loginData, boolean saveEachPassword) {
        if (prefs == null || account == null) {
            return;
        }
        // The last account id is written even when no password is kept.
        SharedPreferences.Editor editor = prefs.edit().putString(LAST_SUCCESSFUL_LOGIN, account.getAccountId());
        if (saveEachPassword && users != null) {
            // The password typed for this login wins when the login was for this same account id
            // and is non-empty. Otherwise the account object's own password is stored.
            String password = loginData != null && account.getAccountId().equals(loginData.username)
                    && !TextUtils.isEmpty(loginData.password) ? loginData.password : account.getPassword();
            // Each password gets its own key, the prefix plus the account id, which lets
            // clearLogin find them all by prefix.
            CryptoUtils.putString(users.getSecret(), editor, ACCOUNT_PASSWORD + account.getAccountId(), password);
        }
        editor.apply();
    }

    /** The kept password of the account, null when none is kept. */
    public static String getAccountPassword(SharedPreferences prefs, ItvSession session, String accountId) {
        // session must be non-null here. Without a users manager, null is returned.
        UsersDataManager users = session.getUsers();
        return users == null ? null : CryptoUtils.getString(users.getSecret(), prefs, ACCOUNT_PASSWORD + accountId, null);
    }

    public static void clearLastLoggedUser(SharedPreferences prefs) {
        // Kept passwords stay in place; only clearLogin with clearSavedLogin removes them.
        prefs.edit().remove(LAST_SUCCESSFUL_LOGIN).remove(LAST_LOGGED_ACCOUNT_ID).apply();
    }

    /** Logs out on the device: not logged in, no automatic login; with clearSavedLogin, the saved credentials go too. */
    public static void clearLogin(ItvSession session, boolean clearSavedLogin, SharedPreferences prefs) {
        SharedPreferences.Editor editor = prefs.edit().putBoolean(LOGGED_IN, false).putBoolean(AUTO_LOGIN, false);
        if (clearSavedLogin) {
            editor.remove(LAST_SUCCESSFUL_LOGIN).remove(LAST_LOGGED_ACCOUNT_ID);
            // Every key with the password prefix is removed, whatever account it belongs to.
            for (String key : prefs.getAll().keySet()) {
                if (key.startsWith(ACCOUNT_PASSWORD)) {
                    editor.remove(key);
                }
            }
            if (session != null) {
                session.clearSavedLoginData(true);
            }
        }
        // All changes go in one apply, so the logged-out flags and the removals are written
        // together.
        editor.apply();
    }

    public static void setLoggedIn(SharedPreferences prefs, boolean loggedIn) {
        prefs.edit().putBoolean(LOGGED_IN, loggedIn).apply();
    }

    public static boolean getLoggedIn(SharedPreferences prefs) {
        return prefs.getBoolean(LOGGED_IN, false);
    }

    /**
     * The account to log in again straight away on start (kept when the session launches
     * fullscreen); null takes it away.
     */
    public static void setLastLoggedAccountId(SharedPreferences prefs, String accountId) {
        // An empty id is stored as given, but isAutoLoginLastLoggedAccount still treats it as no
        // account.
        if (accountId == null) {
            prefs.edit().remove(LAST_LOGGED_ACCOUNT_ID).apply();
        } else {
            prefs.edit().putString(LAST_LOGGED_ACCOUNT_ID, accountId).apply();
        }
    }

    public static String getLastLoggedAccountId(SharedPreferences prefs) {
        return prefs.getString(LAST_LOGGED_ACCOUNT_ID, null);
    }

    /** Whether the last account logs in again by itself (one is kept: see setLastLoggedAccountId). */
    public static boolean isAutoLoginLastLoggedAccount(SharedPreferences prefs) {
        return !TextUtils.isEmpty(getLastLoggedAccountId(prefs));
    }

    /** Switches the push notifications on for the logged-in customer. */
    public static void subscribeForPushNotifications() {
        // Subscribing is skipped when push notifications have not been initialized, so an early
        // call does nothing.
        if (PushNotifications.isInitialized()) {
            PushNotifications.subscribe();
        }
    }
}
