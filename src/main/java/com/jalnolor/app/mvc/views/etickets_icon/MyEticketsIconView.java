/*
 * Builds the e-ticket list screen from a layout and hands it to a controller through the
 * MyEticketIconViewMethods calls. The controller supplies the adapter and the refresh listener,
 * then drives the spinner, snackbar messages and last-update text. Pull-to-refresh is possible
 * only with connectivity, and then only while the list sits at its top, which the scroll listener
 * checks on every scroll.
 */
package com.jalnolor.app.mvc.views.etickets_icon;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.jalnolor.app.R;
import com.jalnolor.app.mvc.controllers.etickets_icon.MyEticketIconViewMethods;
import com.google.android.material.snackbar.Snackbar;

public class MyEticketsIconView implements MyEticketIconViewMethods {
    private View frag;
    private RecyclerView eticketsRecyclerView;
    private SwipeRefreshLayout swipeLayout;
    private TextView userTicketsLastUpdateTextView;
    private LinearLayoutManager mainLayoutManager;


    public MyEticketsIconView(LayoutInflater inflater, ViewGroup container, boolean hasConnectivity) {
        // root view
        this.frag = inflater.inflate(R.layout.my_etickets_icon, container, false);
        // child views
        this.eticketsRecyclerView = frag.findViewById(R.id.etickets_recyclerview);
        this.swipeLayout = frag.findViewById(R.id.swipeRefreshLayout);
        // A pull of 300 pixels is needed before the refresh listener fires.
        this.swipeLayout.setDistanceToTriggerSync(300);
        // Without connectivity the pull gesture stays off for the life of this view, because the
        // scroll listener that could turn it back on is not attached either.
        this.swipeLayout.setEnabled(hasConnectivity);
        this.userTicketsLastUpdateTextView = frag.findViewById(R.id.userTicketsLastUpdate);
        // Starts hidden; setLastUpdateTime changes only its text, not its visibility.
        this.userTicketsLastUpdateTextView.setVisibility(View.GONE);
        // layout manager
        this.mainLayoutManager = new LinearLayoutManager(container.getContext(), LinearLayoutManager.VERTICAL, false);
        this.eticketsRecyclerView.setLayoutManager(this.mainLayoutManager);
        if (hasConnectivity) setOnRecyclerScroll();
    }

    @Override
    public View getRootView() {
        return this.frag;
    }

    @Override
    public void setAdapter(RecyclerView.Adapter mainAdapter) {
        this.eticketsRecyclerView.setAdapter(mainAdapter);
    }

    @Override
    public void bindRefreshListener(SwipeRefreshLayout.OnRefreshListener listener) {
        this.swipeLayout.setOnRefreshListener(listener);
    }

    @Override
    public void toggleRefreshStatus(final boolean status) {
        // Posted to the layout's message queue, so the spinner state is applied after work already
        // queued on the UI thread instead of immediately.
        this.swipeLayout.post(new Runnable() {
            @Override
            public void run() {
                swipeLayout.setRefreshing(status);
            }
        });
    }

    @Override
    public void showSnackBarWithMessage(String message) {
        // The explicit 6000 ms duration replaces LENGTH_LONG; the action button only dismisses the
        // bar early.
        final Snackbar snackbar = Snackbar.make(this.frag, message, Snackbar.LENGTH_LONG).setDuration(6000);
        snackbar.setAction(R.string.presenter_filter_snack_action, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                snackbar.dismiss();
            }
        });
        snackbar.show();
    }

    @Override
    public void setLastUpdateTime(String time) {
        this.userTicketsLastUpdateTextView.setText(time);
    }


    // view helpers
    private void setOnRecyclerScroll() {
        this.eticketsRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Refresh is allowed only while item 0 is fully visible; as soon as any part of
                // the first item scrolls out, the swipe is disabled, so a downward pull scrolls
                // the list instead of refreshing.
                boolean checkIfFirst = mainLayoutManager.findFirstCompletelyVisibleItemPosition() == 0;
                swipeLayout.setEnabled(checkIfFirst);
            }
        });
    }

}
