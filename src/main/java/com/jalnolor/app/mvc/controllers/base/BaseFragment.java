/*
 * Shared base for fragments hosted by an activity that implements LinkedToActivity. Arguments
 * carry the embedding flag and the sort filter in, attach keeps a weak reference to the activity
 * interface, and onStart (unless embedded) pushes this fragment's toolbar, sort, search, custom
 * button and drawer settings, which come from overridable defaults. Sort choices come back through
 * receiveAttributeSelectionFromDialog and are written into the arguments, so
 * populateBaseFragmentProperties restores them after recreation. onResume sends a screen name to
 * the activity's analytics. The class also counts checks to decide when to show a login
 * confirmation dialog, and builds that dialog with the buttons swapped for the "he" locale.
 */
package com.jalnolor.app.mvc.controllers.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.jalnolor.app.R;
import com.jalnolor.app.mvc.application.AppModelGuidedMethods;
import com.jalnolor.app.mvc.application.AppModelResponsesListener;
import com.jalnolor.app.mvc.controllers.base.activity.AppContainerActivity;
import com.jalnolor.app.mvc.controllers.base.activity.appendix.LinkedToActivity;
import com.jalnolor.app.mvc.controllers.base.addons_interfaces.LoginConfirmationDialogListener;
import com.jalnolor.app.mvc.model.global.prefs.UserAppendix;
import com.jalnolor.app.mvc.model.global.prefs.ValuesAppendix;
import com.jalnolor.app.mvc.model.global.tealium.TealiumData;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public abstract class BaseFragment extends Fragment implements LinkedToActivity.SearchAndSortControlsInterface {

    /**
     * Read from the arguments under AVAILABLE_ATTRIBUTES_BUNDLE_KEY, so it is null until
     * addAvailableAttributesToBundle has stored a list there.
     */
    protected List<String> availableAttributes;
    private final static String AVAILABLE_ATTRIBUTES_BUNDLE_KEY = "available_attributes_bundle_key";

    /**
     * Held weakly so the fragment does not keep the activity reachable. retainActivityInterface
     * rebuilds it from getActivity() when the referent has been cleared.
     */
    protected WeakReference<LinkedToActivity> linkedToActivity;

    /**
     * When true, onStart skips all activity setup and AttachActivityInterface leaves
     * linkedToActivity unassigned.
     */
    protected boolean isEmbeddedInContainer = false;
    /**
     * "AST" is also the fallback in injectBaseFragmentPropertiesToBundle and
     * populateBaseFragmentProperties, so all three defaults must stay in step.
     */
    public String selectedFilter = "AST";
    protected int selectedFilterPosition = 0;

    protected String toolbarTitle = "";

    protected final String BOOKING_SPAWN_EVENT_KEY = "Booking spawned";

    protected final String LOGIN_CONFIRMATION_DIALOG_EVENT_KEY = "Login confirmation dialog";
    private final String LOGIN_CONFIRMATION_DIALOG_PRESENTED_COUNT_KEY = "LOGIN_CONFIRMATION_DIALOG_PRESENTED_COUNT_KEY";
    /**
     * Static, so every BaseFragment instance shares it. It keeps the last name sent and is left
     * unchanged when logging is skipped.
     */
    private static String lastScreenName = "Home";

    // Set when the user visible hint is delivered, forces the analytics screen log on resume
    private boolean lastUserVisibleHint = false;


    /**
     * Writes only the keys that populateBaseFragmentProperties reads. A null filter is stored as
     * "AST". Because no position or attribute list is written here, those read back as 0 and null.
     */
    public static void injectBaseFragmentPropertiesToBundle(Bundle bundle, boolean isEmbeddedInContainer, String preselectedFilter){
        bundle.putBoolean("isEmbeddedInContainer", isEmbeddedInContainer);
        bundle.putString("selectedFilter", (preselectedFilter == null) ? "AST" : preselectedFilter);
    }

    /**
     * The bundle must be non-null. AttachActivityInterface reads isEmbeddedInContainer at attach
     * time, so the flag only affects attachment if this runs before onAttach.
     */
    protected void populateBaseFragmentProperties(Bundle baseFragmentBundle){
        isEmbeddedInContainer = baseFragmentBundle.getBoolean("isEmbeddedInContainer");
        availableAttributes = baseFragmentBundle.getStringArrayList(AVAILABLE_ATTRIBUTES_BUNDLE_KEY);
        selectedFilterPosition = baseFragmentBundle.getInt("selectedFilterPosition", 0);
        selectedFilter = baseFragmentBundle.getString("selectedFilter", "AST");
    }

    /**
     * getArguments() must be non-null, and the list must really be an ArrayList or the cast throws
     * ClassCastException.
     */
    protected void addAvailableAttributesToBundle(List<String> availableAttributes){
        getArguments().putStringArrayList(AVAILABLE_ATTRIBUTES_BUNDLE_KEY, (ArrayList) availableAttributes);
    }

//region Activity/Fragment LifeCycle Management
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detach the fragment's view from its parent
        View view = getView();
        if (view != null) {
            ViewParent parent = view.getParent();
            if (parent != null) {
                ((ViewGroup) parent).removeView(view);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    public void setPreTitleText(){
        toolbarTitle = "";
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Both onAttach overloads route here. The Activity overload does so only below API 23.
        AttachActivityInterface(context);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
            AttachActivityInterface(activity);
        }
    }


    /**
     * The context must implement LinkedToActivity. Otherwise the cast error is only logged and
     * linkedToActivity keeps its earlier value, which is null on a first attach.
     */
    private void AttachActivityInterface(Context context){
        // Fragments embedded in a container do not attach the activity interface themselves
        if(!isEmbeddedInContainer) {
            try {
                linkedToActivity = new WeakReference<>((LinkedToActivity) context);
            } catch (ClassCastException e) {
                Log.e("msgError", e.getMessage());
            }
        }
    }

    /**
     * Needs linkedToActivity to be non-null, that is, set by attach or SetParentInterface. If the
     * weak referent is gone, it falls back to getActivity() and re-wraps that, so it can still
     * return null when the fragment is detached.
     */
    protected LinkedToActivity retainActivityInterface(){
        LinkedToActivity retainedActivity = linkedToActivity.get();
        if(retainedActivity==null){
            retainedActivity = (LinkedToActivity) getActivity();
            linkedToActivity = new WeakReference<>(retainedActivity);
        }
        return retainedActivity;
    }

    //endregion


    protected void setModelListener(AppModelResponsesListener appModelResponsesListener) {
        ((AppModelGuidedMethods) getActivity().getApplication()).setControllerListener(appModelResponsesListener);
    }


    /**
     * Returns the Tealium page name for this class, with the toolbar title appended in brackets when one is set.
     */
    public String GetTealiumPageName(){

        // Example: if the lookup gives "Films" and toolbarTitle is "Now", the result is "Films
        // (Now)". An empty title returns "Films" unchanged.
        String tealiumPageName = GetPageNameForClassKey();
        if(!toolbarTitle.equals(""))
            tealiumPageName += String.format(" (%s)", toolbarTitle);

        return tealiumPageName;
    }

    private String GetPageNameForClassKey(){
        // The key is the fully qualified class name, so each subclass needs its own TealiumData
        // entry. A missing entry yields a readable message instead of null.
        String pageName = TealiumData.GetPageNameForKey(this.getClass().getName());

        return pageName!=null ? pageName : this.getClass().getName() + " code not found in TealiumData class.";
    }

    @Override
    public boolean getUserVisibleHint() {
        return super.getUserVisibleHint();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        lastUserVisibleHint = isVisibleToUser;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag is cleared on start and resume and set in onSaveInstanceState, so it is true
        // only between a state save and the next start or resume.
        savedInstanceStateDone = false;

        // logFragmentNameToAnalytics checks getUserVisibleHint() again itself, so a true
        // lastUserVisibleHint alone does not log unless the current hint is also true.
        if (lastUserVisibleHint || getUserVisibleHint()) {
            logFragmentNameToAnalytics();
        }
    }


    /**
     * Logs only when the host is an AppContainerActivity and the fragment is both visible and
     * user-visible. The switch matches simple class names, so a renamed subclass falls to default
     * and is logged under its raw simple name.
     */
    private void logFragmentNameToAnalytics() {
        FragmentActivity fragmentActivity = this.getActivity();

        if (fragmentActivity instanceof AppContainerActivity &&
                this.isVisible() &&
                this.getUserVisibleHint()) {
            switch (this.getClass().getSimpleName()) {
                // These two container classes return without logging and leave lastScreenName as
                // it was.
                case "HomeContainerFragment":
                    return;
                case "HomeIconFragment":
                    lastScreenName = "Home";
                    break;
                case "InitialLoadingIconFragment":
                    lastScreenName = "App Init Page";
                    break;
                case "CountrySelectionFragment":
                    lastScreenName = "Country Selection Page";
                    break;
                case "MyAccountFragment":
                    lastScreenName = "My Jalnolor";
                    break;
                case "MyJalnolorBaseFragment":
                    return;
                case "LoginPageFragment":
                    lastScreenName = "Personal Page";
                    break;
                case "BookingIconFragment":
                    lastScreenName = "Order Screening Page";
                    break;
                case "BookByDateFragment":
                    lastScreenName = "Book By Date Page";
                    break;
                case "BookByTimeFragment":
                    lastScreenName = "Book By Time Page";
                    break;
                case "CinemasIconFragment":
                    lastScreenName = "Movie Page (Available Cinemas)";
                    break;
                case "FilmsIconFragment":
                    lastScreenName = "All Movies";
                    break;
                case "ScreeningsIconFragment":
                    lastScreenName = "Movie Screening";
                    break;
                case "MyEticketsIconFragment":
                    lastScreenName = "My Etickets";
                    break;
                case "EticketDetailsIconFragment":
                    lastScreenName = "Eticket Details";
                    break;
                case "UnlimitedIconFragment":
                    lastScreenName = "Unlimited Page";
                    break;
                default:
                    lastScreenName = this.getClass().getSimpleName();
                    break;
            }

            ((AppContainerActivity) this.getActivity()).mFirebaseAnalytics.setCurrentScreen(fragmentActivity, lastScreenName, lastScreenName);
        }
    }


    /**
     * Performs base properties set up when not embedded in a container.
     * - Append the page to Tealium
     * - Set top left menu button type
     * - Set main title
     * - Register the filters callback interface
     * - Add or remove sorting, search and custom action capabilities
     * - Lock or unlock the navigation drawer
     */
    @Override
    public void onStart() {
        super.onStart();
        savedInstanceStateDone = false;

        // Each step re-enters retainActivityInterface, so a cleared reference is rebuilt on the
        // first call. The order toolbar, filters callback, sort, search, button, drawer is the
        // order the activity receives them.
        if(!isEmbeddedInContainer) {
            // Tealium Append Page
            TealiumData.AppendPage(this);

            retainActivityInterface().setTopLeftMenuActionType(GetTopLeftButtonType());

            retainActivityInterface().SetToolbar(GetToolbarTitle());

            retainActivityInterface().AddFiltersCallbackInterface(this);

            // An embedded fragment never reaches this point, so its sort state is never sent to
            // the activity.
            if(isSortingAvailable())
                retainActivityInterface().AddSortingCapabilities(selectedFilterPosition);
            else
                retainActivityInterface().RemoveSortingCapabilities();

            if(isSearchAvailable()){
                retainActivityInterface().AddSearchCapabilities(GetSearchType());
            }else{
                retainActivityInterface().RemoveSearchCapabilities();
            }

            // isCustomButtonAvailable() is called twice, so overrides must return the same value
            // both times. Removal always passes SEE_ALL, whatever button an earlier fragment
            // added.
            if(isCustomButtonAvailable()!=null)
                retainActivityInterface().AddCustomActionButton(isCustomButtonAvailable());
            else
                retainActivityInterface().RemoveCustomActionButton(LinkedToActivity.CustomActionButtonType.SEE_ALL);



            // Locking or unlocking of the Navigation Drawer
            retainActivityInterface().lockDrawer(isDrawerLocked());
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        savedInstanceStateDone = true;
    }

    /**
     * On Activity Open -
     * Specific steps need to be performed when activity is resumed.
     * This method will call for such set of instructions.
     */
    @Override
    public void onActivityResumedFragments(){
    }
    //endregion

    // region  Default methods for Properties setup

    /**
     * @return true to lock the navigation drawer.
     * */
    @Override
    public boolean isDrawerLocked(){
        // Subclasses override these defaults. Here the drawer is unlocked and there is no custom
        // button, title, search, sort or search type.
        return false;
    }

    @Override
    public LinkedToActivity.CustomActionButtonType isCustomButtonAvailable(){
        return null;
    }



    @Override
    public String GetToolbarTitle(){
        return ("");
    }




    /**
     * @return true if search is available for this fragment.
     * */
    @Override
    public boolean isSearchAvailable(){
        return false;
    }

    @Override
    public boolean isSortingAvailable(){
        return false;
    }

    @Override
    public LinkedToActivity.searchType GetSearchType(){
        return null;
    }


    // Default Value = false.
    public boolean IsPartOfHomePage(){
        return false;
    }

    // endregion

    @Override
    public boolean onQueryTextChange(String newTextDefault) {
        Log.w("newTextDefault", "def: " + newTextDefault);
        // Returns false, so the text change is reported as not handled.
        return false;
    }

    //region ***************CLIENT NON NECESSARY NON-OVERRIDEN METHODS
    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    @Override
    public void SetParentInterface(WeakReference<LinkedToActivity> linkedToActivity) {
        // Although it logs an error, it still stores the reference, and later
        // retainActivityInterface calls use it.
        Log.e("InterfaceNotImplemented", "SearchAndSortControlsInterface call SetParentInterface not implemented");
        this.linkedToActivity = linkedToActivity;
    }

    @Override
    public void SortButtonClicked() {
        Log.e("SortButtonError", "Sorting button click event not implemented error");
    }

    @Override
    public void receiveAttributeSelectionFromDialog(int selectedAttribute, String attributeSelected) {

        // Stored in the fields for GetCurrentAttrSelected and in the arguments so
        // populateBaseFragmentProperties restores the choice after recreation. Without arguments,
        // only the fields change.
        this.selectedFilterPosition = selectedAttribute;
        this.selectedFilter = attributeSelected;

        if(getArguments() != null) {
            getArguments().putInt("selectedFilterPosition", selectedAttribute);
            getArguments().putString("selectedFilter", selectedFilter);
        }

        // Runs even when embedded, so linkedToActivity must already be set, for example through
        // SetParentInterface.
        retainActivityInterface().SetSortingApplied(selectedAttribute);
    }


    @Override
    public int GetCurrentAttrSelected() {
        return selectedFilterPosition;
    }

    @Override
    public void CustomActionButtonClick() {
        Log.w("CustomActionButtonError", "Action custom not implemented");
    }
    //endregion

    private boolean savedInstanceStateDone;
    /**
     * Callers can check this before committing fragment transactions, which Android rejects once
     * state has been saved.
     */
    public boolean isSavedInstanceStateDone() {
        return savedInstanceStateDone;
    }

    @Override
    public String toString() {
        // Returns the fully qualified class name, the same key GetPageNameForClassKey looks up.
        return this.getClass().getName();
    }


    /**
     * Worked example with a threshold resource of 3: with nothing stored, the first check reads 3,
     * stores 4 and may return true. After presentLoginConfirmationDialog resets the count to 0,
     * the following checks store 1, 2 and 3, and only the third can return true.
     */
    protected boolean isLoginConfirmationDialogNeeded() {
        // The dialog is never shown for the Hebrew locale
        if (ValuesAppendix.LAN_LOCALE_CODE.equals("he")) {
            return false;
        }
        SharedPreferences appSharedPreferences = retainActivityInterface().GetAppSharedPreferences();

        int presentedCount = getResources().getInteger(R.integer.login_confirmation_dialog_presented_count);
        // The resource value doubles as the starting count when nothing is stored, so a first
        // launch already meets the threshold.
        presentedCount = appSharedPreferences.getInt(LOGIN_CONFIRMATION_DIALOG_PRESENTED_COUNT_KEY, presentedCount) + 1;

        boolean dialogIsPresented = getResources().getBoolean(R.bool.login_confirmation_dialog_is_presented);

        boolean myJalnolorIsAvailable = getResources().getBoolean(R.bool.my_jalnolor_is_available);
        boolean localDetailsIsAvailable = getResources().getBoolean(R.bool.local_details_is_available);
        boolean localDetailsExist = retainActivityInterface().GetAppSharedPreferences().getBoolean("LOCAL_DETAILS_EXIST_TAG", false);

        boolean needsLogin = myJalnolorIsAvailable && !UserAppendix.isLoggedIn;
        boolean needsLocalDetails = localDetailsIsAvailable && !localDetailsExist;

        // The count is written on every check, even when the result is false, so each call moves
        // one step toward the threshold.
        appSharedPreferences.edit().putInt(LOGIN_CONFIRMATION_DIALOG_PRESENTED_COUNT_KEY, presentedCount).apply();

        // All three must hold: the dialog is enabled, and either login or local details are
        // missing, and the count has reached the threshold.
        return dialogIsPresented && (needsLogin || needsLocalDetails) && presentedCount >= getResources().getInteger(R.integer.login_confirmation_dialog_presented_count);
    }

    
    protected void presentLoginConfirmationDialog(final LoginConfirmationDialogListener loginConfirmationDialogListener) {
        // The counter is reset before building the dialog, so it restarts even if showing fails.
        retainActivityInterface().GetAppSharedPreferences().edit().putInt(LOGIN_CONFIRMATION_DIALOG_PRESENTED_COUNT_KEY, 0).apply();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogCustom);
        builder.setTitle(getString(R.string.login_confirmation_dialog_title))
                .setMessage(getString(R.string.login_confirmation_dialog_message));

        String approveButtonTitle = getString(R.string.login_confirmation_dialog_approve_button),
               denyButtonTitle = getString(R.string.login_confirmation_dialog_deny_button);

        DialogInterface.OnClickListener approveClickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                loginConfirmationDialogListener.loginConfirmationDialogApproved();
            }
        };
        DialogInterface.OnClickListener denyClickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                loginConfirmationDialogListener.loginConfirmationDialogDenied();
            }
        };
        // For "he" the approve action sits on the negative button and deny on the positive one.
        // Each listener still calls the same callback.
        if (ValuesAppendix.LAN_LOCALE_CODE.equals("he")) {
            builder.setNegativeButton(approveButtonTitle, approveClickListener);
            builder.setPositiveButton(denyButtonTitle, denyClickListener);
        } else {
            builder.setPositiveButton(approveButtonTitle, approveClickListener);
            builder.setNegativeButton(denyButtonTitle, denyClickListener);
        }

        try {
            AlertDialog dialog = builder.create();
            // The KITKAT check implies the JELLY_BEAN_MR1 one, so this runs on API 19 and up, and
            // only for the right-to-left "he" locale. A null window throws here and is caught below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && ValuesAppendix.LAN_LOCALE_CODE.equals("he")) {
                Objects.requireNonNull(dialog.getWindow()).getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            }
            dialog.show();
        } catch (Exception e) {
            // Fallback: a right-aligned 20sp title with right and top padding replaces the
            // standard title, and builder.show() builds a new dialog without the RTL decor step.
            TextView title = new TextView(builder.getContext());
            title.setText(getString(R.string.login_confirmation_dialog_title));
            LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            titleParams.gravity = Gravity.RIGHT;
            title.setLayoutParams(titleParams);
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            title.setPadding(0,25,40,0);
            builder.setCustomTitle(title);
            builder.show();
        }
    }

}
