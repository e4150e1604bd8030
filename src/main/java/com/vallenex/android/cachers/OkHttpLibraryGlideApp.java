/*
 * Glide module that sends Glide's URL loads through one static OkHttpClient with a disk cache in
 * the app cache directory, and lets other code empty that cache. registerComponents assigns the
 * client when Glide runs it, so clearCache does nothing until then.
 */
package com.vallenex.android.cachers;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Registry;
import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.module.AppGlideModule;
import com.vallenex.android.utils.ItvLog;

import java.io.InputStream;

import okhttp3.Cache;
import okhttp3.OkHttpClient;

@GlideModule(glideName = "GlideApp")
public class OkHttpLibraryGlideApp extends AppGlideModule {

    public static final String TAG = OkHttpLibraryGlideApp.class.getSimpleName();
    private static OkHttpClient client;

    @Override
    public void registerComponents(@NonNull Context context, @NonNull Glide glide, @NonNull Registry registry) {
        // 250 * 1024 * 1024 = 262,144,000 bytes (250 MiB), which still fits in an int; each call
        // replaces the static client.
        client = new OkHttpClient.Builder()
                .cache(new Cache(context.getCacheDir(), 250 * 1024 *1024)) //Specify cache size based on your needs
                .build();
        // Replacing the GlideUrl-to-InputStream loader makes Glide fetch network images through
        // this client and its cache.
        registry.replace(GlideUrl.class, InputStream.class, new OkHttpUrlLoader.Factory(client));
    }

    public static void clearCache() {
        if (client == null) {
            return;
        }
        try {
            // evictAll can throw IOException; the catch only logs it, so clearCache never passes a
            // failure to its caller.
            client.cache().evictAll();
        } catch (Exception e) {
            ItvLog.d(TAG, "clearCache() failed: " + e.getMessage());
        }
    }
}
