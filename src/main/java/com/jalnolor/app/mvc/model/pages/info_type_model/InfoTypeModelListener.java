/*
 * Callback through which the info-type models hand back fetched items with their grouped attribute
 * codes, or a failure message.
 */
package com.jalnolor.app.mvc.model.pages.info_type_model;

import com.jalnolor.app.mvc.model.global.data_types.appendix.InfoTypeMethods;

import java.util.List;

public interface InfoTypeModelListener {
    <T extends InfoTypeMethods> void ReceivedValues(List<T> values, List<String> groupedAttributes);
    /**
     * The shown models pass true only for an empty result, and false for network or database
     * failures.
     */
    void FailedToFetchValues(int stringResId, boolean shouldBePriority);
}
