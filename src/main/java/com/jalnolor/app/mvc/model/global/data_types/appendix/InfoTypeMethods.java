package com.jalnolor.app.mvc.model.global.data_types.appendix;

/**
 * Effortlessly manipulating an InfoType whenever it is given as an attribute in calls.
 */
public interface InfoTypeMethods {

    void setAttributes(String[] attrs);

    /**
     * Iterated directly when grouping attribute codes, so a null array throws there.
     */
    String[] getAttributes();

    String getDatabaseQueryValue();

}
