/*
 * View actions the fragment calls, adding a label setter and a recycler layout switch to the
 * shared sectioned actions.
 */
package com.jalnolor.app.mvc.controllers.films_icon;

import com.jalnolor.app.mvc.controllers.base.tab_shared.SectionedViewReceiveActions;

public interface FilmsIconViewMethods extends SectionedViewReceiveActions {

    void setMoreInformationLabel(String text);
    /**
     * The fragment passes 0 while showing film cells and 1 for a single loading or message cell.
     */
    void ChangeRecyclerLayoutManager(int layoutType);
    
}
