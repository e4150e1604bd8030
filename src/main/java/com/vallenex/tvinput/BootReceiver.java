/*
 * Handles two boot broadcasts. On the locked-boot broadcast it may schedule a data cleanup. On the
 * full boot broadcast it polls on the main looper until the user's storage is unlocked, then
 * brings the app's leanback activity to the front if device setup is reported complete.
 */
package com.vallenex.tvinput;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.UserManager;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.dish.dishdigital.R;
import com.vallenex.android.ItvSession;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.itvfusion.tv.yourtv.utils.DataCleanupService;

public class BootReceiver extends BroadcastReceiver {
    public static final String TAG = "BootReceiver";
    /**
     * Preference key whose default, when unset, comes from the launch_on_boot boolean resource.
     */
    public static final String PREF_LAUNCH_ON_BOOT = "PREF_LAUNCH_ON_BOOT";

    public static final int INTERVAL_BETWEEN_CHECKS = 2000;    // 2 sec
    public static final int NUMBER_OF_CHECKS = 15;

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    @Override
    public void onReceive(Context context, Intent intent) {
        // Cleanup is tied to the locked-boot broadcast and gated only by a resource flag, not by
        // the launch preference.
        if (Intent.ACTION_LOCKED_BOOT_COMPLETED.equals(intent.getAction()) && shouldCleanupDataOnBoot(context)) {
            DataCleanupService.scheduleDataCleanup(context, "Device boot");
        }
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()) && isLaunchOnBootEnabled(context)) {
            ItvLog.d(TAG, "ACTION_BOOT_COMPLETED");
            checkForUnlockedUser(context, 1);
        }
    }

    private boolean isLaunchOnBootEnabled(Context context) {
        // True when the device is managed or the preference is on, and in either case only below
        // Android Q, so from Q on this receiver never launches the app.
        return (ItvSession.getInstance().isMangedDevice() ||
                PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
                        PREF_LAUNCH_ON_BOOT, context.getResources().getBoolean(R.bool.launch_on_boot))) &&
                Build.VERSION.SDK_INT < Build.VERSION_CODES.Q;
    }

    private boolean shouldCleanupDataOnBoot(Context context) {
        return context.getResources().getBoolean(R.bool.data_cleanup_on_boot);
    }

    private void checkForUnlockedUser(final Context context, int checks) {
        ItvLog.d(TAG, "checkForUnlockedUser - " + checks);

        if (isUserUnlocked(context)) {
            startApplication(context);
            return;
        }

        // Checks start at 1 and each check up to 15 posts the next one 2000 ms later, so there are
        // at most 16 checks over about 30 seconds; after that the launch is dropped without any
        // log.
        if (checks <= NUMBER_OF_CHECKS) {
            mHandler.postDelayed(() -> checkForUnlockedUser(context, checks + 1), INTERVAL_BETWEEN_CHECKS);
        }
    }

    private void startApplication(Context context) {
        try {
            // A missing setting throws and is only logged, so no launch happens; any value other
            // than 1 also skips the launch.
            int userSetupComplete = Settings.Secure.getInt(context.getContentResolver(), "user_setup_complete");
            ItvLog.d(TAG, "User setup complete: " + userSetupComplete);

            if (1 == userSetupComplete) {
                ItvLog.d(TAG, "Launch application on boot");
                context.startActivity(context.getPackageManager().getLeanbackLaunchIntentForPackage(context.getPackageName()));
            }
        } catch (Settings.SettingNotFoundException e) {
            ItvLog.d(TAG, "Can' find property user_setup_complete", e);
        }
    }

    private boolean isUserUnlocked(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            UserManager userManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
            return userManager.isUserUnlocked();
        }
        // Before Android N there is no locked state, so the user counts as unlocked at once.
        return true;
    }
}
