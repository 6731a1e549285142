/*
 * Stand-in for mehdi.sakout.fancybuttons.FancyButton (the library is not served here), written
 * from the app's callers: a centred, clickable text button. Layouts give it plain android:
 * attributes (text, textColor, background); the code calls setText, setTextColor,
 * setBackgroundColor, setFocusBackgroundColor and setEnabled.
 */
package mehdi.sakout.fancybuttons;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * The library's FancyButton is a LinearLayout with its own text and icon views, styled through its
 * fancy: attributes. This one is a TextView, so only android: attributes and TextView behaviour
 * apply.
 */
public class FancyButton extends TextView {

    private Integer backgroundColor;
    private Integer focusBackgroundColor;

    public FancyButton(Context context) {
        this(context, null);
    }

    public FancyButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setClickable(true);
        setFocusable(true);
    }

    @Override
    public void setBackgroundColor(int color) {
        backgroundColor = color;
        applyBackground();
    }

    /** The colour shown while the button is pressed or focused. */
    public void setFocusBackgroundColor(int color) {
        focusBackgroundColor = color;
        applyBackground();
    }

    private void applyBackground() {
        if (backgroundColor == null) {
            return;
        }
        StateListDrawable states = new StateListDrawable();
        if (focusBackgroundColor != null) {
            states.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(focusBackgroundColor));
            states.addState(new int[]{android.R.attr.state_focused}, new ColorDrawable(focusBackgroundColor));
        }
        states.addState(new int[]{}, new ColorDrawable(backgroundColor));
        setBackground(states);
    }
}
