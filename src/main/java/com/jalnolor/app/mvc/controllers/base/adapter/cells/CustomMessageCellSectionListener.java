/*
 * Receives taps on a custom message row.
 */
package com.jalnolor.app.mvc.controllers.base.adapter.cells;

public interface CustomMessageCellSectionListener {
    void onCustomMessageActionButtonTapped();
}
