/*
 * Groups screens that share one fixed list of attribute codes; the list reference is final, and
 * the screen list starts empty for the caller to fill.
 */
package com.jalnolor.app.mvc.model.global.data_types.daily.hierarchy;

import com.jalnolor.app.mvc.model.global.data_types.Screen;

import java.util.ArrayList;
import java.util.List;

public class AttributeHolderScreensGrouped {

    public final List<String> attr;
    public List<Screen> screens;

    public AttributeHolderScreensGrouped(List<String> attr){
        this.attr = attr;
        screens = new ArrayList<>();
    }

}
