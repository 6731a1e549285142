/*
 * Inflates a screen layout holding one vertical list and lets a controller work it through
 * BookByTimeViewReceiveActions. The controller takes the root view to attach, hands over the
 * adapter that fills the list, and can jump back to the first row.
 */
package com.jalnolor.app.mvc.views.book_by_time;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalnolor.app.R;
import com.jalnolor.app.mvc.controllers.book_by_time.BookByTimeViewReceiveActions;

public class BookByTimeView implements BookByTimeViewReceiveActions {

    private final View frag;
    private final RecyclerView whatsOnRecycler;

    public BookByTimeView(LayoutInflater inflater,
                          ViewGroup container) {
        // attachToRoot is false, so the caller attaches the returned root itself; the container
        // only supplies layout parameters and the context used for the layout manager.
        frag = inflater.inflate(R.layout.whats_now_main_layout,
                container, false);

        whatsOnRecycler = frag.findViewById(R.id.main_recycler);
        whatsOnRecycler.setLayoutManager(new LinearLayoutManager(container.getContext(),
                LinearLayoutManager.VERTICAL,
                false));
    }

    @Override
    public View getRootView() {
        return frag;
    }

    @Override
    public void ConnectAdapterToRecycler(RecyclerView.Adapter adapter) {
        whatsOnRecycler.setAdapter(adapter);
    }

    @Override
    public void scrollRecyclerToTop() {
        whatsOnRecycler.scrollToPosition(0);
    }
}
