/*
 * Contract for models that restore their state from an Android Bundle and save it back into one.
 */
package com.jalnolor.app.mvc.model.global;

import android.os.Bundle;

public interface BundleSupportInModel {

    void populateDataFromBundle(Bundle savedInstanceState);

    void saveDataToBundle(Bundle toSave);

}
