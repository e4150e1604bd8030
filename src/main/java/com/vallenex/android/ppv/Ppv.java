package com.vallenex.android.ppv;

import com.vallenex.android.ItvSession;
import com.vallenex.android.PurchasePageItem;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.backoffice.tv.EpgDataManager;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.EpgProgram;
import com.vallenex.android.interfaces.Purchasable;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.TvChannelUnit;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.UIUtils;
import com.vallenex.android.utils.async.Promise;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Main Ppv module that provides PPV features
 */
public class Ppv {

    private static final String TAG = "Ppv";

    /*
     * Various return values of PPV purchase transactions
    */
    public enum PpvPurchaseTxnStatus {
        PPV_PURCHASE_TXN_UNKNOWN_ERROR,         // unknown error
        PPV_PURCHASE_TXN_SUCCESS,               // PPV purchase successful
        PPV_PURCHASE_TXN_ERROR_LIMIT_EXCEEDED,  // PPV limit exceeded
        PPV_CANCEL_PURCHASE_TXN_SUCCESS,        // Cancel PPV purchase successful
        PPV_CANCEL_PURCHASE_TXN_ERROR           // Cancel error during txn with server
    };

    /*
     *  Purchase State of PPV event
     */
    public enum PpvItemStatus {
        PPV_ITEM_NOT_A_PPV_ITEM,                // Item is not a PPV item for current user. E.g.
                                                //  - item is not an EPG program
                                                //  - item is not on a PPV channel
                                                //  - PPV is not enabled
        PPV_ITEM_NEED_PURCHASE,                 // Consumer should purchase this item
        PPV_ITEM_PURCHASED,                     // This item has been purchased by consumer
        PPV_ITEM_NO_PURCHASE_ALLOWED,           // No purchase allowed anymore (e.g. it ended)
        PPV_ITEM_FREE_TO_WATCH,                 // item price is 0 or negative
        PPV_ITEM_IN_FREE_PREVIEW,               // item price is > 0 and currently in free preview mode
        PPV_ITEM_OUT_OF_PURCHASE_WINDOW         // item price > 0 and impulse purchase window has passed
    };

    public enum PpvFreePreviewMode {
        PPV_FREE_PREVIEW_MODE_NONE,
        PPV_FREE_PREVIEW_MODE_FIXED,
        PPV_FREE_PREVIEW_MODE_RELATIVE
    };

    PpvData mPpvData;                           // actual ppv data wrapper
    boolean is_ppv_enabled;                     // Is PPV feature enabled on consumer level
    private final SessionDataManager mSessionData;

    /**
     * PPV constructor
     * @param sessionDataManager
     */
    public Ppv(SessionDataManager sessionDataManager) {
        ItvLog.d(TAG, "Invoking PPV module constructor\n");
        is_ppv_enabled = false;
        mPpvData = new PpvData();
        mSessionData = sessionDataManager;

        ItvLog.d(TAG, "New Login follow arrived\n");
        // A null session manager leaves PPV disabled and the PpvData uninitialised. All status
        // queries then report NOT_A_PPV_ITEM, except programs that have already ended.
        if (mSessionData != null && mSessionData.isPpvEnabled()) {
            mPpvData.initializePpvData();

            is_ppv_enabled = true;
        }
        ItvLog.d(TAG, "onLoginFollow: PPV Enabled Status :" + is_ppv_enabled);
   }

   /*
    * Add necessary ppv configuration data to the live tv entry of the JSONArray
    */
    public static JSONArray addPpvConfig(SessionDataManager sessionDataManager, JSONArray jsonArray) {

        // sessionDataManager must not be null here; there is no null guard on it, unlike
        // addMoviePpvUrl.
        if (sessionDataManager.isPpvEnabled()) {
            // add ppv configuration only if the consumer is ppv enabled
            int i=0;
            int len= jsonArray.length();

            for (i = 0; i < len; i++) {
                try {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);

                    // Only the first LIVE_TV entry is changed. The loop breaks after it. An entry
                    // without a "contentType" key throws, is logged, and is skipped, while the
                    // loop goes on.
                    if (jsonObject.getString("contentType").compareToIgnoreCase("LIVE_TV") == 0) {
                        jsonObject.put("children", "/api/content/list/live_ppv/2");
                        jsonObject.put("search", "/api/content/searchPPV/tv_schedule");
                        // this a live tv config. Add necessary URL for PPV
                        jsonArray.put(i, jsonObject);
                        break;
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }

        }

        return jsonArray;
    } // end of addPpvConfig

    /**
     * Add ppv channels based on the PPV data client has.
     * @param sessionDataManager
     * @param jsonArray
     * @return
     */
    public static JSONArray addPpvChannels(SessionDataManager sessionDataManager, JSONArray jsonArray) {

        // sessionDataManager must not be null whenever jsonArray is non-null.
        if (jsonArray != null && sessionDataManager.isPpvEnabled())
        {
            // A single try wraps the whole loop, so one entry without "channelType" or "contentId"
            // stops the processing of every later entry. Entries already changed keep their new
            // children URL.
            try
            {
                int len = jsonArray.length();
                for (int i = 0; i < len; i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);

                    if (jsonObject.getString("channelType").compareToIgnoreCase("PPV") == 0) {
                        String contentId = jsonObject.getString("contentId");
                        jsonArray.getJSONObject(i).put("children", "/api/content/list/tv_channel_ppv/" + contentId);
                    }
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
        return jsonArray;
    } // end of addPpvChannels

    /*
     * Point movie item URIs to their ppv variant
     */
    public JSONArray addMoviePpvUrl(SessionDataManager sessionDataManager, JSONArray jsonArray) {

        if (jsonArray != null && sessionDataManager != null && sessionDataManager.isPpvEnabled() ) {
            int i=0;
            int len= jsonArray.length();

            for (i = 0; i < len; i++) {
                try {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);

                    // An entry without a "uri" key throws, is logged, and is skipped. The
                    // remaining entries are still processed.
                    if (jsonObject.getString("uri").contains("/api/content/item/movie/")) {
                        // replace() changes every "movie" substring in the URI, not only the path
                        // segment. The URI must not contain "movie" anywhere else, or it is
                        // rewritten there too.
                        jsonObject.put("uri", jsonObject.getString("uri").replace("movie", "movie_ppv"));
                        jsonArray.put(i, jsonObject);
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }

        }

        return jsonArray;
    }
    /**
     * Buy single PPV event
     * @param mediaItem
     * @return
     */
    public Promise<PpvPurchaseTxnStatus>  purchaseSinglePpv(CommonInfo mediaItem) {
        return mPpvData.purchasePpvSingleEvent(mediaItem);
    } // end of purchaseSinglePpv method

    /**
     * Cancel single PPV event purchase
     * @param mediaItem
     * @return
     */
    public Promise<Boolean> cancelSinglePpvPurchase(CommonInfo mediaItem) {
        return mPpvData.cancelPpvSingleEvent(mediaItem);
    } //end of cancelSinglePpvPurchase method

    /**
     *  Check whether the ppv item the user is trying to view is out of impulse purchase window or not
     * @param mediaItem:
     * @return: 1. false : impulse purchase window is valid. So, user can purchase it, if the item is not purchased
     *          2. true : impulse purchase window has expired. So, user cannot purchase anymore. So, just play the event
     */
    public boolean isPpvItemOutOfPurchaseWindow(CommonInfo mediaItem) {
        PpvItemStatus status = Ppv.PpvItemStatus.PPV_ITEM_NOT_A_PPV_ITEM;
        int channelId;
        long eventStartTime, eventCurTime;
        int impulseDuration;

        CommonInfo ppvItem = getPpvItem(mediaItem);

        if (ppvItem instanceof EpgProgram) {
            EpgProgram prog = ((EpgProgram) ppvItem);
            if (prog.isCurrentlyRunning() &&
                    prog.getChannelType() == TvChannelUnit.ChannelType.PPV &&
                    is_ppv_enabled &&
                    prog.getPrice() > 0) {
                // event is currently running and
                // it is a valid PPV event and operator has enabled PPV and it has price greater than 0
                // compute whether it is within impulse purchase window
                eventCurTime = System.currentTimeMillis();
                channelId = prog.getChannelId();

                impulseDuration = getImpulseDuration(channelId);
                // compute the impulse expiry time
                eventStartTime = prog.getStartDateTime() + (impulseDuration * 1000);

                // the impulse window check can be bypassed by the session
                if(ItvSession.getInstance().isIgnorePPVImpulse())
                    return false;
                
                // A zero impulse duration counts as out of window at once. A channel with no ASQ
                // info gets 0 from getImpulseDuration, so purchase is never allowed there once the
                // program runs.
                if(eventCurTime >= eventStartTime || impulseDuration==0) {
                    status = Ppv.PpvItemStatus.PPV_ITEM_OUT_OF_PURCHASE_WINDOW;
                }
            }
        }
        return status == Ppv.PpvItemStatus.PPV_ITEM_OUT_OF_PURCHASE_WINDOW;
    } // end of isPpvItemOutOfPurchaseWindow method


    /**
     * Return CommonInfo item status for ppv program.
     * @param mediaItem
     * @return
     */
    public PpvItemStatus getPpvItemStatus(CommonInfo mediaItem) {
        PpvItemStatus status = PpvItemStatus.PPV_ITEM_NOT_A_PPV_ITEM;
        CommonInfo purchasedItem;
        int channelId;
        long eventStartTime, eventCurTime, freePreviewExpiryTime;
        int previewDuration;

        CommonInfo ppvItem = getPpvItem(mediaItem);

        if (ppvItem instanceof EpgProgram) {
            EpgProgram prog = ((EpgProgram) ppvItem);

            // not all EpgProgram's are actually PPV programs, so check the channel type
            if (prog.getChannelType() != TvChannelUnit.ChannelType.PPV) {
                // program type is not PPV. Not a PPV item
            } else {
                // Check if we have already reached the stopTime for this program. If so,
                // the purchase options should no longer be displayed
                long endTime = prog.getEndDateTime();
                long curTime = System.currentTimeMillis();

                // The end-time check comes before the enabled and price checks. A finished PPV
                // program reports NO_PURCHASE_ALLOWED even when PPV is disabled or the program is
                // free.
                if (curTime > endTime) {
                    status = PpvItemStatus.PPV_ITEM_NO_PURCHASE_ALLOWED;
                }
                else if (is_ppv_enabled) {
                    if (prog.getPrice() > 0) {
                        // item is paid PPV event
                        // check whether this item is in purchase list. If it is, show it as purchased
                        purchasedItem = mPpvData.getPurchasedPpvItem(ppvItem);

                        // Purchased takes priority over free preview. A bought item is never
                        // reported as IN_FREE_PREVIEW.
                        if (purchasedItem != null) {
                            // consumer has already purchased the item
                            status = PpvItemStatus.PPV_ITEM_PURCHASED;
                        } else {
                            // item not purchased. Check if it is in free preview mode
                            status = PpvItemStatus.PPV_ITEM_NEED_PURCHASE;

                            // if the program is currently running, then check
                            // if event is in free preview mode
                            if (prog.isCurrentlyRunning()) {
                                channelId = prog.getChannelId();

                                previewDuration = getFreePreviewDuration(channelId);

                                eventStartTime = prog.getStartDateTime();
                                eventCurTime = System.currentTimeMillis();
                                // Preview duration is in seconds, scaled to milliseconds. For
                                // example, a 300 s preview on a program that started at T stays in
                                // preview until T + 300000 ms, as long as the current time is
                                // before that.
                                freePreviewExpiryTime = eventStartTime + (previewDuration*1000);

                                // A zero preview duration, including a channel with no ASQ info,
                                // makes the expiry equal the start time. A running program then
                                // always stays at NEED_PURCHASE.
                                if (freePreviewExpiryTime - eventCurTime > 0) {
                                    status = PpvItemStatus.PPV_ITEM_IN_FREE_PREVIEW;
                                }
                            }

                        }
                    } else {
                        // price of the item is 0 or negative. So, it's free to watch
                        status = PpvItemStatus.PPV_ITEM_FREE_TO_WATCH;
                    }
                }
            }
        }

        return status;
    } // end of getPpvItemStatus method

    /**
     * Get the PPV item's price in a pre-formatted string
     * @param mediaItem
     * @return
     */
    public String getPpvItemPrice(CommonInfo mediaItem) {
        String price="";

        CommonInfo ppvItem = getPpvItem(mediaItem);


        // EpgProgram is cast to Purchasable here, so every EpgProgram reaching this branch must
        // implement it. Other item types give an empty string.
        if (ppvItem instanceof EpgProgram) {
            price = UIUtils.formatRentPriceDuration((Purchasable) ppvItem, false, ItvSession.getInstance().getContext(), mSessionData);
        } else if(ppvItem instanceof PurchasePageItem){
            PurchasePageItem ppPurchItem = (PurchasePageItem)ppvItem;
            price = UIUtils.formatPrice(ItvSession.getInstance().getSessionData(), ppPurchItem.getPrice());
        }

        return price;
    }

    /**
     * Get duration of free preview for the event
     * @param channelId
     * @return
     */
    public int getFreePreviewDuration(int channelId) {
        // ChannelInfo durations are in seconds; callers multiply them by 1000. Channels without
        // ASQ info give 0.
        PpvData.ChannelInfo chInfo;
        int duration = 0;

        chInfo = mPpvData.getPpvAsqChannelInfo(channelId);

        if ( chInfo != null) {
            duration = chInfo.previewDuration;
        }

        return duration;
    } // end of getFreePreviewDuration

    /**
     * Get duration of impulse window for PPV event
     * @param channelId
     * @return
     */
    public int getImpulseDuration(int channelId) {
        PpvData.ChannelInfo chInfo;
        int duration = 0;

        chInfo = mPpvData.getPpvAsqChannelInfo(channelId);

        if ( chInfo != null) {
            duration = chInfo.impBuyDuration;
        }

        return duration;
    } // end of getImpulseDuration method

    /**
     * Check whether the program is restricted or not
     * @param mediaItem
     * @return
     */
    public boolean checkPpvProgramRestricted(CommonInfo mediaItem) {

        // This throws a NullPointerException when mediaItem is null, because getPpvItem then
        // returns null.
        return getPpvItem(mediaItem).isRestricted();

    } // end of checkPpvProgramRestricted method

    /**
     * Return whether ppv module is enabled or not
     * @return true : ppv enabled, false : otherwise
     */
    public boolean isPpvEnabled() {
        return is_ppv_enabled;
    } // end of isPpvEnabled method

    /**
     * Function to handle a PPV resync command.
     * The command is a JSON object holding a "resyncData" object with "progType" and "action".
     */
    public Promise<Boolean> processPpvResyncCommand(final String resyncData)
    {
        return ItvSession.getInstance().makePromise(
                "processPpvResyncCommandPpv",
                () -> {
                    boolean status = false;

                    // resyncData must be non-null. A null value throws inside the promise body
                    // instead of returning false.
                    if (resyncData.isEmpty()) {
                        // data is empty. Return false
                        ItvLog.d(TAG, "PPV Live: MSCS PPV resync data is empty. No fetching ASQ:BoughList");
                    } else {
                            try {
                                JSONObject tmpJsonObj = new JSONObject(resyncData);
                                tmpJsonObj = tmpJsonObj.getJSONObject("resyncData");

                                String progType = tmpJsonObj.getString("progType");
                                if (progType.compareToIgnoreCase("PPV") == 0) {
                                    // The action value is read but not used. Its only effect is
                                    // that a missing or non-integer "action" raises a
                                    // JSONException and the resync fails with false.
                                    tmpJsonObj.getInt("action");

                                    // fetch the bought list again when resync command arrives
                                    Boolean returnVal = mPpvData.resyncBoughtList();
                                    ItvLog.i(TAG, "PPV Live: resyncBoughtList status is :" + returnVal.toString());
                                    // Only the PPV branch returns the resync result. PPB and
                                    // unknown types fall through to the false result below.
                                    return Promise.forValue(returnVal);
                                } else if (progType.compareToIgnoreCase("PPB") == 0) {
                                    // resync for bundle is only logged
                                    ItvLog.d(TAG, "PPV Live: MSCS Resync request for PPB");
                                }

                            } catch (JSONException ex) {
                                // some json exception throw. Just return
                                ItvLog.d(TAG, "PPV Live: JSON exception for  MSCS Resync data processing");
                            }
                    }
                    ItvLog.d(TAG, "PPV Live: MSCS Resync failed. Returning false");
                    return Promise.forValue(status);
                });
    }

    /**
     * This takes over the purchase data and the enabled flag of a previous instance, sharing the
     * same PpvData object. The session manager of this instance is kept.
     */
    public void resync(Ppv oldObj)
    {
        mPpvData = oldObj.mPpvData;
        is_ppv_enabled = oldObj.is_ppv_enabled;
    }

    /**
     * A channel is resolved to its current scheduled program so that PPV checks apply to the
     * running event. If the EPG is missing, not yet collected, or has no current program, the
     * channel itself is returned. The result is null only when mediaItem is null.
     */
    public static CommonInfo getPpvItem(CommonInfo mediaItem) {

        CommonInfo item = null;
        if (mediaItem instanceof TvChannel) {
            try {
                EpgDataManager manager = ItvSession.getInstance().getEpg();
                if (manager != null) {
                    TvProgram currentProgram = manager.getCurrentScheduledProgram((TvChannel) mediaItem);
                    item = currentProgram;
                }
            } catch (EpgDataManager.EpgNotCollectedException e) {
                // do nothing
            }
        }

        if (item == null) {
            item = mediaItem;
        }

        return item;
    }

    /*
     * Returns the list of bought PPV items.
     */
    public List<CommonInfo> getBoughtPpvList() {
        return mPpvData.getPpvList();
    } // end of getBoughtPpvList

} // end of Ppv class
