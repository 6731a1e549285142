/*
 * Builds a one-row section for a sectioned RecyclerView that shows a message with an icon above it
 * and reports taps on the row to a listener. The listener is held weakly, so taps are dropped once
 * it has been collected or when none was given.
 */
package com.jalnolor.app.mvc.controllers.base.adapter.cells;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jalnolor.app.R;

import io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter;
import io.github.luizgrp.sectionedrecyclerviewadapter.StatelessSection;

import java.lang.ref.WeakReference;

public class CustomMessageCellSection extends StatelessSection implements View.OnClickListener {
    private String message;
    private int iconResource;
    private WeakReference<CustomMessageCellSectionListener> weakListener;

    public CustomMessageCellSection(String _message, int _iconResource, CustomMessageCellSectionListener _listener) {
        super(R.layout.custom_message_cell);

        message = _message;
        iconResource = _iconResource;
        weakListener = new WeakReference<>(_listener);
    }

    /**
     * Uses a default icon and no listener, so taps on this row do nothing.
     */
    public CustomMessageCellSection(String _message) {
        this(_message, R.drawable.menu_3_face, null);
    }

    @Override
    public RecyclerView.ViewHolder getItemViewHolder(View view) {
        return new SectionedRecyclerViewAdapter.EmptyViewHolder(view);
    }

    @Override
    public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
        TextView textView = holder.itemView.findViewById(R.id.message_text);
        textView.setText(message);
        // The icon goes in the top slot, so it is drawn above the text at its own size.
        textView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, iconResource, 0, 0);
        holder.itemView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {

        CustomMessageCellSectionListener listener = weakListener.get();
        if (listener != null) {
            listener.onCustomMessageActionButtonTapped();
        }
    }

    @Override
    public int getContentItemsTotal() {
        // One row, whatever the message.
        return 1;
    }
}
