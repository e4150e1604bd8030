/*
 * Static helpers for tests that play the system's part around the app. logIn and asProfile give a
 * session as a login, or a fresh process after a profile choice, would leave it. pendingJob finds
 * a job in the JobScheduler, and runJob runs that job through its service's lifecycle. runUntil
 * advances the main looper's clock in small steps until a condition holds, and runJob relies on it
 * to wait for a job to finish. The private constructor keeps the class from being instantiated.
 */
package com.vallenex.itvfusion.tv.yourtv;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ClipData;
import android.net.Network;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.PersistableBundle;

import com.vallenex.android.BackendLogin;
import com.vallenex.android.ItvSession;
import com.vallenex.android.ManagerHolder;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.utils.LoginUtils;
import com.vallenex.android.utils.async.Promise;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

/**
 * The system's side of the parts it starts: the state a login through SingleActivity leaves, jobs run
 * as the job scheduler runs them, and time passing on the main looper.
 */
public final class SystemStart {

    private SystemStart() {
    }

    /** Logged in as the main profile, with the logged-in flag that SingleActivity sets on arrival. */
    public static ManagerHolder logIn(BackendLogin backend) throws Exception {
        ManagerHolder home = backend.home();
        // Written only after home() returned, so a failing login throws before the flag is set.
        LoginUtils.setLoggedIn(SingleActivity.getLoginPreferences(RuntimeEnvironment.getApplication()), true);
        return home;
    }

    /**
     * The session as a fresh process builds it for a system start after the user chose this profile:
     * from the saved login data (no credentials provider set).
     */
    public static ManagerHolder asProfile(BackendLogin backend, String accountId, String password) throws Exception {
        // Logs in first, so the session holds saved login data to copy from.
        logIn(backend);
        ItvSession session = ItvSession.getInstance();
        ItvSession.LoginData saved = session.getSavedLoginData();
        // Only the address, account id, password and username type change; the address is rebuilt
        // from the saved host, port and https flag, and everything else is copied as saved.
        session.saveLoginData(new ItvSession.LoginData(ItvEdgeManager.makeAddress(saved.address, saved.port, saved.https),
                accountId, password, saved.device, SessionDataManager.UsernameType.ACCOUNT_ID,
                saved.remember, saved.autoProvision, saved.subAccountsEnabled, saved.isLoginWithMacForOtt));
        // With no credentials provider and the home forgotten in full, session.home() has to log
        // in again from the saved data alone, as a process that has just started would.
        session.setCredentialsProvider(null);
        session.forgetHome(Promise.Amnesia.FULL);
        return BackendLogin.await(session.home());
    }

    /** The job scheduled under this id; fails when none is. */
    public static JobInfo pendingJob(int jobId) {
        // getPendingJob gives null when no job has that id, and the assertion turns that into a
        // failure naming the id.
        JobInfo job = RuntimeEnvironment.getApplication().getSystemService(JobScheduler.class).getPendingJob(jobId);
        assertNotNull("no job " + jobId + " scheduled", job);
        return job;
    }

    /** Runs the scheduled job as the job scheduler does (its service created, then started) until it says it has finished. */
    public static JobService runJob(int jobId) throws Exception {
        JobInfo job = pendingJob(jobId);
        @SuppressWarnings("unchecked")
        Class<? extends JobService> serviceClass = (Class<? extends JobService>) Class.forName(job.getService().getClassName());
        // setupService creates the service and calls its onCreate before the job starts, as the
        // system does.
        JobService service = Robolectric.setupService(serviceClass);
        // Built by reflection with only the job id, its extras and transient extras filled in; the
        // other arguments are null, 0 or false, and their types must match the constructor's
        // parameters in order.
        JobParameters params = ReflectionHelpers.callConstructor(JobParameters.class,
                from(IBinder.class, null), from(String.class, null), from(int.class, job.getId()),
                from(PersistableBundle.class, job.getExtras()), from(Bundle.class, job.getTransientExtras()),
                from(ClipData.class, null), from(int.class, 0), from(boolean.class, false), from(boolean.class, false),
                from(boolean.class, false), from(Uri[].class, null), from(String[].class, null), from(Network.class, null));
        // true from onStartJob means work goes on after the call, so the helper waits until the
        // service calls jobFinished; false means the job has already finished.
        if (service.onStartJob(params)) {
            assertTrue("job " + jobId + " did not finish", runUntil(() -> shadowOf(service).getIsJobFinished()));
        }
        return service;
    }

    /** Runs the main looper with its clock, and the app's threads, until the condition holds (or 30 s pass); says whether it held. */
    public static boolean runUntil(BooleanSupplier condition) throws InterruptedException {
        // The deadline is 30 000 ms of real time, independent of the looper's clock, which jumps
        // 50 ms each round.
        long deadline = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                return false;
            }
            // Each round moves the main looper's clock 50 ms and runs what falls due, then sleeps
            // 5 ms so the app's other threads can progress; that is at most about 6 000 rounds
            // before the deadline.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(5);
        }
        return true;
    }
}
