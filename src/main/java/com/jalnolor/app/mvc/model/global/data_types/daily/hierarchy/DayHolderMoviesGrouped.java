/*
 * Top level of the daily hierarchy: dt, the movies for it, each split into attribute groups of
 * screens, and a flag for cutoff screens. All three are final references, though list contents can
 * still change.
 */
package com.jalnolor.app.mvc.model.global.data_types.daily.hierarchy;

import java.util.List;

public class DayHolderMoviesGrouped{

    public final int dt;
    public final List<MovieHolderAttributeGrouped> moviesForDay;
    public final boolean isContainingCutoffScreens;

    public DayHolderMoviesGrouped(int dt, List<MovieHolderAttributeGrouped> moviesForDay, boolean isContainingCutoffScreens) {
        this.dt = dt;
        this.moviesForDay = moviesForDay;
        this.isContainingCutoffScreens = isContainingCutoffScreens;
    }
}
