/*
 * Keeps a process-wide list of the customer's user accounts in memory and mirrors it, encrypted
 * through CryptoUtils, under one SharedPreferences key. initStoredAccounts loads the list from
 * storage and moves data from the legacy key; retrieveAndStoreAccounts replaces it with the
 * server's list and pushes the current account, anonymous flag and parental unlock PIN into a
 * SessionDataManager. updateAccount and the onAccountUpdated methods write server or local changes
 * back into the in-memory objects and re-save the whole list. The accounts field and customerId
 * are shared by all of these, and most lookups return null while the list has not been loaded.
 */
package com.vallenex.android.backoffice;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.vallenex.android.ItvList;
import com.vallenex.android.ItvSession;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.interfaces.Singleton;
import com.vallenex.android.throwables.EdgeCommException;
import com.vallenex.android.utils.CryptoUtils;
import com.vallenex.android.utils.Functions;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.async.Promise;

import java.util.List;
import java.util.ListIterator;

import org.json.JSONArray;
import org.json.JSONException;

public class UsersDataManager implements Singleton{
    private static final String TAG = "UsersDataManager";
    
    public static final String NEW_SUB_ACCOUNTS = "new_sub_accounts";
    private static final String OLD_SUB_ACCOUNTS = "sub_accounts";  // legacy key; data found here is migrated to NEW_SUB_ACCOUNTS
    // and removed from the phone

    private static final String SERVER_API_LEVEL = "server_api_level";

    /**
     * Null until loaded from storage or the server; every save serialises this whole list, not
     * single entries.
     */
    private List<UserAccountObject> accounts;

    /**
     * Set only after a server fetch and used as the "already fetched" marker in
     * retrieveAndStoreAccounts.
     */
    private String customerId;
    private final Context context;

    private SharedPreferences prefs;
    private final String password;

    /**
     * The application context is kept when there is one, so this long-lived object does not hold
     * on to an Activity.
     */
    public UsersDataManager(Context context) {
        if(context.getApplicationContext() != null)
           context = context.getApplicationContext();
        this.context = context;
        // The package name is the secret handed to CryptoUtils for every read and write of the
        // accounts key.
        this.password = context.getPackageName();
    }

    /**
     * Does nothing once accounts is set. The legacy key is checked first; if it holds data, it is
     * parsed with isLegacy true and the key is then removed. The parsed list stays only in memory
     * until a later putAccounts call writes it under NEW_SUB_ACCOUNTS.
     */
    public void initStoredAccounts() {
        boolean isLegacy = false;
        String storageId = NEW_SUB_ACCOUNTS;

        if(accounts == null) {
            String accountsStr = CryptoUtils.getString(getSecret(), getPreferences(), OLD_SUB_ACCOUNTS, "");
            if(TextUtils.isEmpty(accountsStr)) {
                accountsStr = CryptoUtils.getString(getSecret(), getPreferences(), NEW_SUB_ACCOUNTS, "");
                isLegacy = false;
            } else {
                // now silently migrating the old accounts format to new
                storageId = OLD_SUB_ACCOUNTS;
                isLegacy = true;
            }
            // Empty under both keys leaves accounts null, so areAccountsAvailable stays false.
            if(!TextUtils.isEmpty(accountsStr)) {
                try {
                    accounts = UserAccountObject.parseFromJSONArray(new JSONArray(accountsStr), isLegacy);
                } catch (JSONException e) {
                    // just clean the local storage as it's probably invalid data
                    getPreferences().edit().remove(storageId).apply();
                    ItvLog.e(TAG, "Problem retrieving accounts from local storage", e);
                }
                if(isLegacy){
                    getPreferences().edit().remove(OLD_SUB_ACCOUNTS).apply();
                }
            }
        }
    }

    /**
     * Removes all account data from local cache and shared prefs.
     */
    public void wipeAccounts() {
        // customerId is reset here so the next retrieveAndStoreAccounts call fetches again instead
        // of taking the skip branch.
        if(accounts != null) {
            accounts.clear();
            customerId = null;
        }
        SharedPreferences.Editor editor = getPreferences().edit();
        // An empty string counts as "no data" in initStoredAccounts, so the stored list is gone
        // for the next load.
        editor.putString(NEW_SUB_ACCOUNTS, "");
        editor.apply();
    }

    /**
     * Retrieves the accounts from the server unless already retrieved, and stores them locally
     * unless the login is anonymous.
     *   
     * @param anonymous is the account anonymous or not?
     */
    public void retrieveAndStoreAccounts(SessionDataManager manager, boolean forceUpdateAccounts, boolean anonymous) throws Exception {
        ItvEdgeManager itvEdgeManager = manager.getEdgeManager();
        // A fetch happens when no customer has been fetched yet or when the caller forces it;
        // otherwise the cached list is reused, but the session updates below still run.
        if(TextUtils.isEmpty(customerId) || forceUpdateAccounts) {
            ItvLog.d(TAG, "Call retrieveAndStoreAccounts()");

            List<UserAccountObject> newAccounts = UserAccountObject.parseFromJSONArray(itvEdgeManager.getAccounts(), false);

            // preserve the "session only" parts of the now replaced account object that we'll need later
            if(accounts != null) {
                // The server list lacks the typed password and its save preference, so they are
                // carried over by matching account ids; without this the user would have to
                // re-enter them.
                for(UserAccountObject oldAccount : accounts) {
                    for(UserAccountObject newAccount : newAccounts) {
                        if(newAccount.getAccountId().equals(oldAccount.getAccountId())) {
                            newAccount.setUserEnteredPassword(oldAccount.getUserEnteredPassword());
                            newAccount.setPasswordSavePreference(oldAccount.getPasswordSavePreference());
                        }
                    }
                }
            }

            // The list must be replaced before getCurrentAccount and setUnlockString below,
            // because both read it.
            accounts = newAccounts;
            customerId = manager.getCustomerId();

            // An anonymous login keeps the fetched list in memory only; the stored copy and API
            // level stay as they were.
            if(!anonymous){

                SharedPreferences.Editor editor = getPreferences().edit();
                putAccounts(editor, newAccounts);
                editor.putInt(SERVER_API_LEVEL, ItvEdgeManager.getApiLevel());
                editor.apply();

            }
        } else {
            ItvLog.d(TAG, "Skip retrieveAndStoreAccounts. Already retrieved accounts for customer ID: " + customerId);
        }
        // getCurrentAccount returns null when the id is unknown, so the session may receive a null
        // current account.
        manager.setCurrentAccount(getCurrentAccount(manager.getAccountId()));
        manager.setAnonymousLogin(anonymous);
        setUnlockString(manager);
        manager.onAccountCompleted();

    }
    
    @Override
    public Class<? extends Singleton> hashClass() {
        return this.getClass();
    }

    /**
     * The parental unlock string always comes from the primary account's PIN. Without a primary
     * account the session value is left unchanged.
     */
    private void setUnlockString(SessionDataManager manager){
        UserAccountObject primary = getPrimaryAccount();
        if(primary != null) {
            manager.setParentalUnlockString(primary.getPIN());
        }
    }
    
    /**
     * Runs on the network bus. The edited account is sent with the primary PIN, then stored
     * through the private onAccountUpdated. When PIN syncing is on, every other account whose PIN
     * differs gets the new PIN and is sent too. A failure for one of those accounts is ignored, so
     * the others and the result are unaffected.
     */
    public Promise<UserAccountFullInfo> updateAccount(SessionDataManager manager, final UserAccountObject userAccount, boolean invalidateMenu) {
    	ItvEdgeManager edge = manager.getEdgeManager();
		return edge.getBus().network.makePromise(() -> {
			UserAccountFullInfo res = edge.updateAccount(userAccount, getPrimaryAccount().getPIN());
			
			Promise<UserAccountFullInfo> ret = Promise.forValue(onAccountUpdated(manager, res));
			
			if (ItvSession.getInstance().syncAccountsPin()) {
				for (UserAccountObject guestAccount : ItvSession.getInstance().getUsers().getAccounts()) {
					if (!guestAccount.getAccountId().equals(userAccount.getAccountId())
							&& !guestAccount.getPIN().equals(userAccount.getPIN())) {
	
						guestAccount.setPIN(userAccount.getPIN());
						try {
							onAccountUpdated(manager, edge.updateAccount(guestAccount, getPrimaryAccount().getPIN()));
						} catch (Exception err) {}
					}
				}				
			}
			
			// The cache purge is chained after the result, so cached responses are dropped only
			// once the update value is available.
			if (invalidateMenu) {
				ret = ret.then((Functions.F1<UserAccountFullInfo, UserAccountFullInfo>) cmdRes -> {
					ItvSession.getInstance().purgeCachedResponses();
					return cmdRes;
				});
			}
				
			return ret;
		});
    }

    public Promise<UserAccountFullInfo> getAccountInfo(UserAccountObject userAccount) {
        ItvEdgeManager edge = ItvSession.getInstance().getEdgeManager();
        // Without a session there is no edge manager to ask, so an already-failed promise is
        // returned.
        if (edge == null) {
            return Promise.forError(new RuntimeException("No session found"));
        }
        return edge.getBus().network.makePromise(() -> Promise.forValue(getAccountInfo(userAccount, edge)));
    }

    private UserAccountFullInfo getAccountInfo(UserAccountObject userAccount, ItvEdgeManager edge) throws Exception {
        UserAccountFullInfo res = edge.getAccountInfo(userAccount);
        return res;
    }

    public List<UserAccountObject> getAccounts() {
        return accounts;
    }
    
    /**
     * Linear search by id; a null id, a missing list or an empty list gives null.
     */
    public UserAccountObject getCurrentAccount(String accountId){
        if(accounts != null && accounts.size() > 0 && accountId != null) {
            for(UserAccountObject acc : accounts) {
                if(acc.getAccountId().equals(accountId)) {
                    return acc;
                }
            }
        }
        return null;
    }
    
    /**
     * Returns the first account flagged primary, or null if none is flagged or nothing is loaded.
     */
    public UserAccountObject getPrimaryAccount(){
        if(accounts != null){
            for(UserAccountObject usr : accounts){
                if(usr.isPrimaryAcc()){
                    return usr;
                }
            }
        }
        return null;
    }

    public String getCustomerId() {
        return customerId;
    }

    public boolean areAccountsAvailable() {
        if (accounts != null) {
            // Locks on the list itself, so callers that also synchronise on it see a consistent
            // size.
            synchronized (accounts) {
                return !accounts.isEmpty();
            }
        }
        return false;
    }
    /**
     * Only the typed password and the name are copied from the local edit. The first id match
     * wins, then the full list is re-saved; an unknown id only logs a warning.
     */
    public void onAccountUpdated(UserAccountObject updatedAccount){
        boolean isUpdated = false;
        for(UserAccountObject acc : accounts){
            if(acc.getAccountId().equals(updatedAccount.getAccountId())) {
                acc.setUserEnteredPassword(updatedAccount.getUserEnteredPassword());
                acc.setName(updatedAccount.getName());

                isUpdated = true;
                break;
            }
        }
        if(isUpdated){
            SharedPreferences.Editor editor = getPreferences().edit();
            putAccounts(editor, accounts);
            editor.apply();
        } else {
            ItvLog.w(TAG, "user not found!");
        }
    }

    /**
     * Copies every server field into the matching cached object via updateFrom and re-saves the
     * list. An unknown id throws, which fails the promise in updateAccount. The unlock string is
     * refreshed afterwards because the primary PIN may have changed.
     */
    private UserAccountFullInfo onAccountUpdated(SessionDataManager manager, UserAccountFullInfo updatedAccount) throws EdgeCommException {

        String accountId = updatedAccount.getAccountId();

        UserAccountObject account = null;

        for(UserAccountObject acc : accounts){
            if(acc.getAccountId().equals(accountId)) {
                acc.updateFrom(updatedAccount);
                account = acc;
                break;
            }
        }
        if(account != null) {
            SharedPreferences.Editor editor = getPreferences().edit();
            putAccounts(editor, accounts);
            editor.apply();
        } else {
            throw new EdgeCommException("user account id not found: " + accountId);
        }
        setUnlockString(manager);
        ItvSession.getInstance().onParentalControlOnChanged();
        return updatedAccount;
    }

    /**
     * contains relies on UserAccountObject equality, so an equal account is not added twice.
     */
    public void addAccount(UserAccountObject acc) {
        if(!getAccounts().contains(acc)) {
            getAccounts().add(acc);
            saveUsers();
        }
    }
    
    public void saveUsers(){
        // With an empty list nothing is written, so storage keeps whatever was last saved.
        if(!getAccounts().isEmpty()){
            SharedPreferences.Editor editor = getPreferences().edit();
            putAccounts(editor, getAccounts());
            editor.apply();
        }
    }
    
    public boolean removeAccount(String accountId) {
        boolean ret = false;
        if(accounts != null && accountId != null) {
            // The iterator's remove is used so the list can shrink during the loop without a
            // concurrent-modification error.
            for(ListIterator<UserAccountObject> it = accounts.listIterator(); it.hasNext();) {
                UserAccountObject acc = it.next();
                if(accountId.equals(acc.getAccountId())) {
                    it.remove();
                    ret = true;
                    break;
                }
            }
            if(ret) {
                saveUsers();
            }
        }
        // Returns true only when an account was removed.
        return ret;
    }

    public String getSecret() {
        return password;
    }
    
    /**
     * The whole list becomes one JSON array string under NEW_SUB_ACCOUNTS. If serialising fails,
     * the key is not touched, but other edits on the same editor are still applied by the caller.
     */
    private void putAccounts(SharedPreferences.Editor editor, List<UserAccountObject> accounts) {
        try {
            String usersJson = ItvList.toJSONArray(accounts).toString();
            CryptoUtils.putString(getSecret(), editor, NEW_SUB_ACCOUNTS, usersJson);
        } catch (JSONException ignored) {
        }
    }

    @Override
    public void cleanup() {

    }

    /**
     * Adopts the other manager's list reference rather than copying it, so both managers then
     * change the same list object.
     */
    public void resync(UsersDataManager copy){
        this.accounts = copy.getAccounts();
        this.customerId = copy.getCustomerId();
    }

    public SharedPreferences getPreferences(){
        // Created on first use and reused; the file is named after the package and opened in
        // private mode.
        if(prefs == null){
            prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        }
        return prefs;
    }
}
