/*
 * Receives a request to show the day at the given position.
 */
package com.jalnolor.app.mvc.views.book_by_date;

public interface ScreensInputListener {
    public void setNewDayByPosition(int position);
}
