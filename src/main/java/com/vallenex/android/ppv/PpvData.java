/*
 * Keeps the session's pay-per-view state: PPV channel settings from the "GetChannelRecords" query,
 * global info, and the account's list of bought events. initializePpvData loads these on a promise
 * in a fixed order. Purchase and cancel build XML bodies, send them through the edge manager and,
 * on success, add to or remove from the bought list locally. The bought list and the channel list
 * are read and written under one shared ReentrantLock. getPpvList joins bought entries with EPG
 * assets to return events that have not yet ended.
 */
package com.vallenex.android.ppv;

import com.vallenex.android.ItvSession;
import com.vallenex.android.PurchasePageItem;
import com.vallenex.android.backoffice.AsqDataCollector;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.backoffice.UserAccountObject;
import com.vallenex.android.backoffice.tv.EpgDataManager;
import com.vallenex.android.backoffice.tv.ItvGlobalInfoObject;
import com.vallenex.android.backoffice.tv.ItvPpvBoughtObject;
import com.vallenex.android.backoffice.tv.ItvTvAssetObject;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.EpgProgram;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.throwables.EdgeCommException;
import com.vallenex.android.utils.async.Promise;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;

public class PpvData {
    /**
     * Query id that loadAsqChannelData passes to AsqDataCollector to fetch the per-channel rows.
     */
    public static final String CHANNEL_RECORDS_INFO_ASQ_ID = "GetChannelRecords";

    /**
     * Guards ppvBoughtList and channelInfoList, which promise lambdas and direct callers reach
     * from different threads.
     */
    private final ReentrantLock lock = new ReentrantLock();

    /**
     * Holds the last body sent by purchasePpvSingleEvent; mPayloadCancelSinglePpv holds the last
     * one sent by cancelPpvSingleEvent.
     */
    String mPayloadSinglePpv;
    String mPayloadCancelSinglePpv;
    Promise.AbstractCallback<Void> cbPpvDataInit;
    Promise<Void> ppvDataInitPromise;
    /**
     * Stays null until loadAsqChannelData gets a successful query, and getPpvAsqChannelInfo
     * returns null while it is null.
     */
    ArrayList<ChannelInfo> channelInfoList;
    ItvGlobalInfoObject boGlobalInfoData;
    ItvPpvBoughtObject ppvBoughtList;

    public PpvData() {
        mPayloadSinglePpv = "";
        mPayloadCancelSinglePpv = "";

        cbPpvDataInit = null;
        ppvDataInitPromise = null;
        channelInfoList = null;

        // Both objects exist from construction, so the other methods can use them before
        // initialization has run.
        boGlobalInfoData = new ItvGlobalInfoObject();
        ppvBoughtList = new ItvPpvBoughtObject();
    }

    public void initializePpvData() {
        // The lambda runs three steps in order: global info, then the bought list for the
        // session's account and device id, then the channel rows; it resolves with null.
        ppvDataInitPromise = ItvSession.getInstance()
                .makePromise("promiseInitializePpvData", () -> {
                    boGlobalInfoData.invokeAsq();

                    // Only the bought-list fetch runs under the lock; the global info fetch does
                    // not take it.
                    lock.lock();
                    ppvBoughtList.invokeAsq(ItvSession.getInstance().getSessionData().getAccountId(), ItvSession.getInstance().getSessionData().getDeviceId());
                    lock.unlock();

                    loadAsqChannelData();
                    return Promise.forValue(null);
                });

        // The callback's two methods have empty bodies, so neither the result nor any error
        // reported to it has an effect.
        cbPpvDataInit = new Promise.AbstractCallback<Void>() {
            @Override
            protected void onArrival(Void result) {
            }

            @Override
            protected void onError(Exception e) {
            }
        };

        ppvDataInitPromise.subscribe(cbPpvDataInit);
    }

    private void loadAsqChannelData() {
        AsqDataCollector asqCollector = new AsqDataCollector();
        asqCollector.invokeAsqRequest(CHANNEL_RECORDS_INFO_ASQ_ID, null);
        // When the query status is false, channelInfoList keeps its old value, which is null on
        // first load.
        if (asqCollector.isAsqStatus()) {
            int count = asqCollector.getNumDataRows();
            lock.lock();
            try {
            // The list is replaced rather than appended to, so a reload drops earlier entries, and
            // a query with zero rows leaves an empty list instead of null.
            this.channelInfoList = new ArrayList<ChannelInfo>();
            if (count > 0) {
                for (int i = 0; i < count; i++) {
                    ChannelInfo channelInfo = new ChannelInfo();

                    String[] data = asqCollector.getParsedRowData(i);
                    // Only rows whose column 1 equals "PPV" (ignoring case) are kept. Columns are
                    // read by fixed position: 24 channel id, 5 preview minutes, 6 buy minutes, 7
                    // preview mode. An empty numeric column becomes 0, and non-numeric text makes
                    // Integer.parseInt throw NumberFormatException.
                    if (data[1].compareToIgnoreCase("PPV") == 0) {
                        int channelId = data[24].isEmpty() ? 0 : Integer.parseInt(data[24]);
                        channelInfo.channelId = channelId;

                        // durations come in minutes, stored in seconds
                        int previewDuration = data[5].isEmpty() ? 0 : Integer.parseInt(data[5]) * 60;
                        // For example, a column value of "3" is stored as 180.
                        channelInfo.previewDuration = previewDuration;

                        int buyDuration = data[6].isEmpty() ? 0 : Integer.parseInt(data[6]) * 60;
                        channelInfo.impBuyDuration = buyDuration;

                        String previewMode = data[7];
                        channelInfo.previewMode = previewMode;

                        this.channelInfoList.add(channelInfo);
                    }
                }
            }
            } finally {
                lock.unlock();
            }
        }
    }

    /**
     * Returns a fresh copy, so callers cannot change the cached entry. The first entry with a
     * matching id wins, and null means either no match or a list that has not been loaded yet.
     */
    public ChannelInfo getPpvAsqChannelInfo(int channelId) {
        if (channelInfoList == null) {
            return null;
        }

        lock.lock();
        for (ChannelInfo item : channelInfoList) {
            if (item.channelId == channelId) {
                ChannelInfo retVal = new ChannelInfo();

                retVal.channelId = item.channelId;
                retVal.previewDuration = item.previewDuration;
                retVal.impBuyDuration = item.impBuyDuration;
                retVal.previewMode = item.previewMode;

                lock.unlock();
                return retVal;
            }
        }
        lock.unlock();

        return null;
    }

    /**
     * Clears the list and fetches it again while holding the lock, so other locked readers never
     * see it between those two steps. Returns the fetch's result.
     */
    public boolean resyncBoughtList() {
        lock.lock();
        ppvBoughtList.cleardata();
        boolean result = ppvBoughtList.invokeAsq(ItvSession.getInstance().getSessionData().getAccountId(), ItvSession.getInstance().getSessionData().getDeviceId());
        lock.unlock();

        return result;
    }

    /**
     * Builds the purchase XML from the item that Ppv.getPpvItem returns. When that item is not an
     * EpgProgram, the body carries an empty program id and channel, a price of 0.0 and an
     * airDatetime of 0. Values are concatenated in as they are.
     */
    public String preparePpvPostData(final CommonInfo info) {
        final UserAccountObject currentAccount = ItvSession.getInstance().getSessionData().getCurrentAccount();

        final long timestamp;
        double eventPrice = 0.0;
        String programId = "";
        String channelNum = "";

        CommonInfo commInfo = Ppv.getPpvItem(info);

        if (commInfo instanceof EpgProgram) {
            final EpgProgram program = (EpgProgram)commInfo;

            programId = program.getProgramId();
            eventPrice = program.getPrice();
            channelNum = program.getChannel().getChannelNumber();
            timestamp = program.getTvProgramUnit().getStartDateTime();
        } else {
            timestamp = 0;
        }

        // Converts milliseconds to whole seconds, for example 90500 becomes 90.
        final long airDatetime = timestamp / 1000;
        String payload = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?><ppvPurchase xmlns=\"http://ws.streamvendor.example/\"><content>";
        payload += "/api/content/item/ppv_event/" + programId;
        payload += "</content><price>";
        payload += Double.toString(eventPrice);
        payload += "</price><programId>";
        payload += programId;
        payload += "</programId><channelNum>";
        payload += channelNum;
        payload += "</channelNum><airDatetime>";
        payload += Long.toString(airDatetime);
        payload += "</airDatetime><share>";
        // The share element is "true" exactly when the current account reports isRecordPrivate.
        payload += currentAccount.isRecordPrivate() ? "true" : "false";
        payload += "</share></ppvPurchase>";

        return payload;
    }

    /**
     * Resolves with SUCCESS, LIMIT_EXCEEDED or UNKNOWN_ERROR, depending on the item type and the
     * edge response.
     */
    public Promise<Ppv.PpvPurchaseTxnStatus> purchasePpvSingleEvent(final CommonInfo info) {
        return ItvSession.getInstance().makePromise("promisePurchaseSinglePpv", () -> {
            Ppv.PpvPurchaseTxnStatus retVal = Ppv.PpvPurchaseTxnStatus.PPV_PURCHASE_TXN_UNKNOWN_ERROR;
            String response;

            ItvEdgeManager edgeManager = ItvSession.getInstance().getEdgeManager();
            final CommonInfo commInfo = Ppv.getPpvItem(info);

            // Purchase-page items go through their own edge call. This branch reads no field of
            // the parsed response and falls through to the SUCCESS return.
            if (info instanceof PurchasePageItem) {
                response = edgeManager.sendPurchaseFromPurchasePage((PurchasePageItem) info);
                JSONObject jsonRoot = new JSONObject(response);
            } else {
                int channelIntNumber = 0;
                String programId = "";
                int duration = 0;

                // When the item is not a TvProgram, channel 0, an empty program id and duration 0
                // are used for both the request and the local bought entry.
                if (commInfo instanceof TvProgram) {
                    final TvProgram program = (TvProgram) commInfo;

                    programId = program.getProgramId();
                    channelIntNumber = program.getChannel().getChannelIntNumber();
                    duration = program.getDuration();
                }
                // The request body is XML and the response is asked for as JSON.
                Map<String, String> headerParams = new HashMap<>();
                headerParams.put("Content-Type", "application/xml; charset=UTF-8");
                headerParams.put("Accept", "application/json; charset=UTF-8");
                String payload = preparePpvPostData(info);
                mPayloadSinglePpv = payload;
                response = edgeManager.purchaseSinglePpvEvent(programId, headerParams, payload);
                JSONObject jsonRoot = new JSONObject(response);
                // httpCode is read outside the try block below, so a missing field throws out of
                // the lambda rather than mapping to UNKNOWN_ERROR.
                int httpCode = jsonRoot.getInt("httpCode");

                // A 409 maps to LIMIT_EXCEEDED, any other code of 400 or more maps to
                // UNKNOWN_ERROR, and codes below 400 go on to parse the payload.
                if (httpCode >= 400) {
                    if (httpCode == 409) {
                        return Promise.forValue(Ppv.PpvPurchaseTxnStatus.PPV_PURCHASE_TXN_ERROR_LIMIT_EXCEEDED);
                    } else {
                        return Promise.forValue(Ppv.PpvPurchaseTxnStatus.PPV_PURCHASE_TXN_UNKNOWN_ERROR);
                    }
                } else {
                    JSONObject jsonPpvPurchase = null;

                    try {
                        JSONObject jsonPayload = jsonRoot.getJSONObject("payload");

                        // The purchase record may sit under either "ppvPurchase" or
                        // "purchaseResult"; if neither key is present, the result is
                        // UNKNOWN_ERROR.
                        if (jsonPayload != null && jsonPayload.has("ppvPurchase")) {
                            jsonPpvPurchase = jsonPayload.getJSONObject("ppvPurchase");
                        } else if (jsonPayload != null && jsonPayload.has("purchaseResult")) {
                            jsonPpvPurchase = jsonPayload.getJSONObject("purchaseResult");
                        }

                        if (jsonPpvPurchase != null) {
                            // The new entry is added locally so that getPurchasedPpvItem finds it
                            // without a resync. That lookup matches on channelId and programTime,
                            // where programTime is the response's airDatetime in seconds.
                            ItvPpvBoughtObject.PpvBoughtItem newItem = new ItvPpvBoughtObject.PpvBoughtItem();

                            newItem.channelId = channelIntNumber;
                            newItem.programTime = jsonPpvPurchase.getLong("airDatetime");
                            // The transaction id and play status are placeholders, because the
                            // response does not supply them.
                            newItem.transactionId = 0L;
                            newItem.duration = duration;
                            newItem.rentId = jsonPpvPurchase.getLong("rentId");
                            newItem.content = jsonPpvPurchase.getString("content");
                            newItem.playStatus = ItvPpvBoughtObject.PpvPlayStatus.PPV_PLAY_STATUS_UNKNOWN;
                            newItem.share = jsonPpvPurchase.getBoolean("share");

                            lock.lock();
                            ppvBoughtList.addItem(newItem);
                            lock.unlock();
                        } else {
                            return Promise.forValue(Ppv.PpvPurchaseTxnStatus.PPV_PURCHASE_TXN_UNKNOWN_ERROR);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return Promise.forValue(Ppv.PpvPurchaseTxnStatus.PPV_PURCHASE_TXN_UNKNOWN_ERROR);
                    }
                }
            }

            return Promise.forValue(Ppv.PpvPurchaseTxnStatus.PPV_PURCHASE_TXN_SUCCESS);
        });
    }

    /**
     * Builds the cancel XML. It returns "" before reading the program when no bought entry
     * matches, and it takes rentId and share from the bought entry rather than from the account.
     */
    public String prepareCancelPpvPostData(final CommonInfo info) {
        final UserAccountObject currentAccount = ItvSession.getInstance().getSessionData().getCurrentAccount();

        final long timestamp;
        double eventPrice = 0.0;
        String programId = "";
        String channelNum = "";

        final ItvPpvBoughtObject.PpvBoughtItem boughtItem = getPurchasedPpvItem(info);

        if (boughtItem == null) {
            return "";
        }

        final CommonInfo commInfo = Ppv.getPpvItem(info);
        if (commInfo instanceof EpgProgram) {
            final EpgProgram program = (EpgProgram)commInfo;

            programId = program.getProgramId();
            eventPrice = program.getPrice();
            channelNum = program.getChannel().getChannelNumber();
            timestamp = program.getStartDateTime();
        } else {
            timestamp = 0;
        }

        final long airDatetime = timestamp / 1000;
        String payload = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?><ppvPurchase xmlns=\"http://ws.streamvendor.example/\"><content>";
        // With program id "123", the content becomes "/api/content/item/ppv_event/0123".
        payload += "/api/content/item/ppv_event/0" + programId;
        payload += "</content><price>";
        payload += Double.toString(eventPrice);
        payload += "</price><programId>";
        payload += programId;
        payload += "</programId><channelNum>";
        payload += channelNum;
        payload += "</channelNum><airDatetime>";
        payload += Long.toString(airDatetime);
        payload += "</airDatetime>";
        payload += "<rentId>";
        payload += Long.toString(boughtItem.rentId);
        payload += "</rentId><share>";
        payload += (boughtItem.share) ? "true" : "false";
        payload += "</share></ppvPurchase>";

        return payload;
    }

    /**
     * Resolves false when the response text contains "httpCode". Otherwise it removes the matching
     * bought entry locally and resolves true.
     */
    public Promise<Boolean> cancelPpvSingleEvent(final CommonInfo info) {
        return ItvSession.getInstance().makePromise("promiseCancelPpvSingleEvent", () -> {
            String response;

            Map<String, String> headerParams = new HashMap<>();

            headerParams.put("Content-Type", "application/xml; charset=UTF-8");
            headerParams.put("Accept", "application/json; charset=UTF-8");
            String payload = prepareCancelPpvPostData(info);
            mPayloadCancelSinglePpv = payload;
            response = ItvSession.getInstance().getEdgeManager().cancelSinglePpvEvent(headerParams, payload);
            // an error response carries an httpCode field
            String[] errCodeArray = response.split("httpCode");

            // For example, a response of {"httpCode":500} splits into two parts and yields false.
            if (errCodeArray.length > 1) {
                return Promise.forValue(false);
            }

            // The entry is looked up again after the edge call; the lookup and the delete are
            // separate lock sections.
            final ItvPpvBoughtObject.PpvBoughtItem removeItem = getPurchasedPpvItem(info);

            lock.lock();
            ppvBoughtList.deleteItem(removeItem);
            lock.unlock();

            return Promise.forValue(true);
        });
    }

    /**
     * Finds a bought entry by channel int number and by start time in seconds, returning the first
     * match. It returns the list's own element, not a copy, and null when nothing matches.
     */
    ItvPpvBoughtObject.PpvBoughtItem getPurchasedPpvItem(final CommonInfo info) {
        int channelIntNumber = 0;
        long programTime = 0;

        // Checks info itself, not Ppv.getPpvItem(info), so a non-TvProgram searches for channel 0
        // and time 0.
        if (info instanceof TvProgram) {
            final TvProgram program = (TvProgram) info;

            channelIntNumber = program.getChannel().getChannelIntNumber();
            programTime = program.getStartDateTime() / 1000;
        }

        lock.lock();

        List<ItvPpvBoughtObject.PpvBoughtItem> list = ppvBoughtList.getPpvBoughtList();

        if (list != null) {
            final int listSize = list.size();

            for (int i = 0; i < listSize; i++) {
                ItvPpvBoughtObject.PpvBoughtItem item = list.get(i);

                if (item.programTime == programTime && item.channelId == channelIntNumber) {
                    lock.unlock();

                    return item;
                }
            }
        }

        lock.unlock();

        return null;
    }

    /**
     * The lock is held for the whole loop, including the EPG lookups, so other locked methods wait
     * until it finishes.
     */
    public List<CommonInfo> getPpvList() {
        List<CommonInfo> assetList = new ArrayList<>();

        lock.lock();
        List<ItvPpvBoughtObject.PpvBoughtItem> purchasedList = ppvBoughtList.getPpvBoughtList();

        EpgDataManager epgDataManager = ItvSession.getInstance().getEpg();
        if (purchasedList != null) {
            final int listSize = purchasedList.size();

            for (int i = 0; i < listSize; i++) {
                ItvPpvBoughtObject.PpvBoughtItem item = purchasedList.get(i);

                try {
                    final long currentTimestamp = System.currentTimeMillis();
                    // query slightly after the air time so the lookup lands inside the event
                    final long queryTimeStamp = (item.programTime + 10) * 1000;
                    // Querying 10 seconds past the start lands inside the event. For example,
                    // programTime 1000 gives a query time of 1010000 ms.
                    final ItvTvAssetObject asset = epgDataManager.getTvAssetObject(epgDataManager.findChannelByNumber(item.channelId), queryTimeStamp);
                    final long eventBeginTimestamp = item.programTime * 1000;

                    if (asset != null) {
                        // An asset is kept only if the bought start lies within its start and end
                        // times and the current time is before its end, so events that have
                        // already ended are dropped.
                        if ((eventBeginTimestamp >= asset.getStartDateTime() && eventBeginTimestamp <= asset.getEndDateTime()) &&
                                (currentTimestamp < asset.getEndDateTime())) {
                            assetList.add(asset);
                        }
                    }
                } catch (EdgeCommException e) {
                    // A failed lookup is logged and that entry is skipped; the loop goes on with
                    // the rest.
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (InstantiationException e) {
                    e.printStackTrace();
                }
            }
        }
        lock.unlock();

        return assetList;
    }

    /**
     * Per-channel PPV settings taken from one query row; previewDuration and impBuyDuration are in
     * seconds.
     */
    public static class ChannelInfo {
        public int channelId;
        public int impBuyDuration;
        public int previewDuration;
        public String previewMode;
    }
}
