/*
 * Android Handler that holds its owning model delegate only through a weak reference, so queued
 * messages do not keep the delegate reachable; subclasses must expect get() to return null.
 */
package com.jalnolor.app.mvc.model.global;

import android.os.Handler;

import java.lang.ref.WeakReference;

public class ModelHandler extends Handler {

    protected final WeakReference<MVCModelBaseDelegate> mParentReference;

    public ModelHandler(MVCModelBaseDelegate parent){
        this.mParentReference = new WeakReference<>(parent);
    }

}
