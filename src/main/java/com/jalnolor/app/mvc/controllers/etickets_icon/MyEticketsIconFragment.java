/*
 * Lists e-tickets grouped into user tickets and guest tickets, with pull-to-refresh and a
 * last-update stamp. onCreateView builds a new view each time but creates the model and adapter
 * only until a fetch succeeds, so a loaded list survives view recreation. The model answers
 * through receiveListOfEtickets or failedToFetchListOfEtickets, and both rebuild the adapter's
 * sections. The static shouldUpdateEticketsOnAppear flag lets other code force a reload the next
 * time the view is created. Tapping a ticket cell calls eticketSelected, which opens the details
 * screen.
 */
package com.jalnolor.app.mvc.controllers.etickets_icon;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.jalnolor.app.R;
import com.jalnolor.app.mvc.controllers.base.BaseFragment;
import com.jalnolor.app.mvc.controllers.base.activity.AppContainerActivity;
import com.jalnolor.app.mvc.controllers.base.adapter.cells.CustomMessageCellSection;
import com.jalnolor.app.mvc.controllers.book_by_time.cells.CustomLabelCellSection;
import com.jalnolor.app.mvc.controllers.eticket_details.EticketDetailsIconFragment;
import com.jalnolor.app.mvc.controllers.etickets_icon.cells.EticketCellSection;
import com.jalnolor.app.mvc.model.global.data_types.Eticket;
import com.jalnolor.app.mvc.model.global.prefs.UserAppendix;
import com.jalnolor.app.mvc.model.global.prefs.ValuesAppendix;
import com.jalnolor.app.mvc.model.pages.etickets_icon.MyEticketsIconModel;
import com.jalnolor.app.mvc.model.pages.etickets_icon.MyEticketsIconModelListener;
import com.jalnolor.app.mvc.views.etickets_icon.MyEticketsIconView;

import io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MyEticketsIconFragment extends BaseFragment implements MyEticketsIconModelListener,
        SwipeRefreshLayout.OnRefreshListener, EticketCellSection.EticketRecyclerListener{

    /**
     * Static, so every instance shares it; it is read and cleared in onCreateView only once data
     * has already loaded.
     */
    public static boolean shouldUpdateEticketsOnAppear = false;

    MyEticketIconViewMethods view;
    MyEticketsIconModel model;
    SectionedRecyclerViewAdapter adapter;
    private SharedPreferences sharedPreferences;

    /**
     * Set on the first successful fetch. It decides whether onCreateView reuses the model and
     * adapter, and whether a fetch error shows as a snackbar or replaces the list.
     */
    private boolean initialDataWasRetrievedSuccessfully = false;

    public MyEticketsIconFragment() {
    }

    @Override
    public boolean isDrawerLocked() {
        return true;
    }

    @Override
    public boolean CallBackPress(final boolean isBackPress) {
        return false;
    }

    @Override
    public AppContainerActivity.MenuTopLeftButtonType GetTopLeftButtonType() {
        return AppContainerActivity.MenuTopLeftButtonType.BACK;
    }

    @Override
    public String GetToolbarTitle() {

        return getString(R.string.my_jalnolor_eticket_button);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        view = new MyEticketsIconView(inflater, container, UserAppendix.isLoggedIn);
        view.bindRefreshListener(this);

        sharedPreferences = getActivity().getSharedPreferences("JalnolorPref", Context.MODE_PRIVATE);

        // Until a fetch succeeds, every new view creates a fresh model and adapter and starts a
        // non-forced request.
        if (!initialDataWasRetrievedSuccessfully) {
            model = new MyEticketsIconModel(getResources(), sharedPreferences, this);
            adapter = new SectionedRecyclerViewAdapter();
            view.toggleRefreshStatus(true);
            model.requestListOfEtickets(false);
        } else {
            if (shouldUpdateEticketsOnAppear) {
                shouldUpdateEticketsOnAppear = false;
                view.toggleRefreshStatus(true);
                // Clears the stale rows so the spinner shows over an empty list while reloading.
                adapter.removeAllSections();
                adapter.notifyDataSetChanged();
                model.requestListOfEtickets(false);
            }
        }

        // Attached on every call because the view object is new even when the adapter is reused.
        view.setAdapter(adapter);
        if (UserAppendix.isLoggedIn) {
            bindTicketsLastUpdate();
        }

        return view.getRootView();
    }

    @Override
    public void receiveListOfEtickets(List<Eticket> receivedEtickets, boolean wasForcedFetch) {
        // Results can arrive after the fragment is detached, when getString and view updates would
        // throw, so such results are dropped.
        if (isAdded()) {
            initialDataWasRetrievedSuccessfully = true;

            List<Eticket> userEtickets = new ArrayList<>();
            List<Eticket> guestEtickets = new ArrayList<>();

            // Tickets with a non-null user id go to the user group and the rest to guests; for
            // example, ids set, null, null give one user row and two guest rows, each group under
            // its own label.
            for (Eticket eticket : receivedEtickets) {
                if (eticket.getUserId() != null) {
                    userEtickets.add(eticket);
                } else {
                    guestEtickets.add(eticket);
                }
            }

            adapter.removeAllSections();
            if (userEtickets.size() > 0) {
                adapter.addSection(new CustomLabelCellSection(getString(R.string.my_eticket_user_etickets)));
                for (Eticket eticket : userEtickets) {
                    // Each ticket is its own one-row section, and images flip when the app
                    // language code is "he".
                    adapter.addSection(new EticketCellSection(eticket, ValuesAppendix.LAN_LOCALE_CODE.equals("he"), this));
                }
            }

            if (guestEtickets.size() > 0) {
                adapter.addSection(new CustomLabelCellSection(getString(R.string.my_eticket_guest_etickets)));
                for (Eticket eticket : guestEtickets) {
                    adapter.addSection(new EticketCellSection(eticket, ValuesAppendix.LAN_LOCALE_CODE.equals("he"), this));
                }
            }

            // A single message row appears only when both groups are empty.
            if (userEtickets.size() == 0 && guestEtickets.size() == 0) {
                adapter.addSection(new CustomMessageCellSection(getString(R.string.my_etickets_no_etickets)));
            }

            view.toggleRefreshStatus(false);
            adapter.notifyDataSetChanged();

            if (UserAppendix.isLoggedIn) {
                bindTicketsLastUpdate();
            }
        }
    }

    @Override
    public void failedToFetchListOfEtickets(String message) {
        if (isAdded()) {
            // Once data has loaded, the list is kept and the error shows briefly; before that, the
            // error becomes the only row.
            if (initialDataWasRetrievedSuccessfully) {
                view.showSnackBarWithMessage(message);
            } else {
                adapter.removeAllSections();
                adapter.addSection(new CustomMessageCellSection(message));
                adapter.notifyDataSetChanged();
            }
            view.toggleRefreshStatus(false);
        }
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh asks for a forced fetch, unlike the non-forced requests made by
        // onCreateView.
        model.requestListOfEtickets(true);
    }

    @Override
    public void eticketSelected(Eticket eticket){
        retainActivityInterface().CommitMainTransactionDefault(EticketDetailsIconFragment.newInstance(eticket, false));
    }

    private void bindTicketsLastUpdate() {
        // Formats the stored last-update time of user tickets as day/month/two-digit year and
        // 24-hour time, in the app language's locale.
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yy HH:mm:ss", new Locale(ValuesAppendix.LAN_LOCALE_CODE));
        String lastUpdateDateString = dateFormat.format(ValuesAppendix.TypesCycle.USER_ETICKETS_LAST_UPDATE.getLastUpdateTime(sharedPreferences));

        view.setLastUpdateTime(getString(R.string.my_etickets_last_update, lastUpdateDateString));
    }

}
