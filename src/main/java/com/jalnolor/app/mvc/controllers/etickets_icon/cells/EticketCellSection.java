/*
 * Presents one e-ticket as a single-row section of a sectioned RecyclerView and reports taps on
 * it. The row's view holder is bound with the ticket's film code, name, formatted date and time,
 * and the RTL flag, with this section as its click handler. A click passes the ticket to the
 * listener, which is held weakly.
 */
package com.jalnolor.app.mvc.controllers.etickets_icon.cells;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.jalnolor.app.R;
import com.jalnolor.app.mvc.model.global.data_types.Eticket;
import com.jalnolor.app.mvc.views.etickets_icon.cells.EticketCellView;

import io.github.luizgrp.sectionedrecyclerviewadapter.StatelessSection;

import java.lang.ref.WeakReference;

public class EticketCellSection extends StatelessSection implements View.OnClickListener {

    private Eticket currentEticket;
    private boolean isRtlLanguage;
    /**
     * Held weakly so that a section kept in an adapter does not keep the listening fragment alive;
     * once the listener is collected, clicks do nothing.
     */
    private WeakReference<EticketRecyclerListener> weakListener;

    public EticketCellSection(Eticket eticket, boolean shouldFlipImagesForRTLLanguage, EticketRecyclerListener listener) { super(R.layout.eticket_item);
        this.currentEticket = eticket;
        this.isRtlLanguage = shouldFlipImagesForRTLLanguage;
        this.weakListener = new WeakReference<>(listener);
    }

    @Override
    public RecyclerView.ViewHolder getItemViewHolder(View view) {
        return new EticketCellView(view);
    }

    @Override
    public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((EticketCellView)holder).bind(currentEticket.getFilmCode(), currentEticket.getEventName(), currentEticket.getEventDateInFormat(), currentEticket.getEventTimeInFormat(), isRtlLanguage, this, 0);
    }

    @Override
    public void onClick(View view) {
        EticketRecyclerListener listener = weakListener.get();
        if (listener != null) {
            listener.eticketSelected(currentEticket);
        }
    }

    @Override
    public int getContentItemsTotal() {
        // Each section holds exactly one row.
        return 1;
    }

    public interface EticketRecyclerListener {
        void eticketSelected(Eticket eticket);
    }
}
