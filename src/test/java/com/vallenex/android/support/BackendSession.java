package com.vallenex.android.support;

import com.vallenex.android.ItvSession;
import com.vallenex.android.ManagerHolder;
import com.vallenex.android.backoffice.UserAccountObject;
import com.vallenex.android.backoffice.session.DeviceFollowData;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.backoffice.tv.EpgDataManager;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.utils.async.Promise;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import stubs.backend.BackendServer;

/**
 * A session of the app logged in to the backend stand-in (on this machine) as the demo customer's
 * main account: the managers a test works with, as the app gets them.
 */
public final class BackendSession implements AutoCloseable {
    public final BackendServer server;
    public final ItvSession session;
    public final ManagerHolder managers;

    private BackendSession(BackendServer server, ItvSession session, ManagerHolder managers) {
        this.server = server;
        this.session = session;
        this.managers = managers;
    }

    public static BackendSession login(String username, String password, String accountId) throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        BackendServer server = new BackendServer().start(0);
        ItvSession session = new ItvSession(RuntimeEnvironment.getApplication(), DeviceFollowData.DeviceType.ANDROID_TV,
                Collections.emptySet(), false, (context, device) -> "test-cas-id");
        ItvSession.setInstance(session);
        final ItvSession.LoginData data = new ItvSession.LoginData(server.getAddress(), username, password, "test",
                SessionDataManager.UsernameType.CUSTOMER_ID, false, false, true, false);
        session.setCredentialsProvider(new ItvSession.CredentialsProvider() {
            @Override
            public Promise<ItvSession.LoginData> promiseLoginData(ItvSession s) {
                return Promise.forValue(data);
            }

            @Override
            public Promise<UserAccountObject> promiseSelectAccount(ItvSession.LoginData d, List<UserAccountObject> accounts) {
                for (UserAccountObject account : accounts) {
                    if (account.getAccountId().equals(accountId)) {
                        return Promise.forValue(account);
                    }
                }
                return Promise.forValue(accounts.get(0));
            }
        });
        ManagerHolder managers = await(session.home());
        return new BackendSession(server, session, managers);
    }

    /** Waits for the promise, running the main looper meanwhile (UI steps post to it). */
    public static <T> T await(Promise<T> promise) throws Exception {
        final java.util.concurrent.atomic.AtomicReference<java.util.concurrent.Future<T>> result =
                new java.util.concurrent.atomic.AtomicReference<>();
        promise.subscribe(result::set, com.vallenex.android.utils.async.Pipeline.Priority.CRITICAL);
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
        while (result.get() == null && System.nanoTime() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(5);
        }
        if (result.get() == null) {
            throw new java.util.concurrent.TimeoutException("no result from " + promise);
        }
        return result.get().get();
    }

    /** The programme of the channel (by number) airing at the time, once the guide has it. */
    public TvProgram programAt(int channelNumber, long time) throws Exception {
        TvChannel channel = managers.epg.findChannelByNumber(channelNumber);
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(15);
        while (System.nanoTime() < end) {
            try {
                managers.epg.collectEpg(channel, time);
                TvProgram program = managers.epg.getScheduledProgram(channel, time);
                if (program != null) {
                    return program;
                }
            } catch (EpgDataManager.EpgNotCollectedException e) {
                // not there yet
            }
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        throw new AssertionError("no programme on channel " + channelNumber + " at " + time);
    }

    @Override
    public void close() {
        server.stop();
        ItvSession.setInstance(null);
    }
}
