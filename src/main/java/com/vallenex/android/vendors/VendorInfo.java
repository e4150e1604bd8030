/*
 * Static facade that forwards to one shared VendorInfo instance, made lazily on first call or
 * injected with setImpl. If the named class is not present, a plain VendorInfo is used, returning
 * empty MAC and CAS id and ignoring key handlers. Subclasses override the protected methods and
 * can read mContext, which init sets.
 */
package com.vallenex.android.vendors;

import android.content.Context;
import android.net.Uri;

public class VendorInfo {
    private static final String HW_INFO_PROVIDER_IMPL = "com.vallenex.android.vendors.VendorInfoImpl";
    private static VendorInfo impl;

    protected Context mContext;

    public interface KeyRegistry {
        void connect(int keyCode, Uri intent);
    }

    private static void initProvider(Context context) {
        if (impl == null) {
            try {
                // Class.forName loads and initializes the class; impl is then used as it stands,
                // so it must be set by that point because init is called on it next.
                Class.forName(HW_INFO_PROVIDER_IMPL);
            } catch (ClassNotFoundException e) {
                impl = new VendorInfo();
            }
            impl.init(context);
        }
    }

    protected void init(Context context) {
        mContext = context;
    }

    public static String getMac(Context context) {
        if (impl == null) {
            initProvider(context);
        }
        return impl.getMac();
    }

    public static String getCasId(Context context) {
        if (impl == null) {
            initProvider(context);
        }
        return impl.getCasId();
    }

    /**
     * Inject a different implementation of VendorInfo
     * @param vendorInfo implementation to use
     */
    public static void setImpl(VendorInfo vendorInfo) {
        // An injected instance is not passed to init, so its mContext stays as the caller left it.
        impl = vendorInfo;
    }

    public static void registerKeyHandler(Context context,final int keyCode, final String name, final KeyRegistry registry) {
        if (impl == null) {
            initProvider(context);
        }
        impl.registerKeyHandler(keyCode, name, registry);
    }

    protected String getCasId() {
        return "";
    }

    protected String getMac() {
        return "";
    }

    protected void registerKeyHandler(int keyCode, String name, KeyRegistry registry) {
    }
}
