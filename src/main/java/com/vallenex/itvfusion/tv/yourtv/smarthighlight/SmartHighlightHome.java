/*
 * Builds a leanback rows screen for one smart-highlight program, and setSmartHighlightData must
 * run before the fragment is created because it installs the rows adapter, the click handler and
 * the program data that onCreate, onCreateView and setUpBgCoverImage read. onCreate adds up to
 * three stripes, Game Recap, Plays and Players, each only when its item list is non-empty, and
 * starts the cover-image download. When the app's selected movie is a smart highlight with the
 * same content id, the earlier choice is restored in two steps: setLastSelectedRaw selects the row
 * in onCreateView, and the row-selection listener moves to the saved item once, the first time
 * that row is selected. Clicking an item fills the program with the item's stream, encryption flag
 * and stripe data, fetches protocol data and starts playback.
 */
package com.vallenex.itvfusion.tv.yourtv.smarthighlight;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.leanback.app.RowsSupportFragment;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.FocusHighlight;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ItemBridgeAdapter;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.ListRowView;
import androidx.leanback.widget.OnChildViewHolderSelectedListener;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.PresenterSelector;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;
import androidx.leanback.widget.TitleHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.ItvSession;
import com.vallenex.android.analytics.AnalyticsEventListenerImpl;
import com.vallenex.android.backoffice.tv.ItvSmartHighlightData;
import com.vallenex.android.backoffice.tv.ItvSmartHighlightObject;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.PlayMode;
import com.vallenex.android.interfaces.PlayableResource;
import com.vallenex.android.interfaces.PlayableUnit;
import com.vallenex.android.interfaces.Refreshable;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.SharedUtils;
import com.vallenex.android.utils.async.ImagePromise;
import com.vallenex.android.utils.async.Promise;
import com.vallenex.itvfusion.tv.yourtv.CustomObjectAdapter;
import com.vallenex.itvfusion.tv.yourtv.OnItemSelectedListener;
import com.vallenex.itvfusion.tv.yourtv.R;
import com.vallenex.itvfusion.tv.yourtv.SingleActivity;
import com.vallenex.itvfusion.tv.yourtv.shared.BaseTvActivity;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

// fragment for smart highlight home screen
public class SmartHighlightHome extends RowsSupportFragment implements OnItemSelectedListener, Refreshable
{
    public static final String TAG = "SmartHighlightHome";

    /**
     * Presenter selector for mRowsAdapter; its three presenters are null until their setters run,
     * so getPresenter returns null until setGameRecapRowPresenter has been called.
     */
    public static class ShadowRowPresenterSelector extends PresenterSelector
    {
        private ListRowPresenter mGameRecapRowPresenter = null;
        private ListRowPresenter mPlayersRowPresenter   = null;
        private ListRowPresenter shPlaysRowPresenter    = null;

        @Override
        public Presenter getPresenter (Object item)
        {
            // Every row gets the game recap presenter whatever its item is; the players and plays
            // presenters appear only in the getPresenters array.
            return mGameRecapRowPresenter;
        }

        @Override
        public Presenter[] getPresenters ()
        {
            return new Presenter[] {mGameRecapRowPresenter, mPlayersRowPresenter, shPlaysRowPresenter};
        }

        public void setGameRecapRowPresenter (ListRowPresenter listrowPresenter)
        {
            mGameRecapRowPresenter = listrowPresenter;
        }

        public void setPlayersRowPresenter (ListRowPresenter listrowPresenter)
        {
            mPlayersRowPresenter = listrowPresenter;
            // Changes the passed presenter in place, giving it a single row of items and turning
            // its shadow off.
            mPlayersRowPresenter.setNumRows(1);
            mPlayersRowPresenter.setShadowEnabled(false);
        }

        public void setPlaysRowPresenter (ListRowPresenter listrowPresenter)
        {
            shPlaysRowPresenter = listrowPresenter;
        }

    }

    /**
     * Vertical list of stripe rows; it is created in setSmartHighlightData and filled by
     * createRows, so it stays null until setSmartHighlightData has run.
     */
    private ArrayObjectAdapter mRowsAdapter;

    private CustomObjectAdapter mCustomGameRecapAdapter;
    private CustomObjectAdapter mCustomPlaysListAdapter;
    private CustomObjectAdapter mCustomPlayersListAdapter;

    private SmartHighlightRowPresenter shGameRecapRowPresenter;
    private SmartHighlightMainListRowPresenter shPlaysRowPresenter;
    private SmartHighlightMainListRowPresenter shPlayersRowPresenter;
    TitleHelper       mTitleHelper       = null;
    /**
     * The click handler casts this to both ItvSmartHighlightObject and TvProgram, so the program
     * passed in must be both.
     */
    CommonInfo        mSelectedProgram   = null;
    ItvSmartHighlightData mShProgramData = null;
    /**
     * Stripe name read back from the app's selected movie; it is reset to empty when it matches
     * none of the three stripe names.
     */
    private String lastSelectedRaw            = "";
    /**
     * One-shot flag: false means the saved child position still has to be applied when row
     * lastSelectedRawPosition is next selected, and the listener in onViewCreated sets it to true
     * once it has done so.
     */
    Boolean isLastSelectionSet                = true;
    /**
     * Row index to restore, counting only the stripes that were actually added, since an empty
     * list gets no row.
     */
    private int lastSelectedRawPosition       = 0;
    /**
     * Index within the restored row of the item whose id matches the saved stripe data; it stays 0
     * when nothing matches.
     */
    private int lastSelectedRawChildPosition  = 0;

    /**
     * Last downloaded cover image and its hash, kept so refresh can put the background back; they
     * are null and empty until the download arrives.
     */
    public Bitmap bgBitmap                    = null;
    public String bgBitmapHash                = "";
    /**
     * Builds the presenters and the empty rows adapter that createRows fills, stores the data that
     * onCreate and onCreateView read, installs the click handler and works out which item to
     * restore.
     */
    public void setSmartHighlightData (CommonInfo program, ItvSmartHighlightData data)
    {
        mSelectedProgram = SharedUtils.deepClone(program);
        mShProgramData   = data;

        // Game recap and plays use the large focus zoom with a shadow, while players uses the
        // small zoom without one.
        shGameRecapRowPresenter =  new SmartHighlightRowPresenter(this, FocusHighlight.ZOOM_FACTOR_LARGE, false);
        shGameRecapRowPresenter.setShadowEnabled(true);
        shGameRecapRowPresenter.setSelectEffectEnabled(true);

        shPlaysRowPresenter     =  new SmartHighlightMainListRowPresenter(this, FocusHighlight.ZOOM_FACTOR_LARGE, false);
        shPlaysRowPresenter.setShadowEnabled(true);
        shPlaysRowPresenter.setSelectEffectEnabled(true);

        shPlayersRowPresenter   =  new SmartHighlightMainListRowPresenter(this, FocusHighlight.ZOOM_FACTOR_SMALL, false);
        shPlayersRowPresenter.setShadowEnabled(false);
        shPlayersRowPresenter.setSelectEffectEnabled(true);

        ShadowRowPresenterSelector shadowRowPresenterSelector = new ShadowRowPresenterSelector();
        shadowRowPresenterSelector.setGameRecapRowPresenter(shGameRecapRowPresenter);
        shadowRowPresenterSelector.setPlayersRowPresenter(shPlayersRowPresenter);
        shadowRowPresenterSelector.setPlaysRowPresenter(shPlaysRowPresenter);

        mRowsAdapter =  new ArrayObjectAdapter(shadowRowPresenterSelector);
        setAdapter(mRowsAdapter);


        setOnItemViewClickedListener(new OnItemViewClickedListener()
        {
            @Override
            public void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item, RowPresenter.ViewHolder rowViewHolder, Row row)
            {
                // Items are the JSON objects taken from the stripe lists in createRows, so this
                // cast holds for every row added there.
                JSONObject selObj = (JSONObject)item;

                try
                {
                    // getString throws JSONException when the item has no stream key, which sends
                    // the handler to the catch below without starting playback.
                    String streamUrl = selObj.getString("stream");
                    ItvLog.d(TAG, "SmartHighlight Live: Stream with URL : " + streamUrl);
                    ((ItvSmartHighlightObject)mSelectedProgram).setPlaybackUrl(streamUrl);

                    // determine whether the channel stream is encrypted
                    PlayableUnit channel = ((TvProgram) mSelectedProgram).getChannel();
                    // The default resource decides encryption when there is one; otherwise the
                    // channel counts as encrypted if any of its multiple resources is, and a null
                    // channel leaves it false.
                    boolean isEncrypted  = false;
                    if (channel != null)
                    {
                        PlayableResource defaultResource = channel.getDefaultPlayableResource();

                        if (defaultResource == null)
                        {
                            for (PlayableResource res : channel.getMultiplePlayableResources())
                            {
                                if (res.isEncrypted())
                                {
                                    isEncrypted = true;
                                    break;
                                }
                            }
                        }
                        else
                        {
                            isEncrypted = defaultResource.isEncrypted();
                        }
                    }

                    ItvLog.d(TAG, "SmartHighlight Live: Is encrypted :" + isEncrypted);
                    ((ItvSmartHighlightObject)mSelectedProgram).setEncrypted(isEncrypted);
                    ((ItvSmartHighlightObject)mSelectedProgram).setTitle(mShProgramData.title);

                    // The stripe name comes from the clicked row's header, and any header other
                    // than Game Recap or Plays is recorded as Players; setLastSelectedRaw and
                    // selectLatSelectedIndex match on these same three names.
                    String selectedStripeName = "Players";
                    if (row.getHeaderItem().getName().compareToIgnoreCase("Game Recap") == 0)
                    {
                        selectedStripeName = "Game Recap";
                    } else if (row.getHeaderItem().getName().compareToIgnoreCase("Plays") == 0) {
                        selectedStripeName = "Plays";
                    }

                    ((ItvSmartHighlightObject)mSelectedProgram).setStripeName(selectedStripeName);
                    ((ItvSmartHighlightObject)mSelectedProgram).setSelectedHighlightName(selObj.getString("name"));
                    ((ItvSmartHighlightObject)mSelectedProgram).setStripeSelectedData(selObj);

                    // A missing name key throws before this point, after the URL, encryption,
                    // title and stripe name are already set. Otherwise protocol data is fetched
                    // for the program, playback starts at offset 0 in CUTV mode, and a failure is
                    // only logged.
                    ItvSession.getInstance().getPRM()
                            .fetchProtocolData((ItvSmartHighlightObject)mSelectedProgram)
                            .subscribe(new Promise.UICallback<ItvSmartHighlightObject>(getActivity()) {

                                @Override
                                protected void onArrival(ItvSmartHighlightObject unit) {
                                    SingleActivity.startPlayback(SmartHighlightHome.this.getActivity(), unit, 0, PlayMode.CUTV);
                                }

                                @Override
                                protected void onError(Exception error)
                                {
                                    ItvLog.d(TAG, "SmartHighlight Live: startPlayback failed :" + error);
                                }

                            });

                } catch (JSONException e) {
                    // Reached when the item lacks a stream or a name key, and nothing is played.
                    ItvLog.d(TAG, "SmartHighlight Live: No Stream URL is available ");
                }
            }
        });


        // specify whether last selected index is set or not
        isLastSelectionSet = false;
        // Works out lastSelectedRawChildPosition now; the flag cleared above lets the selection
        // listener apply it exactly once.
        selectLatSelectedIndex();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Both calls read mShProgramData, and createRows also needs mRowsAdapter, so
        // setSmartHighlightData must already have run.
        setUpBgCoverImage();
        createRows();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The title falls back from the highlight data's title to the program's title and then to
        // a fixed resource string, each used only when the one before is empty.
        String title = mShProgramData.title;
        if (title.isEmpty())
        {
            title = mSelectedProgram.getTitle();
        }

        if (title.isEmpty())
        {
            title = getResources().getString(R.string.no_title);
        }

        View root;
        // The title layout is inflated into the container only on the first view creation; later
        // creations reuse the TitleHelper and only change its text.
        if (mTitleHelper == null)
        {
            // inflate the smart highlight title layout into the container
            root =  getLayoutInflater().inflate(R.layout.smart_highlight_layout, null);
            container.addView(root);

            View titleView = container.findViewById(R.id.smart_highlight_view);
            TextView titleBarTextView  = titleView.findViewById(R.id.sh_app_title);
            titleBarTextView.setText(title);

            // TitleHelper drives this text view; the selection listener shows it only while the
            // first row is selected.
            mTitleHelper = new TitleHelper(container, titleBarTextView);
        } else {
            TextView titleBarTextView = (TextView) mTitleHelper.getTitleView();
            titleBarTextView.setText(title);
        }

        // Uses the game recap stripe's top-margin dimension as the rows' alignment offset.
        int topMarginStripe =   getResources().getDimensionPixelSize(R.dimen.smart_highlight_gamerecap_stripe_top_margin);
        setAlignment(topMarginStripe);

        // Selects the row to restore before the grid is built; the item inside that row is chosen
        // later by the selection listener.
        setLastSelectedRaw();

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onStart()
    {
        // The host must be a SingleActivity, as the cast below requires, and its playback is
        // hidden every time this screen starts.
        super.onStart();
        ((SingleActivity)getActivity()).hidePlayback();
        AnalyticsEventListenerImpl.screenPresented("SmartHighlights");
    }

    @Override
    public void onItemSelected()
    {

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // Runs on every row selection in the vertical grid.
        getVerticalGridView().addOnChildViewHolderSelectedListener(new OnChildViewHolderSelectedListener()
        {
            @Override
            public void onChildViewHolderSelected(final RecyclerView parent, RecyclerView.ViewHolder child, int position, int subposition)
            {
                if (mTitleHelper != null)
                {
                    mTitleHelper.showTitle(position == 0);
                }


                // Applies the saved item once, while the flag is still false and the selected row
                // is the one restored. For example, with no game recap items, a saved Plays stripe
                // and child 4, selecting row 0 moves the plays grid to its fifth item.
                if (isLastSelectionSet == false && position == lastSelectedRawPosition)
                {
                    isLastSelectionSet = true;
                    ItemBridgeAdapter.ViewHolder ibh = (ItemBridgeAdapter.ViewHolder) child;

                    Presenter.ViewHolder vh = ibh.getViewHolder();

                    // the row view holder may be wrapped in a ContainerViewHolder
                    if (!(vh instanceof RowPresenter.ViewHolder))
                    {
                        // Unwraps the holder through the row presenter, moves that row's grid to
                        // the saved item and gives the row its full select level.
                        ListRowPresenter.ViewHolder rowViewHolder = (ListRowPresenter.ViewHolder)((RowPresenter) ibh.getPresenter()).getRowViewHolder(vh);
                        ListRowView lrv                           = (ListRowView)rowViewHolder.view;
                        lrv.getGridView().setSelectedPosition(lastSelectedRawChildPosition);
                        rowViewHolder.getListRowPresenter().setSelectLevel(vh, 1.0f);

                    } else if (vh instanceof ListRowPresenter.ViewHolder)
                    {

                        // An unwrapped list row holder gets the same treatment; any other holder
                        // type is left as it is, although the flag has already been set.
                        ListRowPresenter.ViewHolder rowViewHolder = (ListRowPresenter.ViewHolder)vh;
                        ListRowView lrv                           = (ListRowView)rowViewHolder.view;
                        lrv.getGridView().setSelectedPosition(lastSelectedRawChildPosition);
                        rowViewHolder.getListRowPresenter().setSelectLevel(vh, 1.0f);
                    }
                }
            }
        });
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // The title bar lives in the container rather than in this fragment's view, so it is
        // hidden explicitly when the view goes away.
        if (mTitleHelper != null)
        {
            mTitleHelper.showTitle(false);
        }
    }


    private void createRows ()
    {

        // Rows are added only for non-empty lists and always in the order Game Recap, Plays,
        // Players; setLastSelectedRaw relies on this order to turn a stripe name into a row index.
        if (mShProgramData.gameRecapItems.size()>0)
        {
            SmartHighlightPresenter rowPresenter = new SmartHighlightPresenter(getActivity(), this);
            rowPresenter.setParentData(mShProgramData);
            mCustomGameRecapAdapter = new CustomObjectAdapter(rowPresenter);

            HeaderItem header   = new HeaderItem(getResources().getString(R.string.smart_highlight_gamecap_stripe_title));
            ListRow gameRecapRow = new ListRow(header, mCustomGameRecapAdapter);

            mCustomGameRecapAdapter.replaceAll(mShProgramData.gameRecapItems);
            mRowsAdapter.add(gameRecapRow);
        }
        // The item adapter of a stripe whose list is empty is never created and stays null.
        if (mShProgramData.playsItems.size()>0)
        {
            mCustomPlaysListAdapter = new CustomObjectAdapter(new SmartHighlightPlaysPresenter(getActivity(), this, mShProgramData));

            HeaderItem header   = new HeaderItem(getResources().getString(R.string.smart_highlight_plays_stripe_title));
            ListRow playsRow    = new ListRow(header, mCustomPlaysListAdapter);

            mCustomPlaysListAdapter.replaceAll(mShProgramData.playsItems);
            mRowsAdapter.add(playsRow);
        }
        if (mShProgramData.playersItems.size()>0)
        {
            mCustomPlayersListAdapter = new CustomObjectAdapter(new SmartHighlightPlayersPresenter(getActivity(), this, mShProgramData));

            HeaderItem header   = new HeaderItem(getResources().getString(R.string.smart_highlight_players_stripe_title));
            ListRow playersRow    = new ListRow(header, mCustomPlayersListAdapter);

            mCustomPlayersListAdapter.replaceAll(mShProgramData.playersItems);
            mRowsAdapter.add(playersRow);
        }
    }

    private void setLastSelectedRaw ()
    {
        // Restores only when the app's selected movie is a smart highlight with the same content
        // id as this program, ignoring case; otherwise no row is selected.
        CommonInfo program = ItvFusionApp.getInstance().getSelectedMovie();
        if (program !=null && mSelectedProgram!=null && (program instanceof ItvSmartHighlightObject))
        {
            if (program.getContentId().compareToIgnoreCase(mSelectedProgram.getContentId()) == 0)
            {
                ItvSmartHighlightObject selSmartHighlight= (ItvSmartHighlightObject) program;
                lastSelectedRaw = selSmartHighlight.getStripeName();
                // The row index is the number of non-empty stripes before the saved one. For
                // example, with 2 game recap items, 0 plays and a saved Players stripe, the index
                // is 1.
                if (lastSelectedRaw.compareToIgnoreCase("Game Recap") == 0)
                {
                    lastSelectedRawPosition = 0;
                } else if (lastSelectedRaw.compareToIgnoreCase("Plays") == 0) {

                    int gameRecapSize = mShProgramData.gameRecapItems.size();
                    lastSelectedRawPosition = 0;
                    if (gameRecapSize > 0)
                        lastSelectedRawPosition = 1;
                }
                else if (lastSelectedRaw.compareToIgnoreCase("Players") == 0) {

                    int gameRecapSize = mShProgramData.gameRecapItems.size();
                    int playsSize     = mShProgramData.playsItems.size();
                    lastSelectedRawPosition = 0;
                    if (gameRecapSize>0)
                        lastSelectedRawPosition++;

                    if (playsSize>0)
                        lastSelectedRawPosition++;
                }
                else
                {
                    // An unknown stripe name clears the restore and leaves the selection
                    // untouched.
                    lastSelectedRawPosition = 0;
                    lastSelectedRaw = "";
                    return;
                }

                setSelectedPosition(lastSelectedRawPosition);
            }
        }
    }

    /*
    * highlight the previously selected row horizontal item
    *
    */
    private void selectLatSelectedIndex()
    {
        // Uses the same content-id guard as setLastSelectedRaw, so both methods restore only for
        // the same program.
        CommonInfo program = ItvFusionApp.getInstance().getSelectedMovie();
        if (program !=null && mSelectedProgram!=null && (program instanceof ItvSmartHighlightObject))
        {
            if (program.getContentId().compareToIgnoreCase(mSelectedProgram.getContentId()) == 0)
            {
                String selectedRawData = "";
                JSONObject stripeLastSelectedData = null;
                int selectedRawItemCount   =  0;

                ItvSmartHighlightObject selSmartHighlight   =   (ItvSmartHighlightObject) program;
                selectedRawData                             =   selSmartHighlight.getStripeName();
                stripeLastSelectedData                      =   selSmartHighlight.getStripeSelectedData();
                lastSelectedRaw                             =   selectedRawData;

                List<JSONObject> selRawObjList              = null;

                // Reset first, so the first item is used when no id matches.
                lastSelectedRawChildPosition                =  0;
                // 1.  Find the items of the previously selected stripe
                if (selectedRawData.compareToIgnoreCase("Game Recap") == 0)
                {
                    selRawObjList           =   mShProgramData.gameRecapItems;
                } else if (selectedRawData.compareToIgnoreCase("Plays") == 0) {
                    selRawObjList           =   mShProgramData.playsItems;
                } else if (selectedRawData.compareToIgnoreCase("Players") == 0) {
                    selRawObjList           =   mShProgramData.playersItems;
                } else {
                    lastSelectedRaw =   "";
                    return;
                }

                // When there is no saved stripe data, the child position stays at 0.
                if (selRawObjList !=null && stripeLastSelectedData != null)
                {

                    selectedRawItemCount    =   selRawObjList.size();
                    for (int i=0; i<selectedRawItemCount; i++)
                    {
                        JSONObject obj = selRawObjList.get(i);
                        try
                        {
                            // Items are matched by their id string, ignoring case, and the first
                            // match ends the search. An object without an id throws JSONException,
                            // which is printed, and the loop moves on.
                            String prevSelId = obj.getString("id");
                            String selId     = stripeLastSelectedData.getString("id");

                            if (prevSelId.compareToIgnoreCase(selId) == 0)
                            {
                                // get the relative child position of currently selected item from the selected stripe
                                // and highlight accordingly
                                lastSelectedRawChildPosition = i;
                                return;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

            }
        }
    }

    public void setUpBgCoverImage ()
    {
        // An empty poster URL skips the download and leaves the activity background and the cached
        // bitmap untouched.
        String coverImgUrl = mShProgramData.posterHorizontal;
        if (coverImgUrl.isEmpty())
        {
            ItvLog.d(TAG, "SmartHighlight Live: No cover image data available from TOK server ");
            return;
        }

        //Find screen size
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        // For example, on a display 1920 pixels wide, every {$width} in the URL becomes 1920.
        coverImgUrl       = coverImgUrl.replace("{$width}", Integer.toString(outMetrics.widthPixels));
        ItvLog.d(TAG, "SmartHighlight Live: Cover image URL is : " + coverImgUrl);
        // On arrival the callback sets the activity background, so the activity must be a
        // BaseTvActivity, and it keeps the bitmap and hash for refresh.
        ImagePromise.forURL(coverImgUrl).subscribe(new Promise.UICallback<ImagePromise.Result>(this) {
            @Override
            protected void onArrival(ImagePromise.Result result) {
                ((BaseTvActivity)SmartHighlightHome.this.getActivity()).setBackgroundImage(result.bitmap, result.builder.getHash());
                ItvLog.d(TAG, "SmartHighlight Live: Cover image successfully downloaded");
                bgBitmap     = result.bitmap;
                bgBitmapHash = result.builder.getHash();
            }

            @Override
            protected void onError(final Exception ie)
            {
                // A failed download is only logged, and the cached bitmap and hash keep their
                // previous values.
                ItvLog.d(TAG, "SmartHighlight Live: Cover image downloaded failed :" + ie);
            }
        });
    }

    /**
     * Puts the cached cover image back on the activity background and reports the screen to
     * analytics again; if the download has not arrived yet, it passes null and an empty hash.
     */
    @Override
    public void refresh ()
    {
        ((BaseTvActivity)getActivity()).setBackgroundImage(bgBitmap, bgBitmapHash);
        AnalyticsEventListenerImpl.screenPresented("SmartHighlights");
    }
}
