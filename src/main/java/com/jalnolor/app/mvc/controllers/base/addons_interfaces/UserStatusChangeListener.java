/*
 * Single callback telling a listener that the user has logged out.
 */
package com.jalnolor.app.mvc.controllers.base.addons_interfaces;

public interface UserStatusChangeListener {
    void UserHasLoggedOut();
}
