/*
 * Shows the locally stored user details (first name, last name, email, phone) and the marketing
 * consent on an editable screen, and sends each change to the server. Tapping a field opens an
 * edit dialog; onSubmitField validates the edited LocalDetail, normalizes the phone number and
 * sends it as a Customer through UserApiController, and the consent checkbox sends its flag the
 * same way. Each request ends either in handleSuccess, which stores the details and updates the
 * global user state, or in handleError; both then redraw the screen. The localDetail field carries
 * the sent details from the request to handleSuccess, and disposables holds the requests until
 * onDestroy.
 */
package com.jalnolor.app.mvc.controllers.local_details_icon

import android.os.Bundle
import android.text.InputType
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton

import androidx.appcompat.app.AlertDialog

import com.jalnolor.app.R
import com.jalnolor.app.mvc.controllers.base.BaseFragment
import com.jalnolor.app.mvc.controllers.base.activity.AppContainerActivity
import com.jalnolor.app.mvc.controllers.local_details_icon.db.LocalDetail
import com.jalnolor.app.mvc.controllers.local_details_icon.dialog.EditFieldDialogFragment
import com.jalnolor.app.mvc.controllers.local_details_icon.dialog.EditFieldDialogFragmentListener
import com.jalnolor.app.mvc.controllers.local_details_icon.service.LocalDetailsIconService
import com.jalnolor.app.mvc.model.global.prefs.UserAppendix
import com.jalnolor.app.mvc.model.global.prefs.ValuesAppendix
import com.jalnolor.app.mvc.network.yp_request.Consents
import com.jalnolor.app.mvc.network.yp_request.Customer
import com.jalnolor.app.mvc.network.yp_users.UserApiController
import com.jalnolor.app.mvc.services.PreferencesManager
import com.jalnolor.app.mvc.views.base.editfield.EditFieldView
import com.jalnolor.app.mvc.views.base.editfield.EditFieldViewListener

import dmax.dialog.SpotsDialog

import io.reactivex.disposables.CompositeDisposable

import java.util.regex.Pattern

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import retrofit2.HttpException

/**
 * Acts as its own listener for the edit fields, the edit dialog, the discard button and the
 * consent checkbox, so most overrides below are those callbacks.
 */
class LocalDetailsEditIconFragment : BaseFragment(), EditFieldViewListener, EditFieldDialogFragmentListener, View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    /**
     * The inflated root, kept so handleSuccess and handleError can fill it again after a request
     * ends; null before onCreateView.
     */
    private var frag: View? = null
    /**
     * The spinner shown while an update runs; showLoadingAnimation replaces it and dismissDialog
     * closes it.
     */
    private var loadingDialog: SpotsDialog? = null
    // The updates under way, dropped when the screen is destroyed.
    private val disposables = CompositeDisposable()
    /**
     * Set just before each update request and read by handleSuccess, so it must be assigned before
     * any success callback runs or reading it throws.
     */
    lateinit var localDetail: LocalDetail

    /**
     * Argument key set to true when the discard flow replaces this screen with signup.
     */
    private val spawnedEditIconTag = "spawnedEditIcon"

    /**
     * A field's dialog title paired with its current value; the value is null when populate was
     * given no details.
     */
    class LocalDetailResource(val title: String, val data: String?)


    /**
     * Fields are filled only when the service already has stored details; otherwise the layout is
     * returned empty, with no listeners attached.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        frag = inflater.inflate(R.layout.local_details_icon, container, false)

        val item = service.item
        if (item != null) {
            populate(frag, item)
        }

        return frag
    }

    internal val userApiController = UserApiController(true)

    /**
     * Built on first use, which needs the fragment attached to a context; using it earlier throws
     * NullPointerException.
     */
    internal val service by lazy {
        LocalDetailsIconService(context ?: throw NullPointerException())
    }

    /**
     * Keyed by EditFieldView id; filled by populate and read by onEditFieldButtonTap to find the
     * tapped field's title and current value.
     */
    private var localDetailResourceMap: Map<Int, LocalDetailResource> = HashMap()

    /**
     * Rebuilt from item on each populate so dialogs open with the latest values; after
     * handleSuccess, for example, the email entry holds the address just sent.
     */
    private fun updateLocalDetailResourceMap(item: LocalDetail?): Map<Int, LocalDetailResource> {
        val map: MutableMap<Int, LocalDetailResource> = HashMap()

        map[R.id.textview_localdetails_firstname_data] = LocalDetailResource(getString(R.string.local_details_first_name), item?.firstName)
        map[R.id.textview_localdetails_lastname_data] = LocalDetailResource(getString(R.string.local_details_last_name), item?.lastName)
        map[R.id.textview_localdetails_email_data] = LocalDetailResource(getString(R.string.local_details_email_address), item?.emailAddress)
        map[R.id.textview_localdetails_phone_data] = LocalDetailResource(getString(R.string.local_details_phone_number), item?.phoneNumber)

        localDetailResourceMap = map

        return map
    }

    /**
     * Writes each value into its field and registers this fragment as that field's listener, then
     * sets the checkbox.
     */
    private fun populate(root: View?, item: LocalDetail?) {

        for ((key, value) in updateLocalDetailResourceMap(item)) {
            val field = root?.findViewById(key) as EditFieldView?
            field?.setText(value.data)
            field?.setListener(this)
        }

        // Because the listener is attached before isChecked is set, setting it can call
        // onCheckedChanged, which sends nothing when the state matches the stored consent, as it
        // does when populate is given the stored details.
        val checkBox = root?.findViewById(R.id.checkbox_localdetailsmarketing) as CheckBox?
        checkBox?.setOnCheckedChangeListener(this)
        // Requires a non-null item; onCreateView only calls this once the service has one, and
        // the updates that end in handleSuccess or handleError start from a stored one.
        checkBox?.isChecked = item!!.marketingConsent
    }

    override fun GetTopLeftButtonType() = AppContainerActivity.MenuTopLeftButtonType.X

    override fun GetToolbarTitle(): String {

        return getString(R.string.local_details_title)
    }

    /**
     * Ids missing from the map are ignored. The keyboard follows the field: an email layout for
     * the address, the phone pad for the number, plain text for the names.
     */
    override fun onEditFieldButtonTap(fieldId: Int) {
        val resource = localDetailResourceMap[fieldId]

        if (resource != null) {
            val inputType = when (fieldId) {
                R.id.textview_localdetails_email_data -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                R.id.textview_localdetails_phone_data -> InputType.TYPE_CLASS_PHONE
                else -> InputType.TYPE_CLASS_TEXT
            }
            val fragment = EditFieldDialogFragment.newInstance(fieldId, resource.title, resource.data, inputType)
            // The dialog reports back through onSubmitField with the same fieldId.
            fragment.show(childFragmentManager, "editDialog")
        }

    }

    /**
     * A null value does nothing. The work runs on the main thread because it reads and shows views
     * and dialogs.
     */
    override fun onSubmitField(dialog: androidx.fragment.app.DialogFragment, fieldId: Int, newValue: String?) {
        if (newValue != null) {

            GlobalScope.launch(Dispatchers.Main) {

                // Requires stored details. The edit is applied to the full record before the
                // checks, so validation sees all four values together.
                localDetail = service.item!!

                when (fieldId) {
                    R.id.textview_localdetails_firstname_data -> localDetail.firstName = newValue
                    R.id.textview_localdetails_lastname_data -> localDetail.lastName = newValue
                    R.id.textview_localdetails_email_data -> localDetail.emailAddress = newValue
                    R.id.textview_localdetails_phone_data -> localDetail.phoneNumber = newValue
                    else -> localDetail.firstName = "DAH"
                }

                // Checks run in order (empty fields, then phone, then email); the first failure
                // becomes the message of the dialog in the catch block, and no request is sent.
                try {

                    if (localDetail.firstName.isEmpty() || localDetail.lastName.isEmpty() || localDetail.emailAddress.isEmpty() || localDetail.phoneNumber.isEmpty()) {
                        throw Exception(getString(R.string.local_details_edit_error_dialog_empty_fields_error))
                    }
                    // The phone number needs at least ten characters and must match the pattern:
                    // 0501234567 and +972501234567 pass, while 031234567 fails on length even
                    // though the pattern alone would accept it.
                    if (localDetail.phoneNumber.length < 10 || !phonePattern.matcher(localDetail.phoneNumber).matches()) {
                        throw Exception(getString(R.string.local_details_edit_error_dialog_phonenumber_empty_error))
                    }
                    if (!emailPattern.matcher(localDetail.emailAddress).matches()) {
                        throw Exception(getString(R.string.local_details_edit_error_dialog_emailaddress_format_error))
                    }

                    // Numbers already containing +972 are sent as they are; 00972501234567 lacks
                    // it but, at 14 characters, comes back from formatPhoneNumber unchanged.
                    if (!localDetail.phoneNumber.contains("+972")) {
                        localDetail.phoneNumber = formatPhoneNumber(localDetail.phoneNumber)
                    }

                    showLoadingAnimation(this@LocalDetailsEditIconFragment.getString(R.string.my_jalnolor_update_message))

                    // A missing token is sent as an empty string, and the server's answer decides
                    // the outcome.
                    val token = PreferencesManager.getInstance().getAccessToken() ?: ""
                    val customer = createCustomer(localDetail)

                    // Retries the update up to three times while the server answers 401
                    disposables.add(userApiController
                        .updateUser(token, customer)
                        .retry(3) { throwable -> throwable is HttpException && throwable.code() == 401 }
                        .subscribe({ handleSuccess(dialog) }, { t -> handleError(dialog, t) }))
                } catch (throwable: Exception) {
                    // Only validation failures reach here; request failures go to handleError
                    // through the subscription.
                    presentInfoDialog(getString(R.string.local_details_edit_error_dialog_title), throwable.message ?: "Unknown")
                }

            }

        }
    }

    /**
     * dialog is null when the request came from the checkbox, so only the spinner closes.
     */
    internal fun handleError(dialog: androidx.fragment.app.DialogFragment?, err: Throwable?) {

        dismissDialog()

        dialog?.dismiss()

        // The stored details, which the failed update left unchanged, are shown again (the
        // consent checkbox included) and the user is told.
        populate(frag, service.item)
        presentInfoDialog(getString(R.string.local_details_edit_error_dialog_title), getString(R.string.my_jalnolor_error_unknown_error_message))

        Log.e("yesplanet", "updated failed" + err?.message)

    }


    /**
     * Order matters: the spinner closes, the accepted details are stored, the global user appendix
     * and the activity's user status are rebuilt from them, and only then is the screen redrawn
     * and the edit dialog closed.
     */
    internal fun handleSuccess(dialog: androidx.fragment.app.DialogFragment?) {

        dismissDialog()

        // Persists localDetail, which onSubmitField or onCheckedChanged set before sending.
        service.addItemSync(localDetail)

        val appendix = UserAppendix.formatUser(localDetail)
        UserAppendix.setGlobalInstance(appendix)

        (activity as AppContainerActivity).ConfigureAppCurrentUserStatus(true, appendix, true)

        populate(frag, localDetail)

        dialog?.dismiss()
    }


    /**
     * Only the marketing checkbox is handled. Both branches flip the stored flag, keep the details
     * for handleSuccess and send them with no dialog, so success and error only redraw the screen;
     * a state equal to the stored consent sends nothing.
     */
    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {

        if (buttonView == null) throw NullPointerException()

        val marketingCheckBoxID = R.id.checkbox_localdetailsmarketing

        when (buttonView.id) {
            marketingCheckBoxID -> {

                val localDetail = service.item
                if (isChecked) {
                    if (localDetail == null) throw NullPointerException()
                    if (!localDetail.marketingConsent) {
                        showLoadingAnimation(getString(R.string.my_jalnolor_update_message))

                        localDetail.marketingConsent = true
                        // As with the field edit, handleSuccess stores the consent locally once
                        // the server accepts it.
                        this.localDetail = localDetail

                        val token = PreferencesManager.getInstance().getAccessToken() ?: ""
                        val customer = createCustomer(this.localDetail)

                        disposables.add(userApiController
                            .updateUser(token, customer)
                            .subscribe({ handleSuccess(null) }, { t -> handleError(null, t) }))
                    }
                } else {
                    if (localDetail == null) throw NullPointerException()
                    if (localDetail.marketingConsent) {
                        showLoadingAnimation(getString(R.string.my_jalnolor_update_message))

                        localDetail.marketingConsent = false
                        this.localDetail = localDetail

                        val token = PreferencesManager.getInstance().getAccessToken() ?: ""
                        val customer = createCustomer(this.localDetail)

                        disposables.add(userApiController
                            .updateUser(token, customer)
                            .subscribe({ handleSuccess(null) }, { t -> handleError(null, t) }))
                    }
                }
            }
            else ->
                {
                    // nop
                }
        }
    }

    /**
     * Copies the four fields into a new request body and puts the consent into a new Consents
     * object.
     */
    internal fun createCustomer(localDetail: LocalDetail): Customer {
        val customer = Customer()
        customer.firstName = localDetail.firstName
        customer.lastName = localDetail.lastName
        customer.email = localDetail.emailAddress
        customer.phoneNumber = localDetail.phoneNumber
        customer.consents = Consents()
        customer.consents.marketingConsent = localDetail.marketingConsent

        return customer
    }

    /**
     * Needs the fragment attached to an activity; the single button only closes the dialog.
     */
    internal fun presentInfoDialog(title: String, message: String) {

        val builder = AlertDialog.Builder(activity ?: throw NullPointerException(), R.style.AlertDialogCustom)

        builder.setTitle(title)
                .setMessage(message)
                .setPositiveButton(getString(R.string.local_details_edit_error_dialog_dismiss), null)
                .show()

    }

    companion object {

        /**
         * Starts with an empty arguments bundle so that onClick can write into it.
         */
        fun newInstance(): LocalDetailsEditIconFragment {
            val fragment = LocalDetailsEditIconFragment()
            fragment.arguments = Bundle()
            return fragment
        }

        /**
         * Shared-preferences key for whether local details exist; set to false when they are
         * discarded.
         */
        const val LOCAL_DETAILS_EXIST_TAG = "LOCAL_DETAILS_EXIST_TAG"
    }


    override fun onClick(v: View?) {
        // Asks the user to confirm discarding the stored details before switching to the signup screen

        val builder = AlertDialog.Builder(context ?: throw NullPointerException(), R.style.AlertDialogCustom)
            .setTitle(getString(R.string.local_details_discard_details_dialog_title))
            .setMessage(getString(R.string.local_details_discard_details_dialog_message))

        // Only the button slots change with the locale: for Hebrew, approve takes the neutral slot
        // and dismiss the positive one, and elsewhere the reverse. The approve action is the same
        // in both.
        if (ValuesAppendix.LAN_LOCALE_CODE == "he") {
            // Approving deletes the stored details, clears the flag in shared preferences, marks
            // the arguments and replaces this screen with the signup fragment.
            builder.setNeutralButton(getString(R.string.local_details_discard_details_dialog_approve)) { _, _ ->
                service.deleteItem()
                retainActivityInterface().GetAppSharedPreferences().edit().putBoolean(LOCAL_DETAILS_EXIST_TAG, false).apply()
                arguments!!.putBoolean(spawnedEditIconTag, true)
                val frag = LocalDetailsSignupIconFragment()
                retainActivityInterface().CommitMainTransactionDefault(frag)
            }
                .setPositiveButton(getString(R.string.local_details_discard_details_dialog_dismiss), null)
                .show()
        } else {
            // Same approve action as the Hebrew branch, placed in the positive slot.
            builder.setPositiveButton(getString(R.string.local_details_discard_details_dialog_approve)) { _, _ ->
                service.deleteItem()
                retainActivityInterface().GetAppSharedPreferences().edit().putBoolean(LOCAL_DETAILS_EXIST_TAG, false).apply()
                arguments!!.putBoolean(spawnedEditIconTag, true)
                val frag = LocalDetailsSignupIconFragment()
                retainActivityInterface().CommitMainTransactionDefault(frag)
            }
                .setNeutralButton(getString(R.string.local_details_discard_details_dialog_dismiss), null)
                .show()
        }
    }

    /**
     * Does nothing once the view is gone. The key listener consumes every key, so back cannot
     * close the spinner while a request runs.
     */
    internal fun showLoadingAnimation(message: String?) {
        if (view != null) {
            // A spinner still showing (a second tap before the first one's appeared) is closed
            // before its reference is replaced.
            loadingDialog?.dismiss()
            loadingDialog = SpotsDialog(view!!.context, message, R.style.userLoadingDialogTheme)
            loadingDialog?.setOnKeyListener { _, _, _ -> true }
            loadingDialog?.show()
        }
    }

    /**
     * Skips when the fragment is detached, and closes the spinner only if it is showing.
     */
    private fun dismissDialog() {
        if (isAdded) {
            if (loadingDialog != null) {
                if (loadingDialog?.isShowing == true) {
                    loadingDialog?.dismiss()
                }
            }
        }
    }

    internal val emailPattern: Pattern = Pattern.compile("^[^@:]+@[^@:]+\\.[^@:]+$")
    /**
     * Accepts an optional +972, 00972 or 972 prefix with an optional dash, or a leading 0. The
     * prefix is followed by one of 2, 3, 4, 8 or 9, or by a 5 or 7 plus one more digit, then an
     * optional dash and seven digits.
     */
    internal val phonePattern: Pattern = Pattern.compile("^((\\+|00)?972\\-?|0)(([23489]|[57]\\d)\\-?\\d{7})$")

    /**
     * Keeps only digits, spaces, parentheses and plus signs. Only results of ten characters or
     * fewer lose one leading 0 and get the +972 prefix.
     */
    internal fun formatPhoneNumber(phoneNumber: String): String {

        var phoneNumber = phoneNumber.replace("[^0-9 ()+]".toRegex(), "")

        val ret = StringBuilder()

        // Example: "050-123 4567" is stripped to "050123 4567" (11 chars) and kept as is, while
        // "050-1234567" becomes "0501234567" (10 chars), drops the leading 0 and returns
        // "+972501234567"; "03-1234567" likewise returns "+97231234567".
        if (phoneNumber.length <= 10) {

            if (phoneNumber.startsWith("0")) {
                phoneNumber = phoneNumber.substring(1)
            }

            ret.append("+972")
        }

        ret.append(phoneNumber)

        return ret.toString()
    }

    override fun CallBackPress(isBackPress: Boolean): Boolean {
        return false
    }

    override fun onDestroy() {
        // A response that comes after this would reach a detached fragment; its spinner closes.
        disposables.dispose()
        dismissDialog()
        super.onDestroy()
    }
}
