/*
 * Handles navigation-drawer menu selections for an activity reached through a weak reference. Each
 * selection first closes the drawer. It then either replaces the main content with one of three
 * fragments, or reads a URL string resource and passes it to the activity's OpenIntent. Unmatched
 * item ids only close the drawer.
 */
package com.common;

import android.content.res.Resources;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import com.jalnolor.app.R;
import com.jalnolor.app.mvc.controllers.base.activity.appendix.LinkedToActivity;
import com.jalnolor.app.mvc.controllers.etickets_icon.MyEticketsIconFragment;
import com.jalnolor.app.mvc.controllers.film_remainder_icon.controller.FilmsRemainderIconFragment;
import com.jalnolor.app.mvc.controllers.my_yesplanet.MyYesplanetBaseFragment;
import com.google.android.material.navigation.NavigationView;

import java.lang.ref.WeakReference;

public class NavigationDrawerEventsListener implements NavigationView.OnNavigationItemSelectedListener {
    /**
     * Held weakly so the listener does not keep the activity reachable. Once the activity is
     * collected, selections are ignored.
     */
    private final WeakReference<LinkedToActivity> weakActivity;

    public NavigationDrawerEventsListener(LinkedToActivity activity) {
        this.weakActivity = new WeakReference<>(activity);
    }

    @Override
    public boolean onNavigationItemSelected(final MenuItem item) {
        LinkedToActivity activity = weakActivity.get();
        // Returning false tells NavigationView the selection was not handled.
        if(activity == null)
            return false;

        activity.closeNavigationDrawer();

        // An empty string means no link. The fragment cases leave it empty, so no intent is opened
        // after a fragment switch.
        String linkUrlString = "";
        // The cast requires every LinkedToActivity passed in to be an AppCompatActivity. Any other
        // type throws ClassCastException here.
        Resources resources = ((AppCompatActivity)activity).getResources();
        switch (item.getItemId()) {
            case R.id.view_etickets:
                activity.CommitMainTransactionDefault(new MyEticketsIconFragment());
                break;
            case R.id.view_local_details:
                activity.CommitMainTransactionDefault(MyYesplanetBaseFragment.newInstance(false));
                break;
            case R.id.film_reminders:
                activity.CommitMainTransactionDefault(new FilmsRemainderIconFragment());
                break;
            case R.id.my_booking:
                linkUrlString = resources.getString(R.string.nav_drawer_my_booking_url);
                break;
            case R.id.accessibility_item:
                linkUrlString = resources.getString(R.string.nav_drawer_links_accessibility_url);
                break;
            case R.id.restriction_item:
                linkUrlString = resources.getString(R.string.nav_drawer_links_tos_url);
                break;
            case R.id.contact_us_item:
                linkUrlString = resources.getString(R.string.nav_drawer_links_contact_url);
                break;
            case R.id.gifts_item:
                linkUrlString = resources.getString(R.string.nav_drawer_links_gifts_url);
                break;
            case R.id.follow_facebook:
                linkUrlString = resources.getString(R.string.nav_drawer_follow_facebook_url);
                break;
            default:
                break;
        }

        // Only the URL cases reach this call. For example, the contact item resolves
        // nav_drawer_links_contact_url and opens it.
        if(!linkUrlString.equals(""))
            activity.OpenIntent(linkUrlString);

        // Returned for every item id, including unmatched ones, whenever the activity still
        // exists.
        return true;
    }
}
