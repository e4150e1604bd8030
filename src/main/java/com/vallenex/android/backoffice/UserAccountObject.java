/*
 * Represents one customer profile and converts it to and from JSON. toJSON produces the stored
 * form, which the JSON constructor reads back. toServerJsonObject and toServerJsonObjectAddAccount
 * produce request bodies; all of these share toServerFields. Language preferences are held twice:
 * as ordered arrays, and as primary and secondary strings that the constructor derives from those
 * arrays. The string setters change nothing that is serialized until updatePreferredAudio or
 * updatePreferredSubtitles rebuilds the arrays. Parental data is one mutable JSONObject that the
 * rating setters edit in place.
 */
package com.vallenex.android.backoffice;

import com.vallenex.android.ItvList;
import com.vallenex.android.constants.ItvObjectType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A profile (account) of the customer, from the account list: {"accountId","name","pin",
 * "password","primary","requiresPin","loginRequired","recordPrivate","avatar",
 * "preferredAudio":["eng","fra"],"preferredSubtitles":[…],"parentalData":{…}}. The parental data
 * holds the allowed rating per kind ("MOVIE_RATING", "TV_RATING") and the TV rating flags.
 * The password the user typed (and whether to keep it) lives only in the session.
 */
public class UserAccountObject implements ItvList.JSONItem {

    /**
     * String fields start empty, and the JSON constructor keeps them non-null through its
     * optString defaults; setName and setPIN store whatever they are given, including null.
     */
    protected String accountId = "";
    protected String name = "";
    protected String pin = "";
    protected String password = "";
    protected boolean primary;
    protected boolean requiresPin;
    protected boolean loginRequired;
    protected boolean recordPrivate;
    protected String avatar = "";
    protected String primaryAudio = "";
    protected String secondaryAudio = "";
    protected String primarySubtitles = "";
    protected String secondarySubtitles = "";
    /**
     * Empty arrays rather than null, so toServerFields and the getters can use them without a
     * check.
     */
    protected String[] preferredAudio = new String[0];
    protected String[] preferredSubtitles = new String[0];
    protected JSONObject parentalData = new JSONObject();
    /**
     * Null means no password was typed. toJSON writes the key only when this is non-null, so a
     * round trip keeps it null.
     */
    private String userEnteredPassword;
    private boolean passwordSavePreference;

    public UserAccountObject() {
    }

    /**
     * A copy of the account; as new-user defaults (asDefaults) it keeps the settings but not the
     * identity (id, name, PIN, password, primary mark).
     */
    public UserAccountObject(UserAccountObject source, boolean asDefaults) {
        // The copy goes through toJSON and the JSON constructor, so primary and secondary
        // languages are derived again from the arrays. Any string setter change not yet applied by
        // an update method is lost. If toJSON fails, the copy starts from all defaults.
        this(source.toJSONQuietly());
        try {
            // The JSON constructor keeps the same parentalData object that toJSON put into the
            // JSON. Reparsing its text gives the copy its own object, so setRating on the copy
            // leaves the source unchanged.
            parentalData = new JSONObject(source.parentalData.toString());
        } catch (JSONException e) {
            parentalData = new JSONObject();
        }
        userEnteredPassword = source.userEnteredPassword;
        passwordSavePreference = source.passwordSavePreference;
        if (asDefaults) {
            accountId = "";
            name = "";
            pin = "";
            password = "";
            primary = false;
            userEnteredPassword = null;
            passwordSavePreference = false;
        }
    }

    public UserAccountObject(JSONObject json) {
        accountId = json.optString("accountId", "");
        name = json.optString("name", "");
        pin = json.optString("pin", "");
        password = json.optString("password", "");
        primary = json.optBoolean("primary", false);
        requiresPin = json.optBoolean("requiresPin", false);
        loginRequired = json.optBoolean("loginRequired", false);
        recordPrivate = json.optBoolean("recordPrivate", false);
        avatar = json.optString("avatar", "");
        preferredAudio = toArray(json.optJSONArray("preferredAudio"));
        preferredSubtitles = toArray(json.optJSONArray("preferredSubtitles"));
        // For example, ["eng","fra","deu"] gives primary "eng" and secondary "fra"; "deu" stays
        // only in the array until an update method rebuilds it from the two strings.
        primaryAudio = preferredAudio.length > 0 ? preferredAudio[0] : "";
        secondaryAudio = preferredAudio.length > 1 ? preferredAudio[1] : "";
        primarySubtitles = preferredSubtitles.length > 0 ? preferredSubtitles[0] : "";
        secondarySubtitles = preferredSubtitles.length > 1 ? preferredSubtitles[1] : "";
        JSONObject parental = json.optJSONObject("parentalData");
        // A missing or non-object "parentalData" gives a fresh empty object, so parentalData is
        // never null after this constructor.
        parentalData = parental == null ? new JSONObject() : parental;
        // Passing null as the fallback makes an absent key yield null, which matches how toJSON
        // omits the key.
        userEnteredPassword = json.optString("userEnteredPassword", null);
        passwordSavePreference = json.optBoolean("passwordSavePreference", false);
    }

    private static String[] toArray(JSONArray array) {
        if (array == null) {
            return new String[0];
        }
        List<String> values = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            // Empty entries are dropped, so ["eng","","fra"] becomes ["eng","fra"], and index 1
            // then supplies the secondary language.
            if (!array.optString(i).isEmpty()) {
                values.add(array.optString(i));
            }
        }
        return values.toArray(new String[0]);
    }

    /**
     * The accounts of a list; a legacy list (stored by an older version) keeps its accounts under
     * "account" in each entry.
     */
    public static List<UserAccountObject> parseFromJSONArray(JSONArray array, boolean isLegacy) throws JSONException {
        List<UserAccountObject> accounts = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            // getJSONObject throws on a non-object entry, failing the whole list. A legacy entry
            // without "account" is read as the account itself.
            JSONObject json = array.getJSONObject(i);
            if (isLegacy && json.has("account")) {
                json = json.getJSONObject("account");
            }
            accounts.add(new UserAccountObject(json));
        }
        return accounts;
    }

    /** The account as stored on the device (with the session-only password, encrypted by the store). */
    @Override
    public JSONObject toJSON() throws JSONException {
        // Adds the identity and session fields to the shared ones, using exactly the keys the JSON
        // constructor reads. The derived primary and secondary strings are not stored.
        JSONObject json = toServerFields();
        json.put("accountId", accountId);
        json.put("password", password);
        json.put("primary", primary);
        if (userEnteredPassword != null) {
            json.put("userEnteredPassword", userEnteredPassword);
        }
        json.put("passwordSavePreference", passwordSavePreference);
        return json;
    }

    private JSONObject toJSONQuietly() {
        try {
            return toJSON();
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    private JSONObject toServerFields() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("name", name);
        json.put("pin", pin);
        json.put("requiresPin", requiresPin);
        json.put("loginRequired", loginRequired);
        json.put("recordPrivate", recordPrivate);
        json.put("avatar", avatar);
        json.put("preferredAudio", new JSONArray(Arrays.asList(preferredAudio)));
        json.put("preferredSubtitles", new JSONArray(Arrays.asList(preferredSubtitles)));
        // Stores the live parentalData object itself, not a snapshot, in the result.
        json.put("parentalData", parentalData);
        return json;
    }

    /** The body of setAccount: {"customerAccount":{…,"accountId","masterPin"}}. */
    public JSONObject toServerJsonObject(String masterPin) throws JSONException {
        // The setAccount body carries the account id and master PIN but never the password or the
        // primary mark.
        JSONObject account = toServerFields();
        account.put("accountId", accountId);
        account.put("masterPin", masterPin);
        return new JSONObject().put("customerAccount", account);
    }

    /** The body of adding an account: {"customerAccount":{…,"customerId","masterPin"}}. */
    public JSONObject toServerJsonObjectAddAccount(CustomerResult customer, String masterPin) throws JSONException {
        JSONObject account = toServerFields();
        // A null customer sends an empty customerId.
        account.put("customerId", customer == null ? "" : customer.getCustomerId());
        account.put("masterPin", masterPin);
        return new JSONObject().put("customerAccount", account);
    }

    /** Takes over what the server now holds for the account. */
    public void updateFrom(UserAccountFullInfo info) {
        // Copies only the editable settings; the account id, password, primary mark and session
        // password stay as they were. parentalData becomes the very object info holds, so a later
        // setRating or setTvRatingFlag here also changes info.
        name = info.name;
        pin = info.pin;
        requiresPin = info.requiresPin;
        loginRequired = info.loginRequired;
        recordPrivate = info.recordPrivate;
        avatar = info.avatar;
        preferredAudio = info.preferredAudio;
        preferredSubtitles = info.preferredSubtitles;
        primaryAudio = info.primaryAudio;
        secondaryAudio = info.secondaryAudio;
        primarySubtitles = info.primarySubtitles;
        secondarySubtitles = info.secondarySubtitles;
        parentalData = info.parentalData;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPIN() {
        return pin;
    }

    public void setPIN(String pin) {
        this.pin = pin;
    }

    public String getPassword() {
        return password;
    }

    public boolean isPrimaryAcc() {
        return primary;
    }

    public boolean requiresPin() {
        return requiresPin;
    }

    public void setRequiresPin(boolean requiresPin) {
        this.requiresPin = requiresPin;
    }

    public boolean isLoginRequired() {
        return loginRequired;
    }

    public void setLoginRequired(boolean loginRequired) {
        this.loginRequired = loginRequired;
    }

    /** Recordings and purchases of the account are its own (not shared with the household). */
    public boolean isRecordPrivate() {
        return recordPrivate;
    }

    public String getUrlUserAvatar() {
        return avatar;
    }

    public void setUrlUserAvatar(String avatar) {
        // Null is stored as an empty string, unlike setName.
        this.avatar = avatar == null ? "" : avatar;
    }

    public String getUserEnteredPassword() {
        return userEnteredPassword;
    }

    public void setUserEnteredPassword(String userEnteredPassword) {
        this.userEnteredPassword = userEnteredPassword;
    }

    public boolean getPasswordSavePreference() {
        return passwordSavePreference;
    }

    public void setPasswordSavePreference(boolean passwordSavePreference) {
        this.passwordSavePreference = passwordSavePreference;
    }

    /** Audio languages (ISO 639-2) in order of preference. */
    public String[] getPreferredAudio() {
        return preferredAudio;
    }

    public String[] getPreferredSubtitles() {
        return preferredSubtitles;
    }

    public String getPrimaryAudio() {
        return primaryAudio;
    }

    public void setPrimaryAudio(String language) {
        // Changes only the string; call updatePreferredAudio before serializing for it to reach
        // the stored or sent profile.
        primaryAudio = language == null ? "" : language;
    }

    public String getSecondaryAudio() {
        return secondaryAudio;
    }

    public void setSecondaryAudio(String language) {
        secondaryAudio = language == null ? "" : language;
    }

    public String getPrimarySubtitles() {
        return primarySubtitles;
    }

    public void setPrimarySubtitles(String language) {
        primarySubtitles = language == null ? "" : language;
    }

    public String getSecondarySubtitles() {
        return secondarySubtitles;
    }

    public void setSecondarySubtitles(String language) {
        secondarySubtitles = language == null ? "" : language;
    }

    /** Rebuilds the preferred audio list from the primary and secondary choice. */
    public void updatePreferredAudio() {
        preferredAudio = preferenceOf(primaryAudio, secondaryAudio);
    }

    public void updatePreferredSubtitles() {
        preferredSubtitles = preferenceOf(primarySubtitles, secondarySubtitles);
    }

    /**
     * Expects non-null arguments, which the setters guarantee by mapping null to "". ("eng","fra")
     * gives ["eng","fra"], ("eng","ENG") gives ["eng"] because the comparison ignores case,
     * ("","fra") gives ["fra"], and ("","") gives an empty array.
     */
    private static String[] preferenceOf(String first, String second) {
        List<String> values = new ArrayList<>();
        if (!first.isEmpty()) {
            values.add(first);
        }
        if (!second.isEmpty() && !second.equalsIgnoreCase(first)) {
            values.add(second);
        }
        return values.toArray(new String[0]);
    }

    public JSONObject getParentalData() {
        return parentalData;
    }

    /** The rating the account allows for the kind of rating (MOVIE_RATING or TV_RATING), or "". */
    public String getRatingId(ItvObjectType ratingType) {
        // The enum constant's name is the key, for example MOVIE_RATING.
        return parentalData.optString(ratingType.name(), "");
    }

    public void setRating(ItvObjectType ratingType, String ratingId) {
        try {
            // Writes into the shared parentalData object. A JSONException is swallowed, leaving
            // the data as it was.
            parentalData.put(ratingType.name(), ratingId);
        } catch (JSONException ignored) {
        }
    }

    /** A flag of the parental data (false when absent). */
    public boolean getTvRatingFlag(String flag) {
        return parentalData.optBoolean(flag, false);
    }

    public void setTvRatingFlag(String flag, boolean value) {
        try {
            parentalData.put(flag, value);
        } catch (JSONException ignored) {
        }
    }

    @Override
    public boolean equals(Object o) {
        // Only id and name count, so copies with different settings are equal. All asDefaults
        // copies have an empty id and name, so they are equal to one another.
        return o instanceof UserAccountObject && Objects.equals(accountId, ((UserAccountObject) o).accountId)
                && Objects.equals(name, ((UserAccountObject) o).name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(accountId, name);
    }

    @Override
    public String toString() {
        return "Account " + accountId + " " + name + (primary ? " (primary)" : "");
    }
}
