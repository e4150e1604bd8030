/*
 * Assembles the about page data as three categories, application, device and network, in that
 * fixed order. Each category is an AboutPageCategoryItem that maps label text to a value. All
 * three are built once in the constructor from the Context, the session data held by
 * ManagerHolder, and AboutPageHelper's getters. The item builder drops null or empty values, so a
 * category shows only the fields that have data.
 */
package com.vallenex.itvfusion.tv.yourtv.settings.about;

import android.content.Context;

import com.vallenex.android.ManagerHolder;
import com.vallenex.itvfusion.tv.yourtv.R;

import java.util.ArrayList;
import java.util.List;

public class AboutPageCategoryBuilder {
    private ManagerHolder managers;
    private Context context;
    /**
     * Filled once by the constructor; getCategories hands out this same list, not a copy.
     */
    private List<AboutPageCategoryItem> categories = new ArrayList<>();


    public AboutPageCategoryBuilder(Context context, ManagerHolder managers) {
        this.context = context;
        this.managers = managers;
        // Built eagerly, so every value is a snapshot taken when this builder is constructed.
        initCategories();
    }

    public List<AboutPageCategoryItem> getCategories() {
        return categories;
    }

    /**
     * creates all the possible categories
     */
    private void initCategories() {
        categories.add(getApplicationAboutCategory());
        categories.add(getDeviceAboutCategory());
        categories.add(getNetworkAboutCategory());
    }

    private AboutPageCategoryItem getApplicationAboutCategory() {
        // defines the category name
        String categoryName = context.getResources().getString(R.string.about_page_application);

        // defines all the fields that should be showed to the user incase they are not empty
        AboutPageCategoryItem.Builder builder=new AboutPageCategoryItem.Builder();
        // setContext comes before any addItem that takes a resource id, because that overload
        // resolves the label text through the builder's context.
        builder.setCategoryName(categoryName)
                .setContext(context)
                .addItem(context.getResources().getString(R.string.app_name)+" "+context.getResources().getString(R.string.build),AboutPageHelper.getAppBuild())
                .addItem(R.string.player_version, AboutPageHelper.getAppPlayerVersion(context))
                .addItem(R.string.set_lbl_mm_version, AboutPageHelper.getAltaVexVersion(context))
                .addItem(R.string.customer_id,managers.sessionData.getCustomerId())
                .addItem(R.string.account_id, managers.sessionData.getAccountId())
                .addItem(R.string.generic_lbl_device_id, managers.sessionData.getDeviceId());

        return builder.build();
    }

    private AboutPageCategoryItem getDeviceAboutCategory() {
        String categoryName = context.getResources().getString(R.string.about_page_device);

        AboutPageCategoryItem.Builder builder = new AboutPageCategoryItem.Builder()
                .setCategoryName(categoryName)
                .setContext(context)
                .addItem(R.string.platform_version, AboutPageHelper.getDevicePlatform(context))
                .addItem(R.string.device_model, AboutPageHelper.getDeviceModel())
                .addItem(R.string.set_lbl_display_resolution, AboutPageHelper.getDisplayResoution(context))
                .addItem(R.string.device_manufacturer,AboutPageHelper.getManufacturer())
                .addItem(R.string.brand,AboutPageHelper.getBrand())
                .addItem(R.string.fingerprint, AboutPageHelper.getFingerprint())
                ;

        // The MAC address row is added only for a managed device or when
        // loginData.isLoginWithMacForOtt is set.
        if( managers.itvSession.isMangedDevice() || managers.loginData.isLoginWithMacForOtt){
            builder.addItem(R.string.mac_address, managers.sessionData.getMacAddress());
        }

        return builder.build();
    }

    private AboutPageCategoryItem getNetworkAboutCategory() {
        String categoryName = context.getResources().getString(R.string.about_page_network);

        // for network name it may show unknown ssid... we need to remove that field if that happens
        AboutPageHelper aboutPageHelper=new AboutPageHelper(context);
        String ssid=aboutPageHelper.getNetworkName(context);
        // A name containing "unknown ssid" is set to null so the item builder skips the row rather
        // than showing a placeholder.
        if ((ssid != null && ssid.indexOf("unknown ssid") >= 0)) {
            ssid = null;
        }

        AboutPageCategoryItem.Builder builder = new AboutPageCategoryItem.Builder()
                .setCategoryName(categoryName)
                .setContext(context)
                .addItem(R.string.network_type, AboutPageHelper.getNetworkType())
                .addItem(R.string.network_name,ssid)
                .addItem(R.string.ip_address, AboutPageHelper.getIPAddress())
                .addItem(R.string.dns_server,AboutPageHelper.getDNSServer())
                ;
        return builder.build();
    }
}
