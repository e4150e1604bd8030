/*
 * Presents one player card in a leanback row, built from a JSONObject item, and supplies the
 * card's view holder. onCreateViewHolder inflates a focusable card, onBindViewHolder fills the
 * name, duration and jersey and then asks the holder to load the team artwork, and
 * onUnbindViewHolder blanks the text. The bind reads only the view's selected state, while later
 * focus changes go through PlayersItemVH.onFocusChange, which shows or hides the bottom box and
 * notifies the shared listener. The listener is also cast to Fragment for the image callbacks, so
 * it must be a Fragment.
 */
package com.vallenex.itvfusion.tv.yourtv.smarthighlight;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.leanback.widget.Presenter;

import com.vallenex.android.backoffice.tv.ItvSmartHighlightData;
import com.vallenex.android.utils.async.ImagePromise;
import com.vallenex.android.utils.async.Promise;
import com.vallenex.itvfusion.tv.yourtv.OnItemSelectedListener;
import com.vallenex.itvfusion.tv.yourtv.R;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

class SmartHighlightPlayersPresenter extends Presenter {

    private Context mContext;
    /**
     * Shared row data; only its teams list is read, to match a player's team_id to a team when a
     * card is bound.
     */
    private ItvSmartHighlightData mData;
    private OnItemSelectedListener listener;

    /**
     * The context resolves the fallback title string, and the listener receives focus events and
     * scopes image callbacks.
     */
    SmartHighlightPlayersPresenter(Context context,OnItemSelectedListener listener,ItvSmartHighlightData data) {
        mContext = context;
        this.listener = listener;
        mData = data;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        // Cards are made focusable so that D-pad focus reaches them and fires the holder's focus
        // listener.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.smart_highlight_players_item,parent,false);
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);
        return new PlayersItemVH(view,mContext);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object item) {
        PlayersItemVH mChannelVH = (PlayersItemVH) viewHolder;
        JSONObject playerInfo = (JSONObject) item;

        // A card that is selected at bind time shows its whole caption at once; otherwise the box
        // is INVISIBLE, which keeps its space until focus reveals it.
        if (mChannelVH.view.isSelected()) {

            mChannelVH.titlebottom.setVisibility(View.VISIBLE);
            mChannelVH.bottom_box.setVisibility(View.VISIBLE);
            mChannelVH.durationbottom.setVisibility(View.VISIBLE);
            mChannelVH.jerseyid.setVisibility(View.VISIBLE);
        } else {

            mChannelVH.bottom_box.setVisibility(View.INVISIBLE);
        }

        // The three keys are read in turn, so if any is missing the title falls back to no_title
        // even when name was read, and the duration is cleared.
        try {

            String assetTitle = playerInfo.getString("name");
            mChannelVH.titlebottom.setText(assetTitle);
            String assetDuration = playerInfo.getString("duration");
            mChannelVH.durationbottom.setText(assetDuration);
            String jerseyNumber = playerInfo.getString("jersey");
            mChannelVH.jerseyid.setText(jerseyNumber);

        } catch (JSONException e) {
            mChannelVH.titlebottom.setText(mContext.getResources().getString(R.string.no_title));
            mChannelVH.durationbottom.setText("");
            e.printStackTrace();
        }

        // Runs after the text even when the JSON read failed, so the team artwork still gets a
        // chance to load.
        mChannelVH.downloadImage(playerInfo,mData.teams);
    }

    /**
     * Only the title and duration text are cleared here; images are reset at the start of the next
     * downloadImage call.
     */
    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
        ((PlayersItemVH) viewHolder).titlebottom.setText("");
        ((PlayersItemVH) viewHolder).durationbottom.setText("");
    }

    /**
     * Holds the card's views and reacts to focus on the card's root view, which the constructor
     * registers.
     */
    public class PlayersItemVH extends ViewHolder implements View.OnFocusChangeListener {

        private Context context;
        public static final int MARQUEE_DELAY_MILLIS = 1500;
        private ImageView posterimage;
        private ImageView logo;
        private View bottom_box;
        private TextView titlebottom;
        private TextView durationbottom;
        private TextView jerseyid;
        private TextView nologo_teamname;

        private Runnable marqueeTextRunnable = new Runnable() {
            @Override
            public void run() {
                marqueeTextView(titlebottom, true);
            }
        };

        PlayersItemVH(View view, Context context) {
            super(view);
            this.context = context;
            titlebottom = view.findViewById(R.id.titlebottom);
            posterimage = view.findViewById(R.id.posterimage);
            logo = view.findViewById(R.id.logo);
            bottom_box = view.findViewById(R.id.bottom_box);
            durationbottom = view.findViewById(R.id.durationbottom);
            nologo_teamname = view.findViewById(R.id.nologo_teamname);
            // Hidden by default and shown only when the player's team has no logo.
            nologo_teamname.setVisibility(View.GONE);
            jerseyid = view.findViewById(R.id.jerseyid);
            view.setOnFocusChangeListener(this);
        }

        /**
         * Gaining focus reveals the caption and then tells the listener an item was selected;
         * losing focus only hides the bottom box.
         */
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                markSelectedPlayersItem();
                listener.onItemSelected();
            } else {
                clearSelectedPlayersItem();
            }
        }

        private void markSelectedPlayersItem() {

            titlebottom.setVisibility(View.VISIBLE);
            bottom_box.setVisibility(View.VISIBLE);
            durationbottom.setVisibility(View.VISIBLE);
            jerseyid.setVisibility(View.VISIBLE);
        }

        private void clearSelectedPlayersItem() {

            bottom_box.setVisibility(View.GONE);
        }

        /**
         * With marquee on, the text scrolls on one line with no repeat limit (-1), and
         * setSelected(true) is what lets a marquee run; with it off, ellipsizing is removed
         * entirely.
         */
        private void marqueeTextView(TextView textView, boolean marquee) {
            if (marquee) {
                textView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                textView.setMarqueeRepeatLimit(-1);
                textView.setSingleLine(true);
                textView.setSelected(true);
            } else {
                textView.setEllipsize(null);
            }
        }


        /**
         * Finds the player's team in teamsList by team_id; home and away teams get their logo
         * loaded, and any other matched team gets its name shown as text instead.
         */
        public void downloadImage(JSONObject playerInfo,List<ItvSmartHighlightData.Team> teamsList) {
            // A recycled card starts blank, so nothing of the previous player stays.
            posterimage.setImageBitmap(null);
            logo.setImageBitmap(null);
            nologo_teamname.setVisibility(View.GONE);
            ItvSmartHighlightData.Team teamtoCheck = null;
            Boolean hasLogo = false;
            try
            {
                // A missing team_id throws here, so the card keeps the blank images and hidden
                // team name set above.
                String teamID = playerInfo.getString("team_id");

                // A null list skips the loop, leaving teamtoCheck null, so neither a logo nor a
                // team name is shown.
                for (int i = 0; teamsList != null && i < teamsList.size(); i++) {
                    ItvSmartHighlightData.Team team = teamsList.get(i);

                    // Null entries are skipped, but a non-null team must have a non-null id for
                    // the equals call.
                    if(team!=null){
                        ItvSmartHighlightData.TeamType type = team.teamType;

                        if (team.id.equals(teamID)) {
                            teamtoCheck = team;
                            // Only home and away teams get their logo shown
                            if (type == ItvSmartHighlightData.TeamType.HOME || type == ItvSmartHighlightData.TeamType.AWAY) {
                                hasLogo = true;
                            }
                        }

                        // Stops at the first team whose id matches, so with duplicate ids the
                        // earliest one in the list wins.
                        if (teamtoCheck != null) {
                            break;
                        }
                    }
                }

                if (teamtoCheck!=null && hasLogo==true) {

                    // The logo URL carries a {$width} placeholder that is replaced with 268, so
                    // "a_{$width}.png" becomes "a_268.png".
                    ImagePromise.forURL(teamtoCheck.logo.replace("{$width}", Integer.toString(268)))
                            .subscribe(new Promise.UICallback<ImagePromise.Result>((Fragment) listener) {

                                @Override
                                protected void onArrival(ImagePromise.Result result) {
                                    // The same team logo bitmap fills both the poster and the logo
                                    // view.
                                    posterimage.setImageBitmap(result.bitmap);
                                    logo.setImageBitmap(result.bitmap);
                                }

                                @Override
                                protected void onError(Exception error) {

                                }
                            });
                }
                else {
                    // Reached when the team matched but is not HOME or AWAY; when no team matched,
                    // nothing is shown.
                    if(teamtoCheck!=null) {
                        nologo_teamname.setText(teamtoCheck.name);
                        nologo_teamname.setVisibility(View.VISIBLE);
                    }
                }
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
