/*
 * A JUnit rule that starts a BackendServer on a free port before each test and, after it, shuts
 * the shared ItvSession down and stops the server. The home methods log in to that server as the
 * login screen does. They install a credentials provider that answers with the login data and
 * chooses an account, forget the previous home, then wait for session.home() to deliver the
 * managers. The static helpers wait for promises and guide data by running the Robolectric main
 * looper while background work finishes.
 */
package com.vallenex.android;

import android.content.Context;
import android.os.Build;
import android.os.Looper;

import com.vallenex.android.backoffice.UserAccountObject;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.backoffice.tv.EpgDataManager;
import com.vallenex.android.backoffice.tv.EpgPage;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.utils.async.Promise;
import com.vallenex.itvfusion.tv.yourtv.R;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import stubs.backend.BackendServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The login set-up of the core's job tests: starts the backend stand-in on a free port and logs in
 * as the login screen does (the server address typed over http, then the primary account chosen).
 */
public class BackendLogin extends ExternalResource {

    public BackendServer server;

    @Override
    protected void before() throws Throwable {
        // Port 0 lets the server pick a free port, which is read back with getPort() for the login
        // URL.
        server = new BackendServer().start(0);
    }

    @Override
    protected void after() {
        // The session comes from getInstance() and is shared across tests, so it is shut down
        // before the server goes away.
        ItvSession.getInstance().shutdown();
        server.stop();
    }

    /** The login data as SingleActivity.generateLoginData makes it from the login screen's fields. */
    private ItvSession.LoginData loginData(String username, String password) {
        Context context = RuntimeEnvironment.getApplication();
        SessionDataManager.UsernameType type = SessionDataManager.UsernameType.getByValue(context.getString(R.string.default_username_type));
        // Auto-provisioning is on for every username type except ACCOUNT_ID, where a resource flag
        // decides.
        boolean autoProvision = type != SessionDataManager.UsernameType.ACCOUNT_ID
                || context.getResources().getBoolean(R.bool.auto_provision_with_account_id);
        return new ItvSession.LoginData("http://127.0.0.1:" + server.getPort(), username, password, Build.MODEL, type,
                true, autoProvision, context.getResources().getBoolean(R.bool.support_subaccounts), false);
    }

    /**
     * Logs in with these credentials as SingleActivity.login does (the last home forgotten, then
     * the login data handed over), choosing the primary account, and waits for the managers.
     */
    public ManagerHolder home(String username, String password) throws Exception {
        return home(username, password, null);
    }

    /** The same, choosing the account with this id (the primary one when null). */
    public ManagerHolder home(String username, String password, String accountId) throws Exception {
        ItvSession.LoginData loginData = loginData(username, password);
        ItvSession session = ItvSession.getInstance();
        // Replaces the session's credentials provider, so the login data and account choice below
        // apply to this login.
        session.setCredentialsProvider(new ItvSession.CredentialsProvider() {
            @Override
            public Promise<ItvSession.LoginData> promiseLoginData(ItvSession s) {
                return Promise.forValue(loginData);
            }

            @Override
            public Promise<UserAccountObject> promiseSelectAccount(ItvSession.LoginData data, List<UserAccountObject> accounts) {
                for (UserAccountObject account : accounts) {
                    // A null id picks the primary account, otherwise the account with that id;
                    // with no match the promise fails with IllegalStateException, which await
                    // rethrows.
                    if (accountId == null ? account.isPrimaryAcc() : accountId.equals(account.getAccountId())) {
                        return Promise.forValue(account);
                    }
                }
                return Promise.forError(new IllegalStateException("no account " + accountId));
            }
        });
        // FULL amnesia drops the whole previous home before home() starts the new login.
        session.forgetHome(Promise.Amnesia.FULL);
        return await(session.home());
    }

    public ManagerHolder home() throws Exception {
        return home("2001", "demo");
    }

    /** Waits for the promise, running the main looper meanwhile; throws its failure. */
    public static <T> T await(Promise<T> promise) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        // The subscriber gets the finished future; get() rethrows its failure, which is unwrapped
        // before it completes the result.
        promise.subscribe(future -> {
            try {
                result.complete(future.get());
            } catch (Exception e) {
                result.completeExceptionally(Promise.unwrap(e));
            }
        });
        // waitFor gives up after 30 s without failing; get with a zero timeout then throws
        // TimeoutException rather than block if the promise never finished.
        waitFor(result::isDone);
        try {
            return result.get(0, TimeUnit.MILLISECONDS);
        } catch (ExecutionException e) {
            // A failed promise surfaces its own exception, not the ExecutionException wrapper.
            throw (Exception) e.getCause();
        }
    }

    /** Waits up to 30 s for the condition, running the main looper meanwhile. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 30_000;
        // Stops as soon as the condition holds or the deadline passes; callers find a timeout by
        // checking the result themselves.
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            // Idling runs work posted to the main looper, and the short sleep gives background
            // threads time to deliver more.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    /** A channel's programmes in the guide's time span, as EpgFragment asks for them, once they have arrived. */
    public static List<TvProgram> schedule(EpgDataManager epg, int channelIndex, long start, int seconds) throws InterruptedException {
        TvChannel[] lineup = epg.getChannelLineup();
        // Starts fetching one channel row covering the given seconds from start; optEpgPage then
        // fills page with what has arrived and is polled until the row is non-empty.
        epg.getMultithreadedEpgPage(channelIndex, 1, start, seconds, lineup);
        EpgPage page = new EpgPage(channelIndex, 1, start);
        waitFor(() -> !epg.optEpgPage(channelIndex, 1, start, seconds, lineup, page).get(0).isEmpty());
        return page.get(0);
    }

    /** The programme of the channel (by number) airing at the time, once the guide has it. */
    public static TvProgram programAt(EpgDataManager epg, int channelNumber, long time) throws InterruptedException {
        TvChannel channel = epg.findChannelByNumber(channelNumber);
        // A one-element array lets the lambda hand its result out.
        TvProgram[] found = new TvProgram[1];
        waitFor(() -> {
            try {
                // collectEpg throws EpgNotCollectedException until the channel's guide data is
                // there, so each poll tries again.
                epg.collectEpg(channel, time);
                found[0] = epg.getScheduledProgram(channel, time);
            } catch (EpgDataManager.EpgNotCollectedException e) {
                // not there yet
            }
            return found[0] != null;
        });
        if (found[0] == null) {
            throw new AssertionError("no programme on channel " + channelNumber + " at " + time);
        }
        return found[0];
    }
}
