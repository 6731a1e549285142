/*
 * Row model for a daily planner list adapter: each instance carries a DailyObjectType that decides
 * what the row shows, and only the fields that type uses are filled in. Each constructor fixes the
 * type, getAdapterType lets the adapter choose a layout, and DailyObjectType.BuildFromTag turns
 * stored integer tags back into types.
 */
package com.jalnolor.app.mvc.model.global.data_types.daily;

import com.jalnolor.app.mvc.model.global.data_types.Screen;

import java.util.List;

public class DailyPlannerAdapterObject {

    /**
     * The SCREENINGS_CELL default is only a field initialiser, since all three constructors assign
     * the type.
     */
    private DailyObjectType adapterType = DailyObjectType.SCREENINGS_CELL;

    public List<String> attr;


    public List<Screen> screens;

    public String title;

    public int durationTime;
    public String certificationCode;

    /**
     * Starts empty rather than null, so it can be shown or concatenated without a null check.
     */
    public String custom_message = "";


    // ----------------------- Constructors setting values and adapter types

    public DailyPlannerAdapterObject(DailyObjectType adapterType) {
        // Type-only row, such as a selector, message or loading row; every data field keeps its
        // default.
        this.adapterType = adapterType;
    }

    public DailyPlannerAdapterObject(String certificationCode , String title, int durationTime, String certificationCode1) {
        this.title = title;
        this.durationTime = durationTime;
        this.certificationCode = certificationCode1;
        // Header rows carry title, duration and certification code but no screens or attributes.
        this.adapterType = DailyObjectType.MOVIE_HEADER;
    }

    public DailyPlannerAdapterObject(List<String> attr, List<Screen> screens) {
        this.attr = attr;
        this.screens = screens;
        // Screenings rows pair one list of attribute codes with the screens that share it.
        this.adapterType = DailyObjectType.SCREENINGS_CELL;
    }






    // ------------------------------------------- Extra logic

    public DailyObjectType getAdapterType() {
        return adapterType;
    }

    public static enum DailyObjectType{
        CINEMA_AND_DATE_SELECTOR, MOVIE_HEADER , SCREENINGS_CELL, CUSTOM_MESSAGE, LOADING_ANIMATION;

        /**
         * Tags are not ordinals: CUSTOM_MESSAGE is tag 4 but ordinal 3, and tag 3 or any other
         * unlisted value returns null, so callers must handle null.
         */
        public static DailyObjectType BuildFromTag(int rawValue) {
            switch (rawValue) {
                case 0:
                    return CINEMA_AND_DATE_SELECTOR;
                case 1:
                    return MOVIE_HEADER;
                case 2:
                    return SCREENINGS_CELL;
                case 4:
                    return CUSTOM_MESSAGE;
                case 5:
                    return LOADING_ANIMATION;
            }
            return null;
        }

    }
}
