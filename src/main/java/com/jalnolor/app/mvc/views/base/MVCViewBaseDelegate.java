/*
 * Exposes the root View of an MVC view through one method.
 */
package com.jalnolor.app.mvc.views.base;

import android.view.View;

public interface MVCViewBaseDelegate {
    View getRootView();
}
