/*
 * Shows a popup with OK and Not now choices, in one of two text variants chosen by a Type
 * argument, and reports the choice to a listener before dismissing itself. The hosting Context
 * must implement PushNotificationListener: onAttach takes it as the listener and throws otherwise,
 * and onDetach clears it. The type is read from the arguments in onCreate, so the fragment is
 * created through newInstance, and initView then sets texts and spacing by type.
 */
package com.jalnolor.app.mvc.views.my_jalnolor.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.jalnolor.app.R;

public class PushNotificationsFragment extends DialogFragment {

    /**
     * FIRST hides the subtext; OTHER shows a second main text, shows the subtext and pushes the OK
     * button further down.
     */
    public enum Type {FIRST, OTHER}

    /**
     * Bundle key under which the Type travels in the fragment arguments.
     */
    private static final String TYPE_PARAM = "popup_type";

    private Type mType;
    /**
     * Filled from the host in onAttach and cleared in onDetach, so a listener passed to
     * setmListener before the fragment attaches is overwritten.
     */
    private PushNotificationListener mListener;

    private Button okButton;
    private TextView notNowText, mainText, closeText, subText;
    private ImageView icon;

    /**
     * Fragments need a public no-argument constructor so the framework can re-create them; the
     * type comes back from the arguments.
     */
    public PushNotificationsFragment() {

    }

    public static PushNotificationsFragment newInstance(Type type) {
        PushNotificationsFragment fragment = new PushNotificationsFragment();
        Bundle args = new Bundle();
        args.putSerializable(TYPE_PARAM, type);
        fragment.setArguments(args);
        return fragment;
    }

    public PushNotificationListener getmListener() {
        return mListener;
    }

    public void setmListener(PushNotificationListener mListener) {
        this.mListener = mListener;
    }

    public interface PushNotificationListener {
        void onClickOk();

        void onClickNotNow();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Without arguments mType stays null, neither branch in initView runs, and the main
            // and sub texts keep whatever the layout sets.
            mType = (Type) getArguments().getSerializable(TYPE_PARAM);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_push_notifications, container, false);
        initView(view);
        return view;
    }

    private void initView(View view) {
        icon = view.findViewById(R.id.popup_icon);
        okButton = view.findViewById(R.id.popup_ok_btn);
        notNowText = view.findViewById(R.id.popup_not_now);
        closeText = view.findViewById(R.id.popup_close_text);
        mainText = view.findViewById(R.id.popup_text);
        subText = view.findViewById(R.id.popup_subtext);
        okButton.setOnClickListener(v -> onPressOk());
        notNowText.setOnClickListener(v -> onPressNotNow());
        // The close text acts exactly like Not now.
        closeText.setOnClickListener(v -> onPressNotNow());
        icon.setImageDrawable(getContext().getResources().getDrawable(R.drawable.app_logo));
        if (mType == Type.OTHER) {
            mainText.setText(getContext().getString(R.string.yesplanet_push_second_text));
            subText.setText(getContext().getString(R.string.yesplanet_popup_subtext));
            subText.setVisibility(View.VISIBLE);
            // Assumes the OK button sits in a RelativeLayout; any other parent makes this cast
            // throw ClassCastException.
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) okButton.getLayoutParams();
            // A top margin of 10 px becomes 40 px; the view is freshly inflated each time, so the
            // growth does not compound.
            lp.topMargin *= 4;
            okButton.setLayoutParams(lp);
        } else if (mType == Type.FIRST) {
            mainText.setText(getContext().getString(R.string.yesplanet_push_main_text));
            subText.setVisibility(View.INVISIBLE);
        }
        closeText.setText(getContext().getString(R.string.yesplanet_close_text));
        okButton.setText(getContext().getString(R.string.yesplanet_ok_text));
        notNowText.setText(getContext().getString(R.string.yesplanet_not_now_text));
        // Back press and outside taps cannot close it, so it only goes away through onPressOk or
        // onPressNotNow.
        setCancelable(false);
    }

    public void onPressOk() {
        if (mListener != null) {
            mListener.onClickOk();
        }
        // Dismisses even when no listener is attached.
        dismiss();
    }

    public void onPressNotNow() {
        if (mListener != null) {
            mListener.onClickNotNow();
        }
        dismiss();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof PushNotificationListener) {
            mListener = (PushNotificationListener) context;
        } else {
            // Attaching to a host that does not implement the listener fails immediately instead
            // of at the first button press.
            throw new RuntimeException(context.toString() + " must implement PushNotificationListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

}
