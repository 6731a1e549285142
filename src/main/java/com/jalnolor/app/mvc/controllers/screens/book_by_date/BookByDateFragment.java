package com.jalnolor.app.mvc.controllers.screens.book_by_date;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalnolor.app.R;
import com.jalnolor.app.mvc.controllers.screens.ScreensTypeFragment;
import com.jalnolor.app.mvc.model.global.data_types.Cinema;
import com.jalnolor.app.mvc.model.global.data_types.Screen;
import com.jalnolor.app.mvc.model.pages.book_by_date.ScreensTypeModel;
import com.jalnolor.app.mvc.views.book_by_date.BookByDateView;

public class BookByDateFragment extends ScreensTypeFragment {

    //region Constructor
    public static BookByDateFragment newInstance(Cinema cinema, String optionalFilmCode, String preselectedFilter) {
        BookByDateFragment fragment = new BookByDateFragment();
        Bundle args = new Bundle();
        // The shared helper writes the cinema, film code and filter so the base class can read them
        // back from the arguments.
        ScreensTypeFragment.injectScreensTypeFragmentPropertiesToBundle(args, cinema, optionalFilmCode, preselectedFilter);
        fragment.setArguments(args);

        return fragment;
    }
    //endregion


    //region Fragment lifecycle
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Create the MVCView:
        mvcView = new BookByDateView(inflater, container);

        //Getting the passed bundle
        Bundle bundle = this.getArguments();
        // With no arguments no model is created and no screenings are requested, so the view stays
        // empty.
        if (bundle != null) {
            //Setting the model
            model = new ScreensTypeModel(getArguments(), this);
            //Setting initial data
            createInitialData(getArguments());

            //Requesting screenings data
            buildAndRequestScreeningsDataIfNeeded();
        }

        return mvcView.getRootView();
    }

    @Override
    public String GetToolbarTitle() {
        return getString(R.string.homepage_book_tickets_by_date);
    }

    @Override
    protected boolean isSupportingGlobalExpandState() {
        // This screen has no global expand state, but it does offer the date selection button.
        return false;
    }

    @Override
    protected boolean shouldAllowDateSelectionButton() {
        return true;
    }

    @Override
    public void screenSelected(Screen screening, String filmTitle) {
        // This override only forwards to the base class.
        super.screenSelected(screening, filmTitle);
    }
    //endregion
}
