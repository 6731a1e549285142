/*
 * Declares the two calls the book-by-time controller makes on its view: attach the list adapter
 * and scroll it to the top.
 */
package com.jalnolor.app.mvc.controllers.book_by_time;

import androidx.recyclerview.widget.RecyclerView;

import com.jalnolor.app.mvc.views.base.MVCViewBaseDelegate;

public interface BookByTimeViewReceiveActions extends MVCViewBaseDelegate {

    void ConnectAdapterToRecycler(RecyclerView.Adapter adapter);

	void scrollRecyclerToTop();

}
