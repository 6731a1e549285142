package com.jalnolor.app.mvc.model.pages.info_type_model;

import android.os.Bundle;

import com.jalnolor.app.mvc.model.global.BundleSupportInModel;
import com.jalnolor.app.mvc.model.global.MVCModelBaseDelegate;
import com.jalnolor.app.mvc.model.global.data_types.appendix.InfoTypeMethods;
import com.jalnolor.app.mvc.model.global.prefs.AttributeManipulation;
import com.jalnolor.app.mvc.model.sql.handlers.BaseHandler;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Base class for the cinema and film models. It keeps the SQL IN-clause of available ids and a
 * per-id attribute cache, and both survive a bundle save and restore.
 */
public abstract class InfoTypeIconModel extends MVCModelBaseDelegate implements BundleSupportInModel {

    private static final String CACHED_INFO_TYPE_AS_SQL_WHERE_IN_CLAUSE_BUNDLE_KEY = "model@info_type_as_sql_where_in_clause";
    private static final String CACHED_INFO_TYPE_TO_ATTRIBUTES_MAP_BUNDLE_KEY = "model@info_type_to_attribute_map_key";
    /**
     * An empty string means no list has been loaded yet. Subclasses use it to choose between the
     * database path and the network path.
     */
    String availableObjectsInSQLQuery = ""; // Contains unique ids for cinemas or movies. (in sql query format)
    private HashMap<String, String[]> cachedAttrsForAvailableValues = new HashMap<>(); // Attributes that have been assigned for particular cinema.
    /**
     * Held weakly so the model does not keep the controller alive. get() may return null.
     */
    final WeakReference<InfoTypeModelListener> controllerListenerReference;

    // Initializes class properties.
    InfoTypeIconModel(Bundle bundle, InfoTypeModelListener controllerListener) {
        // First attempt to find required values from bundle
        // they are required for composing filters that are
        // available for selected option.
        if(bundle != null) {
            // Runs before controllerListenerReference is assigned, so an override must not use the
            // listener.
            populateDataFromBundle(bundle);
        }
        // Save weak references to controller so we can pass
        // back results.
        controllerListenerReference = new WeakReference<>(controllerListener);
    }



    // Bundle state handling.
    @Override
    public void populateDataFromBundle(Bundle bundle) {
        if(bundle != null) {
            availableObjectsInSQLQuery =
                    bundle.getString(CACHED_INFO_TYPE_AS_SQL_WHERE_IN_CLAUSE_BUNDLE_KEY, "");
            try {
                // Unchecked cast. A value of a different type throws ClassCastException, which is
                // caught here. A missing key yields null.
                cachedAttrsForAvailableValues =
                        (HashMap<String, String[]>) bundle.getSerializable(CACHED_INFO_TYPE_TO_ATTRIBUTES_MAP_BUNDLE_KEY);
            } catch (ClassCastException e) {
                e.printStackTrace();
            }
            // In case restoration for map failed, just create new map so
            // no null pointer exceptions occur later.
            if (cachedAttrsForAvailableValues == null) {
                cachedAttrsForAvailableValues = new HashMap<>();
            }
        }
    }
    @Override
    public void saveDataToBundle(Bundle bundle) {
        if(bundle != null) {
            bundle.putString(CACHED_INFO_TYPE_AS_SQL_WHERE_IN_CLAUSE_BUNDLE_KEY, availableObjectsInSQLQuery);
            bundle.putSerializable(CACHED_INFO_TYPE_TO_ATTRIBUTES_MAP_BUNDLE_KEY, cachedAttrsForAvailableValues);
        }
    }



    // Get controller delegate referenced by this model.
    InfoTypeModelListener getControllerDelegate() {
        return controllerListenerReference.get();
    }



    // As soon as the Model receives list of available values it can
    // generate SQL query that the Model will use later on.
    <T extends InfoTypeMethods> void generateSQLQuery(List<T> modelList) {
        // Sets the filter that every later sorted database query uses.
        availableObjectsInSQLQuery = BaseHandler.generateValuesQuery(modelList);
    }



    // Compose list of available attributes.
    public <T extends InfoTypeMethods> List<String> buildAvailableAttributes(List<T> infoTypeModelList) {
         return AttributeManipulation.groupAvailableAttributeCodesForInfoType(infoTypeModelList);
    }



    // Replace attributes of each value in list with the cached ones.
    public <T extends InfoTypeMethods> List<T> injectCachedAttributesIntoList(List<T> models) {
        for (T model :models) {
            // Models without a cache entry get null attributes.
            model.setAttributes(cachedAttrsForAvailableValues.get(model.getDatabaseQueryValue()));
        }
        return models;
    }



    // Cache attributes of passed in values by their database query value.
    <T extends InfoTypeMethods> void populateCachedAttributesForAvailableValues(List<T> modelList) {
        // Clears first, so the cache only ever reflects the most recent list.
        cachedAttrsForAvailableValues.clear();
        for (T model :modelList) {
            cachedAttrsForAvailableValues.put(model.getDatabaseQueryValue(), model.getAttributes());
        }
    }



    // Generate list of only values that support passed in attribute.
    public <T extends InfoTypeMethods> List<T> filterValuesBasedOnSelectedAttribute(List<T> valuesList, String selectedAttribute) {
        List<T> filteredValues = new ArrayList<>();
        for (T value :valuesList) {
            boolean containsAttribute = false;
            // Loop through the value's attributes.
            for (String attribute :value.getAttributes()) {
                // getAttributes() must be non-null for every value.
                if(attribute.equals(selectedAttribute))
                    containsAttribute = true;
            }
            // Add value to list if it has selected attribute.
            if(containsAttribute) filteredValues.add(value);
        }
        // Return results.
        return filteredValues;
    }


}
