/*
 * A leanback guided-step dialog that asks the user to confirm either buying or cancelling a
 * pay-per-view item, depending on needPurchase, which defaults to buying. The caller sets the
 * manager, the item and the mode through the three setters before the fragment is shown.
 * onCreateGuidance builds the prompt from the item's title and price, and getActionsList adds Yes
 * (id 1) and No (id 2). On a click, the purchase or cancel handler of PpvUiMgr gets true only when
 * Yes was chosen.
 */
package com.vallenex.itvfusion.tv.yourtv.ppv;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import com.vallenex.android.ItvSession;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.itvfusion.tv.yourtv.R;
import com.vallenex.itvfusion.tv.yourtv.common.CustomGuidedAction;
import com.vallenex.itvfusion.tv.yourtv.common.CustomGuidedStepFragment;

import java.util.ArrayList;
import java.util.List;

public class PpvConfirmation extends CustomGuidedStepFragment{
	PpvUiMgr mPpvUiMgr = null;
	CommonInfo ppvToBePurchased = null;
	/**
	 * Selects the wording of the prompt, the button descriptions and which manager callback a
	 * click reaches.
	 */
	boolean needPurchase = true;
	public static PpvConfirmation newInstance()
	{
		PpvConfirmation fragment = new PpvConfirmation();

		return fragment;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v =  super.onCreateView(inflater, container, savedInstanceState);

		// The whole question is shown as the guidance title, so the title view gets a fixed line
		// count taken from resources.
		getGuidanceStylist().getTitleView().setLines(getResources().getInteger(R.integer.ppv_confirm_title_num_Lines));
		return v;
	}
	
	@Override
	public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
		super.onCreateActions(actions, savedInstanceState);
		actions.addAll(getActionsList());
	}	

	@Override
	public void onGuidedActionClicked(GuidedAction action)
	{
		super.onGuidedActionClicked(action);
		String accountId = ItvSession.getInstance().getSessionData().getAccountId();
		ItvSession.getInstance().getUsers().getCurrentAccount(accountId);
		// With no manager set, a click has no effect beyond the superclass handling.
		if ( null != mPpvUiMgr )
		{
			// Yes has id 1, so it maps to true; No (id 2) or any other id maps to false.
			if ( needPurchase )
				mPpvUiMgr.updatePpvPurchaseConfirmation(getActivity().getSupportFragmentManager(), action.getId() == 1 ? true : false);
			else
				mPpvUiMgr.updatePpvCancelConfirmation(getActivity().getSupportFragmentManager(), action.getId() == 1 ? true : false);
		}
	}	
	
	@Override
	public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
		// Starts empty so the currently-running text can come before the main question.
		String prompt = "";
		String title = getContext().getString(R.string.no_title);

		if ( null != ppvToBePurchased )
		{
			title = ppvToBePurchased.getTitle();
		}
		if ( needPurchase )
		{
			// The running-program prefix is added only when the item is a TvProgram that is airing
			// now, and only in purchase mode.
			if ( ppvToBePurchased instanceof TvProgram)
			{
				TvProgram program = (TvProgram)ppvToBePurchased;
				if ( program.isCurrentlyRunning() )
				{
					prompt += getContext().getString(R.string.ppv_confirm_current_program_main_title);
				}
			}
			// Built as "<main title> <item title> <for> <price>?", for example a title of Match
			// and a price of 4.99 gives "... Match for 4.99?" if the resources read that way.
			prompt +=  getContext().getString(R.string.ppv_confirm_main_title) + " " + title 
					+ " " +getContext().getString(R.string.for_) + " " + ItvSession.getInstance().getPpvController().getPpvItemPrice(ppvToBePurchased) 
					+ getContext().getString(R.string.question_mark);
		}
		else
		{
			prompt = getContext().getString(R.string.ppv_confirm_cancelpurchase_title) + " "
					+ title + " " + getContext().getString(R.string.PPV_)
					+ getContext().getString(R.string.question_mark);
		}


		// The prompt is the guidance title, and description, breadcrumb and icon are all left
		// empty.
		return new GuidanceStylist.Guidance(
				prompt,
				null,
				null,
				null);
	}
	
	@Override
	public void onResume() 
	{
		super.onResume();

	}
	
	private List<GuidedAction> getActionsList() {
		List<GuidedAction> actions = new ArrayList<GuidedAction>();
		
		
		// The ids 1 and 2 must match the test in onGuidedActionClicked, and only purchase mode
		// gives the buttons descriptions.
		actions.add(
				new CustomGuidedAction.Builder(getActivity())
				.id(1)
				.title(getContext().getString(R.string.generic_btn_yes))
				.description(needPurchase?getContext().getString(R.string.ppv_confirm_purchase):"").build());
		actions.add(
				new CustomGuidedAction.Builder(getActivity())
				.id(2)
				.title(getContext().getString(R.string.generic_btn_no))
				.description(needPurchase?getContext().getString(R.string.ppv_cancel_purchase):"").build());
		
		return actions;
	}	

	/**
	 * All three setters are read only when the view, guidance and actions are created, so they
	 * must be called before the fragment is shown.
	 */
	public void SetPpvUiManager(PpvUiMgr manager)
	{
		mPpvUiMgr = manager;
	}
	
	public void SetPpvProgram(CommonInfo program)
	{
		ppvToBePurchased = program;
	}
	
	public void SetIsPpvPurchase(boolean isPurchase)
	{
		needPurchase = isPurchase;
	}
}
