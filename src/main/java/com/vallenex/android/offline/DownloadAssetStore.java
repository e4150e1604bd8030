/*
 * Persists offline VOD downloads as Gson JSON files under a root directory and reads them back. A
 * standalone asset is stored as vod_asset_<id>.json at the root, while an asset with a series goes
 * into a vod_series_<seriesId> subdirectory, with the series stored once as
 * vod_series_<seriesId>.json beside that directory. save writes the series file first, then the
 * asset, then queues thumbnail caching on the main thread. load reads root assets, then each
 * series file and the assets in its directory. The async variants run the same work as Pipeline
 * tasks, and all reads and writes use the one Gson built in the constructor.
 */
package com.vallenex.android.offline;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.stream.JsonReader;
import com.vallenex.android.ItvParentObject;
import com.vallenex.android.PRMManager;
import com.vallenex.android.backoffice.vod.ItvVodAssetObject;
import com.vallenex.android.backoffice.vod.ItvVodSeriesObject;
import com.vallenex.android.cachers.ImageCacher;
import com.vallenex.android.cachers.ImageRequest;
import com.vallenex.android.interfaces.CommonInfoUnit;
import com.vallenex.android.interfaces.EpisodicUnit;
import com.vallenex.android.interfaces.GenreUnit;
import com.vallenex.android.interfaces.ParentallyRestrictedUnit;
import com.vallenex.android.interfaces.PlayableResource;
import com.vallenex.android.interfaces.PlayableUnit;
import com.vallenex.android.interfaces.PurchasableUnit;
import com.vallenex.android.interfaces.VideoDetailsUnit;
import com.vallenex.android.interfaces.VodAssetUnit;
import com.vallenex.android.interfaces.impl.CommonInfoImpl;
import com.vallenex.android.interfaces.impl.EpisodicImpl;
import com.vallenex.android.interfaces.impl.GenreImpl;
import com.vallenex.android.interfaces.impl.ParentallyRestrictedImpl;
import com.vallenex.android.interfaces.impl.PlayableImpl;
import com.vallenex.android.interfaces.impl.PlayableResourceImpl;
import com.vallenex.android.interfaces.impl.PurchasableImpl;
import com.vallenex.android.interfaces.impl.VideoDetailsImpl;
import com.vallenex.android.interfaces.impl.VodAssetImpl;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.async.Pipeline;
import com.vallenex.android.utils.async.Promise;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

public class DownloadAssetStore {

    /**
     * Callback for deleteAsync; it receives the same object that was passed in, once the pipeline
     * task has finished.
     */
    public interface TaskDelegate {
        void onDeleteAsyncCompleted(OfflineAssetObject offlineAssetObject);
    }

    private static final String TAG = "DownloadAssetStore";

    private static final String VOD_ASSET_PREFIX = "vod_asset_";
    private static final String VOD_SERIES_PREFIX = "vod_series_";

    /**
     * Built once by initGson in the constructor and shared by every read and write, so the
     * exclusion rules and interface adapters apply to all stored files.
     */
    private Gson gson;
    private Context context;
    private File rootDir;
    private Pipeline pipeline;
    private ImageCacher imageCacher;
    /**
     * Bound to the main looper; save and saveSeries post thumbnail caching through it, so the
     * image work runs on the main thread after the JSON has been written.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    public DownloadAssetStore(Context context, File rootDir, Pipeline pipeline, ImageCacher imageCacher) {
        this.context = context;
        this.rootDir = rootDir;
        this.pipeline = pipeline;
        this.imageCacher = imageCacher;

        initGson();
    }

    private void initGson() {
        // Registered for serialization only, so the matched fields are just left out of the
        // written JSON: mSeason, mSeries, mSeasonsList, any lazyPagingPromise* field and every
        // PRMContentSource field. load restores mSeries from the series directory but none of the
        // others.
        ExclusionStrategy exclusionStrategy = new ExclusionStrategy() {
            @Override
            public boolean shouldSkipField(FieldAttributes f) {
                // these fields are not serialized
                if (f.getDeclaringClass() == ItvVodAssetObject.class && (f.getName().equals("mSeason") || f.getName().equals("mSeries"))) {
                    return true;
                } else if (f.getDeclaringClass() == ItvVodSeriesObject.class && f.getName().equals("mSeasonsList")) {
                    return true;
                } else if (f.getDeclaringClass() == ItvParentObject.class && f.getName().startsWith("lazyPagingPromise")) {
                    return true;
                } else if (f.getDeclaringClass() == PRMManager.PRMContentSource.class) {
                    return true;
                } else if (f.getDeclaringClass() == VodAssetImpl.class && f.getName().equals("mTrailer")) {
                    return true;
                }
                return false;
            }

            @Override
            public boolean shouldSkipClass(Class<?> clazz) {
                // No whole class is excluded; all filtering is done per field above.
                return false;
            }
        };

        // Each interface-typed field gets an adapter built from its matching Impl class, because
        // Gson cannot create an instance of an interface on its own when reading.
        gson = new GsonBuilder()
                .addSerializationExclusionStrategy(exclusionStrategy)
                .registerTypeAdapter(CommonInfoUnit.class, GsonInterfaceSerializer.interfaceSerializer(CommonInfoImpl.class))
                .registerTypeAdapter(EpisodicUnit.class, GsonInterfaceSerializer.interfaceSerializer(EpisodicImpl.class))
                .registerTypeAdapter(GenreUnit.class, GsonInterfaceSerializer.interfaceSerializer(GenreImpl.class))
                .registerTypeAdapter(VodAssetUnit.class, GsonInterfaceSerializer.interfaceSerializer(VodAssetImpl.class))
                .registerTypeAdapter(VideoDetailsUnit.class, GsonInterfaceSerializer.interfaceSerializer(VideoDetailsImpl.class))
                .registerTypeAdapter(ParentallyRestrictedUnit.class, GsonInterfaceSerializer.interfaceSerializer(ParentallyRestrictedImpl.class))
                .registerTypeAdapter(PlayableUnit.class, GsonInterfaceSerializer.interfaceSerializer(PlayableImpl.class))
                .registerTypeAdapter(PlayableResource.class, GsonInterfaceSerializer.interfaceSerializer(PlayableResourceImpl.class))
                .registerTypeAdapter(PurchasableUnit.class, GsonInterfaceSerializer.interfaceSerializer(PurchasableImpl.class))
                .create();
    }

    public Promise<List<OfflineAssetObject>> loadAsync() {
        // Hands load to the pipeline and wraps the finished list with Promise.forValue, so callers
        // receive the result as a Promise.
        return pipeline.makePromise(new Callable<Promise<List<OfflineAssetObject>>>() {
            @Override
            public Promise<List<OfflineAssetObject>> call() throws Exception {
                return Promise.forValue(load());
            }
        });
    }

    /**
     * Series are reattached by directory rather than read from the asset JSON, because mSeries is
     * never written. A root-level file matching vod_series_* that is not valid JSON is skipped.
     */
    private List<OfflineAssetObject> load() {
        // Standalone root assets come first in the result, followed by the assets of each series
        // in the order the series files are listed.
        List<OfflineAssetObject> assetList = new ArrayList<>();

        // read all vod assets under root
        assetList.addAll(readVodAssets(rootDir));

        // read all vod series under root
        File[] seriesFiles = rootDir.listFiles((dir, name) -> {
            return name.startsWith(VOD_SERIES_PREFIX);
        });

        if (seriesFiles != null) {
            for (File seriesFile : seriesFiles) {
                if (seriesFile.isDirectory()) {
                    continue;
                }

                try {
                    JsonReader reader = new JsonReader(new FileReader(seriesFile));
                    ItvVodSeriesObject series = gson.fromJson(reader, ItvVodSeriesObject.class);

                    if (series != null) {
                        // The directory is rebuilt from the parsed content id, not from the file
                        // name, so a series whose id disagrees with its file name finds no
                        // directory and its assets are not loaded.
                        File seriesDir = new File(seriesFile.getParentFile(), VOD_SERIES_PREFIX + series.getContentId());

                        if (seriesDir.exists()) {
                            List<OfflineAssetObject> seriesAssetList = readVodAssets(seriesDir);

                            // Example: after the last episode of series 7 is deleted, vod_series_7
                            // holds no readable asset files, so this load removes the directory
                            // and vod_series_7.json and the series drops out of the result.
                            if (seriesAssetList.isEmpty()) {
                                // delete empty series
                                seriesDir.delete();
                                seriesFile.delete();

                                deleteImageFile(DownloadManager.getImageRequestNoCallback(context, series));
                            } else {
                                // fill series to every asset
                                for (OfflineAssetObject asset : seriesAssetList) {
                                    // Setting the series also makes getVodAssetFilename resolve
                                    // back into this directory, so a later save or delete of these
                                    // assets targets the same file.
                                    asset.setSeries(series);
                                }

                                assetList.addAll(seriesAssetList);
                            }
                        }
                    }

                    reader.close();
                } catch (FileNotFoundException fnfe) {
                    // A failing series file is logged and skipped, so one unreadable file does not
                    // stop the remaining series from loading.
                    fnfe.printStackTrace();
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                } catch (JsonParseException jpe) {
                    jpe.printStackTrace();
                }
            }
        }

        return assetList;
    }

    /**
     * Reads only direct children named vod_asset_* and does not descend, so called on rootDir it
     * returns just the standalone assets.
     */
    private List<OfflineAssetObject> readVodAssets(File dir) {
        List<OfflineAssetObject> assetList = new ArrayList<>();

        File[] files = dir.listFiles((d, name) -> {
            return name.startsWith(VOD_ASSET_PREFIX);
        });

        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    continue;
                }

                try {
                    JsonReader reader = new JsonReader(new FileReader(file));
                    OfflineAssetObject assetObject = gson.fromJson(reader, OfflineAssetObject.class);

                    // A file that Gson parses to null adds nothing; read and parse errors below
                    // drop only that one file.
                    if (assetObject != null) {
                        assetList.add(assetObject);
                    }

                    reader.close();
                } catch (FileNotFoundException fnfe) {
                    fnfe.printStackTrace();
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                } catch (JsonParseException jpe) {
                    jpe.printStackTrace();
                }
            }
        }

        return assetList;
    }

    /**
     * The series is written before the asset because load only finds series assets through the
     * series file. An IOException from either write propagates, and then no thumbnail caching is
     * queued.
     */
    public void save(OfflineAssetObject offlineAssetObject) throws IOException {
        ItvLog.d(TAG, "save offlineAssetObject="+offlineAssetObject);

        ItvVodSeriesObject series = offlineAssetObject.getSeries();
        if (series != null) {
            saveSeries(series);
        }

        File assetFile = new File(rootDir, getVodAssetFilename(offlineAssetObject));
        // Creates the vod_series_<id> subdirectory the first time an episode of that series is
        // saved.
        assetFile.getParentFile().mkdirs();
        FileWriter writer = new FileWriter(assetFile);
        gson.toJson(offlineAssetObject, writer);
        writer.flush();
        writer.close();

        handler.post(() -> {
            // cache thumbnail on main thread
            ImageRequest ir = DownloadManager.getImageRequestNoCallback(context, offlineAssetObject);
            imageCacher.saveImage(ir);
        });
    }

    private void saveSeries(ItvVodSeriesObject series) throws IOException {
        File seriesFile = new File(rootDir, getVodSeriesFilename(series));

        // An existing series file is never rewritten, so the first saved copy of the series
        // metadata is what load attaches to all of its episodes.
        if (!seriesFile.exists()) {
            seriesFile.getParentFile().mkdirs();
            FileWriter writer = new FileWriter(seriesFile);
            gson.toJson(series, writer);
            writer.flush();
            writer.close();

            handler.post(() -> {
                // cache thumbnail on main thread
                ImageRequest ir = DownloadManager.getImageRequestNoCallback(context, series);
                imageCacher.saveImage(ir);
            });
        }
    }

    public void saveAsync(OfflineAssetObject offlineAssetObject) {
        // we create a copy here to use in the pipeline so object changes don't affect any pending ops
        offlineAssetObject = new OfflineAssetObject(offlineAssetObject);
        ItvLog.d(TAG, "saveAsync offlineAssetObject="+offlineAssetObject);

        OfflineAssetObject finalOfflineAssetObject = offlineAssetObject;
        // Queued at MEDIUM priority; saveAsync returns without waiting, so an IOException from
        // save does not reach its caller.
        pipeline.submit(new Pipeline.Task<>(() -> {
            save(finalOfflineAssetObject);
            return null;
        }, Pipeline.Priority.MEDIUM));
    }

    /**
     * Removes only the asset file, located through the object's current series; the series file
     * and directory stay until a later load finds the directory empty. Returns File.delete's
     * result, false when nothing was removed.
     */
    public boolean delete(OfflineAssetObject offlineAssetObject) {
        File file = new File(rootDir, getVodAssetFilename(offlineAssetObject));
        boolean deleted = file.delete();
        deleteImageFile(DownloadManager.getImageRequestNoCallback(context, offlineAssetObject));
        return deleted;
    }

    public void deleteAsync(OfflineAssetObject offlineAssetObject, TaskDelegate listener) {
        // The boolean from delete is discarded; the listener, which must be non-null, is called
        // from onFinish with the original object.
        pipeline.submit(new Pipeline.Task<>(() -> {
            delete(offlineAssetObject);
            return null;
        }, new Promise.Callback<Object>() {
            @Override
            public void onFinish(Future<Object> future) {
                listener.onDeleteAsyncCompleted(offlineAssetObject);
            }
        }, Pipeline.Priority.MEDIUM));
    }

    /**
     * Example: asset 42 in series 7 maps to vod_series_7/vod_asset_42.json, and the same asset
     * without a series maps to vod_asset_42.json, both relative to rootDir.
     */
    private String getVodAssetFilename(OfflineAssetObject offlineAssetObject) {
        ItvVodSeriesObject series = offlineAssetObject.getSeries();

        if (series != null) {
            return VOD_SERIES_PREFIX + series.getContentId() + "/" + VOD_ASSET_PREFIX + offlineAssetObject.getContentId() + ".json";
        } else {
            return VOD_ASSET_PREFIX + offlineAssetObject.getContentId() + ".json";
        }
    }

    private String getVodSeriesFilename(ItvVodSeriesObject series) {
        return VOD_SERIES_PREFIX + series.getContentId() + ".json";
    }

    private void deleteImageFile(ImageRequest ir) {
        // image files are intentionally not deleted
    }
}
