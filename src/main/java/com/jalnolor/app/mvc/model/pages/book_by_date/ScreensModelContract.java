/*
 * Operations the by-date screen asks of its model, alongside Bundle save and restore: load a
 * cinema's screenings, optionally for one movie, find a day's index by timestamp, and filter
 * grouped days by attribute.
 */
package com.jalnolor.app.mvc.model.pages.book_by_date;

import com.jalnolor.app.mvc.model.global.BundleSupportInModel;
import com.jalnolor.app.mvc.model.global.data_types.Cinema;
import com.jalnolor.app.mvc.model.global.data_types.daily.hierarchy.DayHolderMoviesGrouped;

import java.util.List;

public interface ScreensModelContract extends BundleSupportInModel {
    void requestScreenings(Cinema cinema, String movieCode);
    int findInputDayInSectionedMoviesInputList(List<DayHolderMoviesGrouped> input, long day);
    void filterOnlyToSelectedAttribute(List<DayHolderMoviesGrouped> inputMoviesByDates, String selectedWorkingAttribute, boolean isCutoffAttributeSelected);
}
