/*
 * Callbacks through which the by-date screenings model reports back: a failure with a message
 * code, the full grouped schedule with server time and attribute codes, or an attribute-filtered
 * subset.
 */
package com.jalnolor.app.mvc.model.pages.book_by_date;

import com.jalnolor.app.mvc.model.global.data_types.DayHolder;
import com.jalnolor.app.mvc.model.global.data_types.daily.hierarchy.DayHolderMoviesGrouped;

import java.util.List;

public interface BookByDateModelListener {
    /**
     * errorCode receives a string resource id, such as the ones ScreensTypeModel.handleError picks
     * by tag.
     */
    void FailedToReceiveScreenings(int errorCode);
    void ReceivedScreenings(List<DayHolderMoviesGrouped> sectionedMovies, long serverCurrentTime, List<DayHolder> sectionedDaysAvailable, List<String> attributes);
    void receiveAttributeApplyingModelResults(List<DayHolderMoviesGrouped> sectionedMovies, List<DayHolder> sectionedMoviesAvailable, boolean isCutoff);
}
