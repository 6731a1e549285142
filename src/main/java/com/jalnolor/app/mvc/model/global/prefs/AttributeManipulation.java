/*
 * Collects attribute codes from info items or from screens, orders them by
 * ValuesAppendix.defaultAttrs, and formats them as display text. Both grouping methods seed the
 * list with "AST", drop duplicates in first-seen order, and finish through orderAttributes.
 * formatAttributes orders again, reverses for the Hebrew locale and maps each code through
 * AttrsType. All paths read the static defaultAttrs, so it must be set before any of them run.
 */
package com.jalnolor.app.mvc.model.global.prefs;

import android.util.Log;

import com.jalnolor.app.mvc.model.global.data_types.Screen;
import com.jalnolor.app.mvc.model.global.data_types.appendix.InfoTypeMethods;
import com.common.AttrsType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AttributeManipulation {

    public static <T extends InfoTypeMethods> List<String> groupAvailableAttributeCodesForInfoType(List<T> items){
        List<String> all_attrs = new ArrayList<>();

        // Without the default order nothing can be sorted, so an empty list comes back and only an
        // error is logged.
        if (ValuesAppendix.defaultAttrs == null){
            Log.e("NullNotSetted", "defaultAttrs not setted in the AttrList!!");
            return all_attrs;
        }
        // AST is added before any item code, so the result includes it even when no item carries
        // it.
        all_attrs.add("AST");

        if (items != null){
            for (T item : items) {
                // Each item must return a non-null array; repeated codes are skipped, so every
                // code appears once and keeps its first-seen position until ordering.
                for(String code : item.getAttributes()){
                    if (!all_attrs.contains(code)){
                        all_attrs.add(code);
                    }
                }
            }
        }

        return orderAttributes(all_attrs);
    }

    public static List<String> groupAvailableAttributeCodesForScreens(List<Screen> screens){
        List<String> all_attrs = new ArrayList<>();
        if (ValuesAppendix.defaultAttrs == null){
            Log.e("NullNotSetted", "defaultAttrs not setted in the AttrList!!");
            return all_attrs;
        }
        all_attrs.add("AST");

        if (screens != null){
            for (int i = 0; i < screens.size(); i++) {
                List<String> attrs = screens.get(i).attrs;
                // Each screen's attrs list must be non-null; the deduplication matches the
                // info-type version.
                for (int j = 0; j < attrs.size(); j++) {
                    String code = attrs.get(j);
                    if (!all_attrs.contains(code)){
                        all_attrs.add(code);
                    }
                }
            }
        }

        return orderAttributes(all_attrs);
    }

    /**
     * Defaults present in the input come first in default order, and the rest keep their input
     * order. Example: defaultAttrs {A, B, C} and input [C, X, A] give [A, C, X]. The input list is
     * copied, so it is left unchanged.
     */
    private static List<String> orderAttributes(List<String> all_attrs){
        List<String> helper = new ArrayList<>(all_attrs);
        List<String> defaultAttrsArray = new ArrayList<>();

        for (int i = 0;i < ValuesAppendix.defaultAttrs.length;i++) {
            int index = helper.indexOf(ValuesAppendix.defaultAttrs[i]);
            if (index >= 0) {
                defaultAttrsArray.add(ValuesAppendix.defaultAttrs[i]);
                // indexOf removes only the first match, so a default code that appears twice keeps
                // its second copy in the tail.
                helper.remove(index);
            }
        }
        defaultAttrsArray.addAll(helper);
        return defaultAttrsArray;
    }

    public static String formatAttributes(List<String> groupAttr, String defaultValue) {
        // Ordering runs before the empty check and needs a non-null list.
        List<String> groupAttrOrdered = AttributeManipulation.orderAttributes(groupAttr);
        String formatted = "";
        // An empty list returns defaultValue rather than an empty string.
        if (groupAttrOrdered == null || groupAttrOrdered.size() == 0){
            return defaultValue;
        }
        // For the "he" locale the ordered codes are joined last to first.
        if (ValuesAppendix.LAN_LOCALE_CODE.equals("he")){
            Collections.reverse(groupAttrOrdered);
        }

        for (int i = 0;i < groupAttrOrdered.size();i++){
            if (i >0) {
                formatted = formatted + " ";
            }
            // Codes that AttrsType.BuildFromShared recognises show its value, and a null result
            // falls back to the raw code. Example: [A, X] with A mapped to "Alpha" gives "Alpha
            // X".
            AttrsType a = AttrsType.BuildFromShared(groupAttrOrdered.get(i));
            if (a != null) {
                formatted = formatted + a.value;
            } else {
                formatted = formatted + groupAttrOrdered.get(i);
            }
        }
        return formatted;
    }
}
