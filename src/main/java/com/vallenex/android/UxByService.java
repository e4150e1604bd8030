/*
 * Decides, after an account resync, whether the UI is refreshed silently or only after an update
 * message. onResyncAccountReceived runs a session promise that compares the active nav panel id
 * with the one the edge manager now reports, and the stored services fingerprint with the new one.
 * A UI callback on the given Activity then asks the user, refreshes through updateNow, or marks
 * the update pending while playback runs. updateNow re-initializes navigation and then asks the
 * context to refresh its UI. All state lives in a lazily created singleton, and setUiUpdateTrigger
 * with NONE is what resets its flags.
 */
package com.vallenex.android;

import android.app.Activity;
import android.text.TextUtils;
import android.widget.Toast;

import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.backoffice.configurables.ConfigurationManager;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.async.Promise;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

/**
 * UxByService class checks for UI resync when the resyncAccount API is received to determine whether the end user
 * should receive the update message before UI refresh.
 */
public class UxByService {
    public static final String TAG = "UxByService";

    public enum UxByServiceTrigger {
        UX_BY_SERVICE_TRIGGER_NONE,
        UX_BY_SERVICE_TRIGGER_RESYNC,
        UX_BY_SERVICE_TRIGGER_PURCHASE_SCREEN
    }

    private static UxByService instance;
    /**
     * Fingerprint from the last resync check; while it is empty, a check never counts as a service
     * change.
     */
    private String mServicesFingerprint;
    /**
     * Sticky: once a check sets it, it stays true until setUiUpdateTrigger with NONE clears it.
     */
    private boolean mShowUpdateMessage;
    private Promise<Void> navPanelConfig = null;
    private Promise.UICallback<Void> dataCallback = null;
    /**
     * Held weakly so the singleton does not keep the screen alive; getContext returns null once it
     * is cleared.
     */
    private WeakReference<ResyncContext> mResyncContext = null;
    private boolean isPendingNavPanelUpdate = false;
    /**
     * Guards onResyncAccountReceived against overlapping runs; while it is true, a new resync call
     * only stores its context.
     */
    private boolean isUpdateActive = false;
    private UxByServiceTrigger uiUpdateTrigger = UxByServiceTrigger.UX_BY_SERVICE_TRIGGER_NONE;

    /**
     * Returns UxByService singleton instance
     *
     */
    public static UxByService getInstance() {
        // Created on the first call and reused afterwards.
        if (instance == null) {
            instance = new UxByService();
        }
        return instance;
    }

    /**
     * Implementers of this interface provide a context needed for the UI update
     * and define methods to show update message and refresh UI afterwards
     */
    public interface ResyncContext {
        void showToast(int messageId, int length);

        void refreshUi(boolean showToast);

        void selectOkayBeforeUpdate();

        boolean isPlaybackActive();
    }

    private void setContext(ResyncContext context) {
        mResyncContext = new WeakReference<>(context);
    }

    private ResyncContext getContext() {
        return mResyncContext != null ? mResyncContext.get() : null;
    }

    public void setServicesFingerprint(String servicesFingerprint) {
        mServicesFingerprint = servicesFingerprint;
    }

    public void setUiUpdateTrigger(UxByServiceTrigger trigger) {
        ItvLog.d(TAG, "setUiUpdateTrigger(): %s", trigger);
        uiUpdateTrigger = trigger;
        // Only NONE resets the flags; other triggers are just stored for the next arrival callback
        // to read.
        if (uiUpdateTrigger == UxByServiceTrigger.UX_BY_SERVICE_TRIGGER_NONE) {
            mShowUpdateMessage = false;
            isPendingNavPanelUpdate = false;
            isUpdateActive = false;
        }
    }

    public boolean isPendingNavPanelUpdate() {
        return isPendingNavPanelUpdate;
    }

    /**
     * This method executes 'getConfigurableNavigation' and checks if the Nav Panel id has changed compared to the
     * one already configured in the configurations manager. Update UI confirmation dialog will only be shown
     * to the end user if the Nav Panel has different Id, the services fingerprint changed or the device is
     * a mobile device, otherwise, it will refresh UI silently.
     */
    public void onResyncAccountReceived(ResyncContext context) {
        // The context is stored even when the call is then ignored, so later callbacks and
        // updateNow use the newest screen.
        setContext(context);
        if (isUpdateActive) {
            ItvLog.d(TAG, "onResyncAccountReceived is ignored since previous request is being processed");
            return;
        }

        ItvLog.d(TAG, "onResyncAccountReceived being processed");
        isUpdateActive = true;
        navPanelConfig = ItvSession.getInstance().makePromise("promiseNavPanelConfiguration", () -> {
            ConfigurationManager configurationsManager = ItvSession.getInstance().getConfigurationsManager();
            // If either manager is missing, the promise resolves without touching the flags or the
            // fingerprint, so the callback acts on the earlier mShowUpdateMessage.
            if (configurationsManager == null) {
                return Promise.forValue(null);
            }

            final ItvEdgeManager edgeManager = ItvSession.getInstance().getEdgeManager();
            if (edgeManager == null) {
                return Promise.forValue(null);
            }

            final int activeNavId = configurationsManager.getActiveNavPanelId();
            final String activeNavPanelName = configurationsManager.getActiveNavPanelName();
            final JSONObject service = edgeManager.getConfigurableNavigation().getJSONObject("navPanel");
            final int newNavId = service.getInt("id");
            final String newNavPanelName = service.getString("name");
            final String newFingerprint = edgeManager.getServicesFingerprint();

            boolean changedServices = false;
            // A change counts only when a fingerprint was stored before and the new one differs:
            // stored none and new X is no change, while stored A and new X is a change.
            if (!TextUtils.isEmpty(mServicesFingerprint) && !TextUtils.equals(newFingerprint, mServicesFingerprint)) {
                changedServices = true;
            }

            // True if it was already set, the nav panel id changed, services changed, or the
            // device is mobile.
            mShowUpdateMessage = (mShowUpdateMessage || activeNavId != newNavId | changedServices
                    || ItvSession.getInstance().isMobileDevice());

            ItvLog.d(TAG, "onResyncAccountReceived-navPanelConfig (showUpdateMessage : %s) "
                            + "(activeNavId : %d) "
                            + " (activeNavPanelName : %s) "
                            + "(newNavPanelId : %d) "
                            + "(newNavPanelName : %s) "
                            + "(changedServices : %s) "
                            + "(mServicesFingerprint : %s) "
                            + "(newFingerprint : %s)",
                    mShowUpdateMessage, activeNavId, activeNavPanelName,
                    newNavId, newNavPanelName, changedServices, mServicesFingerprint, newFingerprint);

            // Stored after the comparison, so the next resync compares against this result.
            mServicesFingerprint = newFingerprint;
            return Promise.forValue(null);
        });

        // The context must be an Activity, because it is cast for the UI callback.
        dataCallback = new Promise.UICallback<Void>((Activity) context) {
            @Override
            protected void onArrival(Void response) {
                if (mShowUpdateMessage) {
                    ItvLog.d(TAG, "onResyncAccountReceived-navPanelConfig mShowUpdateMessage");
                    if (!context.isPlaybackActive()) {
                        ItvLog.d(TAG, "onResyncAccountReceived-navPanelConfig NOT isPlaybackActive");
                        // With the RESYNC trigger, the user is asked to confirm first, through the
                        // most recently stored context; any other trigger refreshes at once with a
                        // toast. isUpdateActive stays set on this path until the trigger is reset
                        // to NONE.
                        if (uiUpdateTrigger == UxByServiceTrigger.UX_BY_SERVICE_TRIGGER_RESYNC) {
                            UxByService.this.getContext().selectOkayBeforeUpdate();
                        } else {
                            updateNow(true);
                        }
                        isPendingNavPanelUpdate = false;
                    } else {
                        ItvLog.d(TAG, "onResyncAccountReceived-navPanelConfig Pending Nav Panel update");
                        // Playback is running, so the update is left pending for readers of
                        // isPendingNavPanelUpdate, and new resyncs are allowed again.
                        isPendingNavPanelUpdate = true;
                        isUpdateActive = false;
                    }
                } else {
                    ItvLog.d(TAG, "onResyncAccountReceived-navPanelConfig NOT mShowUpdateMessage");
                    isPendingNavPanelUpdate = false;
                    isUpdateActive = false;
                    // Silent path: the flags are cleared first, the UI refreshes without a toast,
                    // and config collection is turned back on.
                    updateNow(false);
                    ItvSession.getInstance().setEnableConfigCollection(true);
                }
            }

            @Override
            protected void onError(Exception e) {
                // On failure, config collection is re-enabled and all flags are reset through the
                // NONE trigger.
                ItvSession.getInstance().setEnableConfigCollection(true);
                setUiUpdateTrigger(UxByServiceTrigger.UX_BY_SERVICE_TRIGGER_NONE);
            }
        };

        navPanelConfig.subscribe(dataCallback);
    }

    /**
     * Attempts to execute 'getConfiguration' API
     * in order consume new Nav Panel assignment and handle UI update.
     */
    public void updateNow(boolean displayToast) {
        ResyncContext localContext = getContext();
        // Without a live context nothing happens, not even re-enabling config collection.
        if (localContext == null) return;

        ItvSession.getInstance().setEnableConfigCollection(true);
        // Replaces the shared promise and callback fields, so a later call overwrites those set by
        // an earlier one.
        navPanelConfig = ItvSession.getInstance().makePromise("promiseGetConfiguration", () -> {
            ItvSession.getInstance().getConfigurationsManager().initNavigation();
            return Promise.forValue(null);
        });

        dataCallback = new Promise.UICallback<Void>((Activity) localContext) {
            @Override
            protected void onArrival(Void response) {
                // The refresh happens only after navigation has been re-initialized.
                localContext.refreshUi(displayToast);
            }

            @Override
            protected void onError(Exception e) {
                // A failure resets all flags; the error toast appears only when this update was
                // meant to show one.
                setUiUpdateTrigger(UxByServiceTrigger.UX_BY_SERVICE_TRIGGER_NONE);
                if (displayToast) {
                    localContext.showToast(R.string.uiassignment_msg_er_failed, Toast.LENGTH_LONG);
                }
            }
        };
        navPanelConfig.subscribe(dataCallback);
    }
}
