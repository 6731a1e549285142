/*
 * Runs a sign-up screen: it reads the form, checks the fields in a fixed order and shows the first
 * failure in a dialog. When all checks pass, it shows a non-cancellable spinner, gets a SafetyNet
 * reCAPTCHA token and sends the request with that token through userApiController. A successful
 * sign-up stores the returned user, sets a preference flag, updates the container's current-user
 * status and pops this screen. Every exit path from the request (success, server error or
 * reCAPTCHA failure) closes the spinner. The privacy sentence carries two tappable phrases that
 * push a BookingIconFragment with the matching page.
 */
package com.jalnolor.app.mvc.controllers.local_details_icon

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import com.jalnolor.app.R
import com.jalnolor.app.mvc.controllers.base.BaseFragment
import com.jalnolor.app.mvc.controllers.base.activity.AppContainerActivity
import com.jalnolor.app.mvc.controllers.booking_icon.BookingIconFragment
import com.jalnolor.app.mvc.controllers.local_details_icon.service.LocalDetailsIconService
import com.jalnolor.app.mvc.model.global.prefs.UserAppendix
import com.jalnolor.app.mvc.network.yp_request.UserRequest
import com.jalnolor.app.mvc.network.yp_users.UserApiController
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.safetynet.SafetyNet
import dmax.dialog.SpotsDialog
import io.reactivex.disposables.CompositeDisposable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import mehdi.sakout.fancybuttons.FancyButton
import retrofit2.HttpException
import java.util.regex.Pattern

/**
 * The submit button is the only view given this listener, so onClick ignores its View argument.
 */
class LocalDetailsSignupIconFragment : BaseFragment(), View.OnClickListener {

    //region Properties


    var userApiController = UserApiController(true)
    /**
     * Each showLoadingAnimation dismisses the dialog this refers to before replacing it, so at
     * most one dialog shows.
     */
    private var loadingDialog: SpotsDialog? = null
    // The sign-up under way, dropped when the screen is destroyed.
    private val disposables = CompositeDisposable()
    /**
     * Log tag used only by the reCAPTCHA failure listener.
     */
    private val TAG = "Singup-Recaptch"

    /**
     * Needs at least eight characters and any three of four classes: upper case, lower case,
     * digit, or one of @$!%*?&. For example, "abcDEF12" passes on upper, lower and digit, while
     * "abcdefgh" fails.
     */
    private val passwordPattern : Pattern = Pattern.compile("^((?=.*[A-Z])(?=.*[a-z])(?=.*\\d)|(?=.*[a-z])(?=.*\\d)(?=.*[@\$!%*?&])|(?=.*[A-Z])(?=.*\\d)(?=.*[@\$!%*?&])|(?=.*[A-Z])(?=.*[a-z])(?=.*[@\$!%*?&])).{8,}\$")

    private val emailPattern : Pattern = Pattern.compile("^[^@:]+@[^@:]+\\.[^@:]+\$")

    /**
     * Accepts an optional +972, 00972 or 972 prefix (each may end in a dash) or a leading 0. After
     * that comes one of 2, 3, 4, 8 or 9, or 5 or 7 plus one more digit, then an optional dash and
     * seven digits.
     */
    private val phonePattern : Pattern = Pattern.compile("^((\\+|00)?972\\-?|0)(([23489]|[57]\\d)\\-?\\d{7})\$")

    /**
     * Built on first use, which is in handleSuccess; activity!! makes that first use fail if the
     * fragment is detached by then.
     */
    private val service: LocalDetailsIconService by lazy {
        LocalDetailsIconService(activity!!.application)
    }
    //endregion

    //region Override Fun
    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.local_details_edit_icon,
                container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.findViewById<FancyButton>(R.id.button_localdetailsedit_submit).setOnClickListener(this)
        val textView: TextView = view.findViewById(R.id.textview_localdetailsprivacy)
        bindPrivacyLinks(textView)

    }

    //endregion

    //region Private Fun
    private fun bindPrivacyLinks(view: TextView) {
        // Each setSpan below runs right after its append, so length minus the phrase length marks
        // exactly the phrase just added.
        val spanTxt = SpannableStringBuilder(
            "הריני מאשר/ת כי קראתי והבנתי את "
        )
        spanTxt.append("מדיניות הפרטיות")
        spanTxt.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                openLink(
                    getString(R.string.local_details_privacy_policy_url),
                    getString(R.string.local_details_privacy_policy)
                )
            }
        }, spanTxt.length - "מדיניות הפרטיות".length, spanTxt.length, 0)
        // The separating space is appended between the two setSpan calls, so it belongs to neither
        // link.
        spanTxt.append(" ")
        spanTxt.append("ותנאי השימוש.")
        spanTxt.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                openLink(
                    getString(R.string.local_details_terms_url),
                    getString(R.string.local_details_terms_text)
                )
            }
        }, spanTxt.length - "ותנאי השימוש.".length, spanTxt.length, 0)
        // Without LinkMovementMethod the TextView does not pass taps to the ClickableSpans.
        view.movementMethod = LinkMovementMethod.getInstance()
        view.setText(spanTxt, TextView.BufferType.SPANNABLE)
    }

    private fun openLink(link: String, header: String) {
        // Shows the page in a BookingIconFragment with a GET request and uses the header as its
        // title argument.
        retainActivityInterface().CommitMainTransaction(
            BookingIconFragment.newInstance(
                link,
                BookingIconFragment.RequestMethod.GET,
                header,
                0,
                0,
                null,
                false
            ),
            R.animator.slide_in_bottom,
            R.animator.fade_out,
            R.animator.fade_in,
            R.animator.slide_out_bottom
        )
    }

    //endregion

    //region CallBacks

    override fun GetToolbarTitle(): String {
        return getString(R.string.local_details_edit_title)
    }

    override fun GetTopLeftButtonType(): AppContainerActivity.MenuTopLeftButtonType {
        return AppContainerActivity.MenuTopLeftButtonType.X
    }

    override fun onClick(v: View?) {
        // The body runs on the main dispatcher, so the view lookups below happen on the UI thread.
        retainActivityInterface().HideKeyboard()
        GlobalScope.launch(Dispatchers.Main) {
            val firstName =
                requireView().findViewById<EditText>(R.id.textview_localdetailsedit_firstname_data).text?.toString()
                    ?: ""
            val lastName =
                requireView().findViewById<EditText>(R.id.textview_localdetailsedit_lastname_data).text?.toString()
                    ?: ""
            val email =
                requireView().findViewById<EditText>(R.id.textview_localdetailsedit_email_data).text?.toString()
                    ?: ""
            val emailRepeat =
                requireView().findViewById<EditText>(R.id.textview_localdetailsedit_email_repeat_data).text?.toString()
                    ?: ""
            val phoneNumber =
                requireView().findViewById<EditText>(R.id.textview_localdetailsedit_phone_data).text?.toString()
                    ?: ""
            val password =
                requireView().findViewById<EditText>(R.id.textview_localdetailsedit_password_data).text?.toString()
                    ?: ""

            val isPrivacyAccepted = requireView().findViewById<CheckBox>(R.id.checkbox_localdetailsprivacy).isChecked

            val isSelected = requireView().findViewById<CheckBox>(R.id.checkbox_localdetailsprivacy).isChecked
            // Each check throws an Exception whose message is the localized error text. The catch
            // hands it to handleError, so only the first failing check is reported.
            try {

                if(firstName.isEmpty() || lastName.isEmpty()){
                    throw Exception(getString(R.string.local_details_edit_error_dialog_name_error))
                }

                if(!isPrivacyAccepted){
                    throw Exception(getString(R.string.local_details_edit_error_dialog_terms_error))
                }

                // The length check comes before the pattern. For example, "031112222" fits the
                // pattern but has nine characters, so it is rejected. "0521112223" passes, while
                // "0501234567" is rejected because it contains "1234567".
                if(phoneNumber.isEmpty() || phoneNumber.length < 10 || !phonePattern.matcher(phoneNumber).matches() || phoneNumber.contains("1234567"))
                {
                    throw Exception(getString(R.string.local_details_edit_error_dialog_phonenumber_empty_error))
                }

                // The two addresses are compared exactly, including case, and this runs before the
                // format check.
                if(email != emailRepeat){
                    throw Exception(getString(R.string.local_details_edit_error_dialog_emailaddress_repeat_error))
                }

                if(!emailPattern.matcher(email).matches()){
                    throw Exception(getString(R.string.local_details_edit_error_dialog_emailaddress_format_error))
                }

                if(password.isEmpty() || password.length < 8 || !passwordPattern.matcher(password).matches()){
                    throw Exception(getString(R.string.local_details_edit_error_dialog_password_error))
                }

                // The raw input was validated; only the normalized form from formatPhoneNumber is
                // sent.
                val userRequest = UserRequest(
                    firstName,
                    lastName,
                    email,
                    formatPhoneNumber(phoneNumber),
                    password,
                    isSelected
                )
                // After this point the spinner is closed by handleSuccess, by handleError, or by
                // the reCAPTCHA failure listener.
                showLoadingAnimation(getString(R.string.my_jalnolor_login_message))
                runReCaptcha(userRequest)
            } catch (e: Exception) {
                handleError(e)
            }
        }
    }

    private fun runReCaptcha(userRequest: UserRequest){
        val SITE_KEY = "YOUR_RECAPTCHA_SITE_KEY"
        SafetyNet.getClient(requireActivity()).verifyWithRecaptcha(SITE_KEY)
            .addOnSuccessListener { response ->
                // Indicates communication with reCAPTCHA service was
                // successful.
                val userResponseToken = response.getTokenResult()
                // The sign-up request is sent only when the token is non-null and non-empty.
                if (response.getTokenResult()?.isNotEmpty() == true) {
                    // The error is wrapped in a new Exception, so in handleError the original
                    // throwable is e.cause, which is what lets the HttpException branch match.
                    disposables.add(userApiController.signup(
                        userRequest,
                        userResponseToken
                    )
                        .subscribe({ user ->
                            handleSuccess(user)

                        }, { e ->
                            handleError(java.lang.Exception(e))
                        }))
                }
            }
            .addOnFailureListener { e->
                dismissDialog()
                // For an ApiException, the log shows the readable name of the status code.
                if (e is ApiException) {
                    val statusCode = e.statusCode
                    Log.d(
                        TAG, "Error: " +
                                CommonStatusCodes.getStatusCodeString(statusCode)
                    )
                } else {
                    Log.d(TAG, "Error: ${e.message}")
                }
            }
    }

    /**
     * Keeps only digits, spaces, parentheses and '+'. Input of up to 10 characters is treated as
     * local and gets "+972" in front, and a leading "0" loses its zero. For example,
     * "050-1234567" becomes "0501234567", then "501234567", then "+972501234567", and
     * "03-1234567" becomes "+97231234567". Longer input such as "+972501234567" passes through
     * unchanged.
     */
    private fun formatPhoneNumber(phoneNumber: String): String {

        // Dashes and other punctuation are stripped before the length test, so "050-1234567"
        // counts as ten characters.
        var formattedPhone = phoneNumber.replace("[^0-9 ()+]".toRegex(), "")
        var formattedString = StringBuilder()
        if (formattedPhone.length <= 10) {

            if (formattedPhone.startsWith("0")) {
                formattedPhone = formattedPhone.substring(1)
            }

            formattedString.append("+972")
        }

        formattedString.append(formattedPhone)

        return formattedString.toString()
    }

    /**
     * Runs from the signup subscription. Storing through the service and setting
     * LOCAL_DETAILS_EXIST_TAG come before the container is told about the user, and the back-stack
     * pop comes last.
     */
    fun handleSuccess(user: UserAppendix) {
        service.addItem(user)
        dismissDialog()
        retainActivityInterface().GetAppSharedPreferences().edit()
            .putBoolean("LOCAL_DETAILS_EXIST_TAG", true).apply()
        retainActivityInterface().ConfigureAppCurrentUserStatus(
            true,
            user,
            true
        )
        // Removes this sign-up screen and returns to the previous fragment.
        fragmentManager!!.popBackStack()
    }

    /**
     * Validation exceptions have no cause, so they reach the last branch and show their own
     * message. Network failures arrive wrapped, so an HTTP error body containing "Already" gets a
     * fixed message instead.
     */
    private fun handleError(e: Throwable) {
        dismissDialog()

        val cause = e.cause
        if (cause is HttpException) {
                // errorBody().string() consumes the body, so it is read only once here.
                val error = cause.response()?.errorBody()?.string()
            if (error!!.contains("Already")) {
                presentInfoDialog(getString(R.string.local_details_edit_error_dialog_title),
                    "המשתמש כבר קיים במערכת")

            } else {
                presentInfoDialog(getString(R.string.local_details_edit_error_dialog_title),
                    e.message ?: "")
            }
        } else
            presentInfoDialog(getString(R.string.local_details_edit_error_dialog_title),
                e.message ?: "")
    }

    /**
     * The positive button has no listener, so tapping it only closes the dialog.
     */
    private fun presentInfoDialog(title : String, message: String){

        AlertDialog.Builder(activity,
            R.style.AlertDialogCustom)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(getString(R.string.local_details_edit_error_dialog_dismiss), null)
            .show()
    }

    private fun showLoadingAnimation(message : String){

        // A spinner is only shown while the fragment has a view, because the dialog is built from
        // that view's context.
        if (view != null) {
            loadingDialog?.dismiss()
            loadingDialog = SpotsDialog(
                view!!.context,
                message,
                R.style.userLoadingDialogTheme
            )

            // The listener returns true for every key, including back, so the user cannot cancel
            // the spinner while sign-up is running.
            loadingDialog!!.setOnKeyListener(DialogInterface.OnKeyListener { dialog, keyCode, event -> true })
            loadingDialog!!.show()
        }
    }

    private fun dismissDialog() {
        // isAdded skips the dismiss once the fragment is no longer attached.
        if (this.isAdded && loadingDialog != null) loadingDialog!!.dismiss()
    }

    override fun CallBackPress(isBackPress: Boolean): Boolean {
        return false
    }

    override fun onDestroy() {
        // A response that comes after this would reach a detached fragment; its spinner closes.
        disposables.dispose()
        dismissDialog()
        val container = retainActivityInterface()
        container?.HideKeyboard()
        super.onDestroy()
    }

    //endregion
}
