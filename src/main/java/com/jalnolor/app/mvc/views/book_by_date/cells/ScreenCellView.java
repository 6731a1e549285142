/*
 * List row that shows one screening start time as a pill button. The constructor attaches a single
 * shared click listener, and bind sets the time, the enabled state and the matching enabled or
 * disabled look.
 */
package com.jalnolor.app.mvc.views.book_by_date.cells;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.jalnolor.app.R;

public class ScreenCellView extends RecyclerView.ViewHolder {

    private final TextView screenButton;

    public ScreenCellView(@NonNull View itemView, View.OnClickListener listener) {
        super(itemView);

        this.screenButton = itemView.findViewById(R.id.textView);
        // Set only once per holder. Which screening was tapped has to be worked out from the tag
        // that bind stores.
        this.screenButton.setOnClickListener(listener);
    }

    public void bind(String startTime, boolean isClickable, int position){
        // The position is set as a tag on the row view, not on the button that receives the click.
        itemView.setTag(position);

        this.screenButton.setText(startTime);
        this.screenButton.setEnabled(isClickable);
        Context context = itemView.getContext();
        // Both branches set the background and the text color, so a recycled row never keeps the
        // look of its previous state.
        if(!isClickable){
            this.screenButton.setBackgroundResource(R.drawable.event_pill_disabled);
            this.screenButton.setTextColor(ContextCompat.getColor(context, R.color.event_pill_disabled_text));
        }else{
            this.screenButton.setBackgroundResource(R.drawable.event_pill_enabled);
            this.screenButton.setTextColor(ContextCompat.getColor(context, R.color.white));
        }

    }
}
