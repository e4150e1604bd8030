/*
 * Guided confirmation step for buying a PurchasePageItem. The guidance shows the title, the price
 * on a second line when it is above zero, and a future-invoice note. Two actions are offered: id 1
 * with the item's buy label and id 2 Cancel. setPpvProgram must run before the step builds its
 * guidance and actions, because both read purchaseItem. A click tells the PpvUiMgr given by
 * setPpvUiManager whether Buy was chosen.
 */
package com.vallenex.itvfusion.tv.yourtv.purchase.page.steps;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import com.vallenex.android.ItvSession;
import com.vallenex.android.PurchasePageItem;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.itvfusion.tv.yourtv.R;
import com.vallenex.itvfusion.tv.yourtv.common.CustomGuidedAction;
import com.vallenex.itvfusion.tv.yourtv.common.CustomGuidedStepFragment;
import com.vallenex.itvfusion.tv.yourtv.ppv.PpvUiMgr;

import java.util.ArrayList;
import java.util.List;

public class PurchasePageConfirmationFragment extends CustomGuidedStepFragment {

	PpvUiMgr mPpvUiMgr = null;
	PurchasePageItem purchaseItem = null;

	public static PurchasePageConfirmationFragment newInstance() {

		PurchasePageConfirmationFragment frag =new PurchasePageConfirmationFragment();

		return frag;
	}



	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View moreViews = super.onCreateView(inflater, container, savedInstanceState);

		TextView descTextView = getGuidanceStylist().getTitleView();
		// Up to five lines leaves room for the title plus the appended price line.
		descTextView.setMaxLines(5);

		return moreViews;
	}



	@Override
	public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
		super.onCreateActions(actions, savedInstanceState);
		actions.addAll(getActionsList());
	}

	@Override
	public void onGuidedActionClicked(GuidedAction action) {

		super.onGuidedActionClicked(action);

		String  master_id = ItvSession.getInstance().getSessionData().getAccountId();
		ItvSession.getInstance().getUsers().getCurrentAccount(master_id);

		if(mPpvUiMgr !=null) {
			// Only id 1, the Buy action, passes true; Cancel (id 2) or any other id passes false.
			// With no manager set, the click has no further effect.
			mPpvUiMgr.updatePpvPurchaseConfirmation(getActivity().getSupportFragmentManager(), action.getId() == 1);
		}

	}

	@Override
	public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {

		String title = purchaseItem.getTitle();
		// A price of 0 or less leaves the title alone, so free items show no price line.
		if (purchaseItem.getPrice()>0) {
			title += "\n" + ItvSession.getInstance().getPpvController().getPpvItemPrice(purchaseItem);
		}

		String description = getString(R.string.charge_to_future_invoice);

		return new GuidanceStylist.Guidance(title, description, null, null);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	public void setBreadcrumb(String breadcrumb) {
		// Works only after the view exists, since it goes through the guidance stylist's views.
		getGuidanceStylist().getBreadcrumbView().setText(breadcrumb);
	}

	private List<GuidedAction> getActionsList() {
		List<GuidedAction> actions = new ArrayList<>();

		actions.add(new CustomGuidedAction.Builder(getActivity()).id(1).title(getBuyButtonText()).description("").build());
		actions.add(new CustomGuidedAction.Builder(getActivity()).id(2).title(getContext().getString(R.string.generic_btn_cancel)).description("").build());

		return actions;
	}


	private String getBuyButtonText() {

		String buttonText = purchaseItem.getButtonText();
		// Falls back to buy_now when the item has no button text of its own.
		if (buttonText == null) {
			buttonText = getString(R.string.buy_now);
		}

		return buttonText;
	}


	public void setPpvUiManager(PpvUiMgr uiMgr) {
		mPpvUiMgr = uiMgr;

	}


	public void setPpvProgram(CommonInfo ppvProgram) {
		// The cast fails for any CommonInfo that is not a PurchasePageItem.
		purchaseItem = (PurchasePageItem) ppvProgram;
	}
}
