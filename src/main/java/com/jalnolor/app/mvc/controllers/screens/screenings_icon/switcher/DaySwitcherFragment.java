/*
 * Shows one day's header, with the formatted date and optional previous and next buttons, and
 * passes taps back to the controller that owns the pager. The adapter must call
 * SetInitialDataByTheAdapter and ConnectListener before the view is built, because onCreateView
 * reads the stored position, page count and date text. The controller is held only through a weak
 * reference, so taps that arrive after it has been released are silently dropped.
 */
package com.jalnolor.app.mvc.controllers.screens.screenings_icon.switcher;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.jalnolor.app.R;
import com.jalnolor.app.mvc.model.global.prefs.ValuesAppendix;
import com.jalnolor.app.mvc.views.base.DateSharedMethods;
import com.jalnolor.app.mvc.views.screening_icon.switcher.DaySwitcherView;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class DaySwitcherFragment extends Fragment implements View.OnClickListener{
    /**
     * Stays null until ConnectListener runs, and being weak it does not keep the controller alive.
     */
    private WeakReference<DatesSwitcherReceiveActions> callbackInterfaceWeak;

    private final SimpleDateFormat dayFormat = new SimpleDateFormat("EEEE, dd MMMM yyyy",new Locale(ValuesAppendix.LAN_LOCALE_CODE));

    private String dateInFormat;
    private int pagePosition;
    private int totalPagesLength;

    /**
     * The timestamp arrives in seconds and is multiplied by 1000 to get milliseconds before it is
     * formatted as weekday, day, month name and year.
     */
    public void SetInitialDataByTheAdapter(int position, long timestampInSeconds,int totalSize) {
        pagePosition = position;
        dateInFormat = DateSharedMethods.formatWorkDayForGivenTimestamp(timestampInSeconds*1000l,"EEEE, dd MMMM yyyy");
        totalPagesLength = totalSize;
    }

    public void ConnectListener(DatesSwitcherReceiveActions actions) {

        callbackInterfaceWeak = new WeakReference<>(actions);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {

        // Previous shows on every page except the first, and next on every page except the last.
        // With three pages, position 0 gets only next and position 2 gets only previous. With one
        // page or none, neither button shows.
        boolean hasPreButton = totalPagesLength > 1 ?
                pagePosition != 0 :
                false;

        boolean hasNextButton = totalPagesLength > 1 ?
                pagePosition != totalPagesLength - 1 :
                false;

        DaySwitcherView daySwitcherView = new DaySwitcherView(
                inflater,
                parent,
                dateInFormat,
                hasPreButton,
                hasNextButton,this
        );
        return daySwitcherView.getRootView();
    }

    @Override
    public void onClick(View v) {
        // Any NullPointerException is swallowed here, so the tap does nothing. This covers a
        // released controller and a listener that was never connected.
        try {
            switch (v.getId()) {
                case R.id.date_title:
                    retainControllerInterface().openDateSelectionDialog();
                    break;
                case R.id.pre_button:
                    // The direction is signed: -1 moves the pager back one day and +1 moves it
                    // forward one.
                    retainControllerInterface().MovePage(-1);
                    break;
                case R.id.next_button:
                    retainControllerInterface().MovePage(+1);
                    break;
            }
        }catch (NullPointerException ignored){}
    }
    /**
     * Turns a cleared weak reference into an exception, so the single catch in onClick handles
     * every case where no controller is available.
     */
    private DatesSwitcherReceiveActions retainControllerInterface()throws NullPointerException{
        DatesSwitcherReceiveActions controller = callbackInterfaceWeak.get();
        if (controller == null){
            throw new NullPointerException("");
        }
        return controller;
    }

     /**
      * Implemented by the pager's owner: one call opens date selection, the other shifts the pager
      * by the signed direction.
      */
     public interface DatesSwitcherReceiveActions{
        public void openDateSelectionDialog();
        public void MovePage(int direction);
    }
}
