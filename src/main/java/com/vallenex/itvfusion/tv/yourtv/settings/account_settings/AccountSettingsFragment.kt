/*
 * Shows account settings as one Leanback row and opens the matching screen when an entry is
 * clicked. On resume, it fetches the session's home data through a promise that is held until the
 * view is destroyed. It then builds the row once from the enum entries, dropping disabled ones and
 * sometimes log out. Clicks lead to profile editing, the account chooser or the
 * credential-forgetting step. setExpand passes expansion through, but passes collapse only when
 * row scaling is enabled.
 */
package com.vallenex.itvfusion.tv.yourtv.settings.account_settings

import android.content.Intent
import android.os.Bundle

import androidx.leanback.app.GuidedStepSupportFragment
import androidx.leanback.app.RowsSupportFragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.OnItemViewClickedListener
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.Row
import androidx.leanback.widget.RowPresenter

import com.vallenex.android.ItvSession
import com.vallenex.android.ManagerHolder
import com.vallenex.android.backoffice.UserAccountObject
import com.vallenex.android.utils.Functions
import com.vallenex.android.utils.ItvLog
import com.vallenex.android.utils.async.Promise
import com.vallenex.itvfusion.tv.yourtv.R
import com.vallenex.itvfusion.tv.yourtv.SingleActivity
import com.vallenex.itvfusion.tv.yourtv.login.user.LoginCheckMasterPINFragment
import com.vallenex.itvfusion.tv.yourtv.settings.ForgetCredentialsFragment
import com.vallenex.itvfusion.tv.yourtv.settings.ProfileSettingsFragment
import com.vallenex.itvfusion.tv.yourtv.widget.CustomListRowPresenter

import java.util.Arrays

class AccountSettingsFragment : RowsSupportFragment(), OnItemViewClickedListener {
    companion object {
        const val TAG = "AccountSettingsFragment"
    }

    var managerHolder: ManagerHolder? = null

    /**
     * Tracks the promise subscribed in loadData so that onDestroyView can drop it.
     */
    private val hopes = Promise.Holder(Promise.Fragile.from(this))
    private var accountSettings: ArrayObjectAdapter? = null

    private var rowScalingEnabled = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupComponents()
    }

    override fun onDestroyView() {
        // Pending promises are dropped before the view is torn down, so the arrival callback does
        // not fill a destroyed view.
        hopes.drop()
        super.onDestroyView()
    }

    private fun setupComponents() {
        rowScalingEnabled = resources.getBoolean(R.bool.row_scaling_enabled)
        // This outer adapter holds rows; fillAdapter adds a single ListRow that carries the
        // setting items.
        accountSettings = ArrayObjectAdapter(CustomListRowPresenter(activity, 3, false))
        adapter = accountSettings
    }

    override fun onResume() {
        super.onResume()
        val activity = activity
        val intent = activity!!.intent
        // Replacing the quick-settings intent means a later resume no longer sees that data
        // string.
        if (intent != null && "content://settings/quick" == intent.dataString) {
            //consume intent
            activity.intent = Intent()
        }
        loadData()
    }

    private fun loadData() {
        // The size check keeps loading to once: after fillAdapter adds its row, later resumes skip
        // the fetch.
        if (isAdded && accountSettings?.size() == 0) {
            hopes.hold(ItvSession.getInstance().home())
                    .subscribe(object : Promise.UICallback<ManagerHolder?>(this) {
                        override fun onArrival(managerHolder: ManagerHolder?) {
                            this@AccountSettingsFragment.managerHolder = managerHolder
                            fillAdapter()
                            // The host is told the data is ready only after the row has been
                            // added.
                            mainFragmentAdapter.getFragmentHost().notifyDataReady(mainFragmentAdapter)
                        }

                        override fun onError(cause: Exception) {
                            ItvLog.d(TAG, "Won't resume  because of error", cause)
                        }
                    })
        }
    }

    fun fillAdapter() {
        val adapter = ArrayObjectAdapter(AccountSettingPresenter())
        val filterOutDisabled = Functions.F1<Boolean, AccountSetting> { accountSetting -> accountSetting.enabled }
        val accSettings: MutableList<AccountSetting> = ArrayList(Arrays.asList(*AccountSetting.entries.toTypedArray()))
        // Log out is removed on managed devices. On other devices it is removed only when the
        // login data reports MAC login for OTT; a null holder or null login data keeps it.
        Functions.filter(filterOutDisabled, accSettings).apply {
            if(!ItvSession.getInstance().isMangedDevice) {
                if(managerHolder?.loginData?.isLoginWithMacForOtt == true) remove(AccountSetting.LOG_OUT)
            }
            else{
                remove(AccountSetting.LOG_OUT)
            }
            adapter.addAll(0, this)
        }
        accountSettings?.add(ListRow(null, adapter))
        // The click listener is registered only once the row exists.
        this@AccountSettingsFragment.onItemViewClickedListener = this@AccountSettingsFragment
    }

    override fun onItemClicked(itemViewHolder: Presenter.ViewHolder?, item: Any?, rowViewHolder: RowPresenter.ViewHolder?, row: Row?) {
        // The cast throws for any item that is not an AccountSetting, and each of the three
        // entries has its own branch.
        when (item as AccountSetting) {
            AccountSetting.MY_PROFILE -> {
                openEditAccount()
            }

            AccountSetting.USER_SETTINGS -> {
                (activity as SingleActivity?)?.showAccountChooserOnTop("")
            }

            AccountSetting.LOG_OUT -> {
                (activity as SingleActivity?)?.addGuidedStepFragmentInContainer(ForgetCredentialsFragment())
            }
        }
    }

    fun openEditAccount() {
        val currentUser = ItvSession.getInstance().sessionData.currentAccount
        val users = getUserAccounts()
        val fragmentManager = requireActivity().supportFragmentManager
        val initialDefaultUser = initialDefaultUser
        val pin = initialDefaultUser?.pin
        // currentAccount is asserted non-null. An account that needs no login and is not primary
        // goes straight to profile settings. Otherwise the master PIN check comes first. Both
        // routes receive the PIN of the first account, or null when there are no accounts.
        val fragment: GuidedStepSupportFragment = if (!currentUser!!.isLoginRequired && !currentUser.isPrimaryAcc) {
            ProfileSettingsFragment.newInstance(currentUser, pin, users)
        } else {
            LoginCheckMasterPINFragment.newInstance(pin, currentUser, null, users, this.initialDefaultUser)
        }
        GuidedStepSupportFragment.add(fragmentManager, fragment)
    }

    private fun getUserAccounts(): List<UserAccountObject> {
        return ItvSession.getInstance().users.accounts
    }

    /**
     * Each read builds a new wrapper of the first user account, created with the flag true. It
     * returns null when the account list is empty.
     */
    private val initialDefaultUser: UserAccountObject?
        get() {
            val accounts = getUserAccounts()
            return if (!accounts.isEmpty()) UserAccountObject(accounts[0], true) else null
        }

    override fun setExpand(expand: Boolean) {
        // A collapse request is ignored unless row scaling is enabled, while an expand request
        // always reaches the superclass.
        if (rowScalingEnabled || expand) {
            super.setExpand(expand)
        }
    }
}
