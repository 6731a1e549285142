/*
 * Parceler container grouping Screen objects under one day's timestamp; events starts empty so
 * screenings can be added straight away.
 */
package com.jalnolor.app.mvc.model.global.data_types;

import org.parceler.Parcel;

import java.util.ArrayList;
import java.util.List;

/**
 * The screenings of one working day. dt is in seconds.
 */
@Parcel
public class DayHolder {

    public int dt;
    public List<Screen> events = new ArrayList<>();

    public DayHolder() {
    }

    public DayHolder(int dt) {
        this.dt = dt;
    }
}
