/*
 * Refreshes the launcher's Watch Next row from the user's continue-watching category. Once
 * started, it waits for the session's ManagerHolder and looks for the first continue-watching
 * subcategory among the recommendations. It then loads that subcategory's paging promise, wrapped
 * in a one-element list. A non-empty result is handed to RecommendationUpdater on the serial
 * pipeline; each path ends with stopSelf, and below Oreo the service stops at once.
 */
package com.vallenex.itvfusion.tv.yourtv.recommendation;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.ItvParentObject;
import com.vallenex.android.ItvSession;
import com.vallenex.android.ManagerHolder;
import com.vallenex.android.backoffice.vod.VodStorefrontManager;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.utils.Functions;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.async.Pipeline;
import com.vallenex.android.utils.async.Promise;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class UpdateWatchNextService extends Service {

    private static final String TAG = "UpdateWatchNextService";

    private RecommendationUpdater mRecommendationUpdater;

    public static void scheduleSyncingWatchNext(Context context) {
        Intent watchNextIntent = new Intent(context, UpdateWatchNextService.class);
        // On Oreo and above, startService throws IllegalStateException while the app is in the
        // background; the refresh is then skipped.
        try {
            context.startService(watchNextIntent);
        } catch (IllegalStateException e) {
            ItvLog.d(TAG, "Service can't be started from background");
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mRecommendationUpdater = new RecommendationUpdater(this);
        ItvFusionApp.getInstance().onClientCreated(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        ItvLog.d(TAG, "Starting service");
        if(!RecommendationUpdater.isOreoOrAbove()){
            stopSelf();
            return START_NOT_STICKY;
        }

        Promise<ManagerHolder> promise = ItvSession.getInstance().home();
        // The holder arrives in the first stage but is needed later inside the pipeline task, so
        // it is carried through this reference.
        AtomicReference<ManagerHolder> managerRef = new AtomicReference<>();
        promise
                .also((Functions.F1<Promise<List<List<CommonInfo>>>, ManagerHolder>) from -> {
                    managerRef.set(from);
                    if(from.recommendations != null){
                        List<ItvParentObject> allSubCategories = from.recommendations.getAllSubCategories();
                        for(ItvParentObject category : allSubCategories){
                            if(VodStorefrontManager.VodStorefrontParentCategory.isContinueWatching(category)){
                                // Only the first continue-watching subcategory is used; its page
                                // is wrapped so that every branch yields a List of lists.
                                return category.getPagingPromise().then(Collections::singletonList);
                            }
                        }
                        // Having no recommendations and having no continue-watching category both
                        // resolve to an empty list, which onArrival treats as nothing to show.
                        return Promise.forValue(Collections.emptyList());
                    } else {
                        return Promise.forValue(Collections.emptyList());
                    }
                })
                .subscribe(new Promise.UICallback<List<List<CommonInfo>>>(this) {
                     @Override
                     protected void onArrival(List<List<CommonInfo>> value) {
                         if(RecommendationUpdater.isEmpty(value)){
                             ItvLog.d(TAG, "Received empty continue watching value=" + value);
                             stopSelf();
                         } else {
                             // Watch Next is populated on the serial pipeline rather than the UI
                             // thread, and stopSelf follows even when population throws.
                             ItvSession.getInstance().getBus().serial.submit(new Pipeline.Task<>(() -> {
                                 try {
                                     ManagerHolder managerHolder = managerRef.get();
                                     if(managerHolder.recommendations != null) {
                                         // Only the first inner list, the continue-watching page,
                                         // is passed on.
                                         mRecommendationUpdater.populateWatchNextRecommendations(value.get(0), managerHolder);
                                     } else {
                                         ItvLog.d(TAG, "ManagerHolder.recommendations is null");
                                     }
                                 } catch (Exception e) {
                                     e.printStackTrace();
                                 }
                                 stopSelf();
                                 return null;
                             }, Pipeline.Priority.CRITICAL));
                         }
                     }

                     @Override
                     protected void onError(Exception e) {
                         ItvLog.d(TAG, "Can't show recommendations!", e);
                         stopSelf();
                     }
                });
        // Not sticky: if the process is killed the service is not restarted, and the next
        // scheduleSyncingWatchNext call starts it again.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        ItvLog.d(TAG, "Stopping service");
        super.onDestroy();
    }
}
