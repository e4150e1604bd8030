/*
 * Loads content objects from the edge manager, turns their JSON into typed CommonInfo instances,
 * and hands thumbnail requests to the session's image manager. The instance get either returns an
 * item unchanged when it has no URI, or fetches its details and passes them to parse, which picks
 * the target class from the JSON "contentType" field. The static get resolves a URI string and
 * delegates parsing to the default data manager for that content type. Subclasses report changes
 * through notifyForUpdate, which runs on the UI thread and reaches one weakly held listener shared
 * by all instances.
 */
package com.vallenex.android;

import android.text.TextUtils;
import android.widget.ImageView;

import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.cachers.ImageRequest;
import com.vallenex.android.constants.ImageUsage;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.throwables.EdgeCommException;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("UnusedDeclaration")
public class AbsDataManager extends MultithreadedExecutor {
    /**
     * Shared by every instance and held weakly, so this class does not keep the listener alive; it
     * starts empty, so notifications are dropped until a listener is set.
     */
    private static WeakReference<DataUpdateListener> dataUpdater = new WeakReference<>(null);

    protected final ItvEdgeManager edgeManager;  //!< The ItvEdgeManager used by this class

    /**
     * Null input gives null, and an item with an empty or null URI is returned as is without a
     * network call; otherwise its details are fetched and parsed. A mismatched T only fails as a
     * ClassCastException at the caller.
     */
    public <T extends CommonInfo> T get(final CommonInfo info) throws EdgeCommException, IOException, InstantiationException {
        T data;
        if (info == null){
            data = null;
        }else if (TextUtils.isEmpty(info.getUri())){
            data = (T) info;
        } else {
            final JSONObject json = edgeManager.getDetails(info);
            data = parse(json);
        }
        return data;
    }

    @SuppressWarnings("unchecked")
    protected  <T extends CommonInfo> T parse(JSONObject json) throws EdgeCommException, InstantiationException {
        T data;
        try {
            // An unknown contentType makes valueOf throw IllegalArgumentException, which is
            // wrapped into EdgeCommException just like JSON and reflection failures.
            data = (T) ItvJSONParser.parse(ItvObjectType.valueOf(json.getString("contentType")).getDefaultClass(), json);
        } catch (JSONException e) {
            throw new EdgeCommException(e);
        } catch (NoSuchMethodException e) {
            throw new EdgeCommException(e);
        } catch (IllegalArgumentException e) {
            throw new EdgeCommException(e);
        } catch (InvocationTargetException e) {
            throw new EdgeCommException(e);
        } catch (IllegalAccessException e) {
            throw new EdgeCommException(e);
        }
        return data;
    }

    protected final ItvSession mSession;

    /**
     * Constructor
     *
     * @param session       The ItvSession
     * @param edgeManager   The ItvEdgeManager
     */
    protected AbsDataManager(final ItvSession session, final ItvEdgeManager edgeManager) {
        this.mSession = session;
        this.edgeManager = edgeManager;
    }


    /**
     * Put thumbnail to ImageView, using default image usage
     */
    public final void putThumbnail(final CommonInfo item, final int requestedWidth, final int requestedHeight, final ImageView v) {
        // Uses the item's own default image usage, so item must not be null.
        putThumbnail(item, item.getDefaultImageUsage(), requestedWidth, requestedHeight, v);
    }

    /**
     * Put thumbnail to ImageView.
     * @param item          Item with thumbnail
     */
    public final void putThumbnail(final CommonInfo item, final ImageUsage usage, final int requestedWidth, final int requestedHeight, final ImageView v) {
        final ImageRequest request = new ImageRequest.Builder(edgeManager, requestedWidth, requestedHeight).setCommonInfo(item).setImageUsage(usage).setImageView(v).build();
        mSession.getImageManager().displayImage(request);
    }
    /**
     * Put thumbnail to ImageView, optionally as a stacked image.
     */
    public void putThumbnail(final CommonInfo item, final ImageUsage usage, final int requestedWidth, final int requestedHeight,
                             final boolean createStack, final ImageView v){
        // Unlike the overload above, this builder takes the session's edge manager instead of the
        // edgeManager field.
        final ImageRequest request = new ImageRequest.Builder(mSession.getEdgeManager(), requestedWidth, requestedHeight)
                .setCommonInfo(item).setImageUsage(usage).createStack(createStack).setImageView(v).build();
        mSession.getImageManager().displayImage(request);
    }

    @Override
    public void cleanup() {
    }

    public void invalidateCache(){
    }

    /**
     * Returns null when the JSON has no contentType; a null edge manager is reported as
     * InstantiationException before any lookup.
     */
    public static <T extends CommonInfo> T get(final String uriStr, final ItvEdgeManager edgeManager) throws EdgeCommException, IOException, InstantiationException {
        T content = null;

        if (edgeManager == null) {
            throw new InstantiationException("ItvEdgeManager is missing");
        }

        final JSONObject json = edgeManager.parseUri(uriStr);

        final String type = json.optString("contentType", null);

        if (type != null) {
            // Parsing goes through the type's default data manager, so any parse override in that
            // manager's class applies.
            content = (T) ItvObjectType.valueOf(type).getDefaultDataManager().parse(json);
        }

        return content;
    }

    /**
     * Passing null clears the current reference instead of replacing it, which stops further
     * notifications.
     */
    public static void setDataUpdateListener(final DataUpdateListener da) {
        if (da != null) {
            dataUpdater = new WeakReference<>(da);
        } else {
            dataUpdater.clear();
        }
    }

    protected void notifyForUpdate(final CommonInfo source, final Exception exception) {
        // The listener is looked up when the runnable runs, not when it is posted, so a listener
        // collected in between is skipped because the IllegalStateException is swallowed.
        mSession.postOnUIThread(new Runnable() {
            @Override
            public void run() {
                try {
                    getDataUpdateListener().onDataManagerUpdate(AbsDataManager.this, source, exception);
                }catch(IllegalStateException e){
                }
            }
        });
    }

    /**
     * Throws IllegalStateException when no listener was set or it has been garbage collected.
     */
    private  DataUpdateListener getDataUpdateListener() throws IllegalStateException {
        DataUpdateListener listener = dataUpdater.get();
        if (listener == null){
            throw  new IllegalStateException("No activity set");
        }
        return listener;
    }

    public ItvSession getSession() {
        return mSession;
    }



    /**
     * Get the ItvEdgeManager used by this class
     *
     * @return  The ItvEdgeManager used by this class
     */
    public ItvEdgeManager getEdgeManager() {
        return edgeManager;
    }
}
