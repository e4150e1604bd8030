package com.vallenex.android;

import com.vallenex.android.backoffice.session.DeviceFollowData;
import com.vallenex.android.backoffice.session.ServicePackage;
import com.vallenex.android.backoffice.tv.EpgDataManager;
import com.vallenex.android.itvfusion.devices.CasIdProvider;
import com.vallenex.itvfusion.tv.yourtv.AndroidTvSchedule;
import com.vallenex.itvfusion.tv.yourtv.BuildConfig;
import com.vallenex.itvfusion.tv.yourtv.R;

import java.util.Collection;
import java.util.HashSet;

/**
 * The Application of the core's job tests while AndroidTvApp is off the build: it builds the
 * session as AndroidTvApp.createSession does (not on Fire TV).
 */
public class CoreTestApp extends ItvFusionApp {
    @Override
    protected ItvSession createSession() {
        Collection<ServicePackage.Feature> features = new HashSet<>();
        features.add(ServicePackage.Feature.MXRECOMMENDATIONS);
        if (getResources().getBoolean(R.bool.enable_in_app_purchases)) {
            features.add(ServicePackage.Feature.PURCHASE_ALLOWED);
        }
        EpgDataManager.setDefaultScheduleBrowseClass(AndroidTvSchedule.class);
        return new ItvSession(this, DeviceFollowData.DeviceType.ANDROID_TV, features, BuildConfig.DEBUG, new CasIdProvider());
    }
}
