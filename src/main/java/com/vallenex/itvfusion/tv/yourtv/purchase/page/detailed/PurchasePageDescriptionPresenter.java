/*
 * Binds a purchase page item into the details description area: a bold, single-line formatted
 * price as the title when buying is enabled and the price is valid, and the promo description as
 * the body. Each bind stores a weak reference to the view holder. The error message and top-space
 * methods work through that reference and do nothing once the holder has been collected. An error
 * message saying purchase is not available appears when the item requires a purchase and the edge
 * manager from the injected ManagerHolder does not allow it. Search chips open a quoted search in
 * the hosting SingleActivity.
 */
package com.vallenex.itvfusion.tv.yourtv.purchase.page.detailed;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.leanback.widget.AbstractDetailsDescriptionPresenter;

import com.vallenex.android.ItvSession;
import com.vallenex.android.ManagerHolder;
import com.vallenex.android.PurchasePageItem;
import com.vallenex.android.utils.UIUtils;
import com.vallenex.itvfusion.tv.yourtv.DetailsDescriptionPresenter;
import com.vallenex.itvfusion.tv.yourtv.R;
import com.vallenex.itvfusion.tv.yourtv.SingleActivity;
import com.vallenex.itvfusion.tv.yourtv.utils.TvUtils;

import java.lang.ref.WeakReference;

public class PurchasePageDescriptionPresenter extends DetailsDescriptionPresenter {

    private Context context;

    public PurchasePageDescriptionPresenter(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    protected void onBindDescription(AbstractDetailsDescriptionPresenter.ViewHolder vh, Object item) {
        // The item must be a PurchasePageItem, or the cast throws.
        PurchasePageItem purchasePageItem = (PurchasePageItem) item;
        // The reference is assigned before setErrorMessageVisibility runs because that method
        // reads it; the public methods below also rely on at least one bind having happened.
        viewHolderWeakReference = new WeakReference<>(vh);
        setErrorMessageVisibility(purchasePageItem, true);
        Resources res = context.getResources();
        if (purchasePageItem.isEnableBuy() && purchasePageItem.isPurchasePriceValid()) {
            String formattedPrice = UIUtils.formatPrice(ItvSession.getInstance().getSessionData(), purchasePageItem.getPrice());
            vh.getTitle().setText(formattedPrice);
            vh.getTitle().setTypeface(vh.getTitle().getTypeface(), Typeface.BOLD);
            // The size is passed in raw pixels because getDimensionPixelSize has already converted
            // it.
            vh.getTitle().setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimensionPixelSize(R.dimen.purchase_page_info_title));
            vh.getTitle().setTextColor(res.getColor(android.R.color.white));
            vh.getTitle().setMaxLines(1);
            vh.getTitle().setEllipsize(TextUtils.TruncateAt.END);
        } else {
            // Without a valid, buyable price the title is hidden instead of showing an empty line.
            vh.getTitle().setVisibility(View.GONE);
        }

        vh.getBody().setText(purchasePageItem.getPromoDescription());
        vh.getBody().setTextColor(res.getColor(R.color.gray_20));
        vh.getBody().setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimensionPixelSize(R.dimen.purchase_page_info_description));
        vh.getBody().setTypeface(vh.getBody().getTypeface(), Typeface.NORMAL);
    }

    @Override
    public void onChipClick(String name, String nextPageDefaultBarFace) {
        // Wraps the chip name in literal double quotes, so Drama becomes "Drama" before it is
        // passed to the search.
        name = String.format("\"%s\"", name);
        ((SingleActivity) context).presentSearch(name, nextPageDefaultBarFace);
    }

    private TextView getDetailedErrorMsgView(AbstractDetailsDescriptionPresenter.ViewHolder vh) {
        return getViewWithId(vh, R.id.details_error_message);
    }

    private RelativeLayout getDetailedDescriptionContainer(AbstractDetailsDescriptionPresenter.ViewHolder vh) {
        return getViewWithId(vh, R.id.details_description_container);
    }

    private <T extends View> T getViewWithId(AbstractDetailsDescriptionPresenter.ViewHolder vh, int id) {
        return (T) vh.view.findViewById(id);
    }

    /**
     * Reads managerHolder when a purchase is required, so setManagersHolder must have been called
     * first.
     */
    public void setErrorMessageVisibility(PurchasePageItem itemVO, boolean visibility) {
        AbstractDetailsDescriptionPresenter.ViewHolder vh = viewHolderWeakReference.get();

        if (vh != null) {
            String purchaseNotAllowedMsg = null;
            TextView detailedErrorMsgView = getDetailedErrorMsgView(vh);

            if (TvUtils.isPurchaseRequired(itemVO) && !managerHolder.edge.isPurchaseAllowed()) {
                purchaseNotAllowedMsg = context.getString(R.string.fire_tv_purchase_not_available_error);
            } else if (detailedErrorMsgView.getVisibility() != View.GONE) {
                return;
            }

            // A null message reaches this call only when the view is already gone, and it keeps
            // the view gone.
            showPurchaseErrorMessage(purchaseNotAllowedMsg, visibility);
        }
    }

    public void showPurchaseErrorMessage(String message, boolean showMessage) {
        AbstractDetailsDescriptionPresenter.ViewHolder vh = viewHolderWeakReference.get();
        if (vh != null) {
            TextView detailedErrorMsgView = getDetailedErrorMsgView(vh);
            // Shows the text only when both the flag is set and the message is non-empty; any
            // other case hides the view.
            if (showMessage && !TextUtils.isEmpty(message)) {
                detailedErrorMsgView.setText(message);
                detailedErrorMsgView.setVisibility(View.VISIBLE);
            } else {
                detailedErrorMsgView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void setManagersHolder(ManagerHolder managerHolder) {
        this.managerHolder = managerHolder;
    }

    private ManagerHolder managerHolder;

    private WeakReference<AbstractDetailsDescriptionPresenter.ViewHolder> viewHolderWeakReference;

    @Override
    public void updateContentTopSpace(int topMargin) {
        AbstractDetailsDescriptionPresenter.ViewHolder vh = viewHolderWeakReference.get();
        if (vh != null) {
            RelativeLayout container = getDetailedDescriptionContainer(vh);
            if (container != null) {
                // Moves the content down by padding rather than by margin, keeping the other three
                // paddings, e.g. topMargin 48 gives a top padding of 48.
                container.setPadding(container.getPaddingLeft(), topMargin, container.getPaddingRight(), container.getPaddingBottom());
            }

            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) vh.getTitle().getLayoutParams();
            // Clears the title's own top margin so that the container padding alone sets the gap.
            params.topMargin = 0;
            vh.getTitle().setLayoutParams(params);
        }
    }
}
