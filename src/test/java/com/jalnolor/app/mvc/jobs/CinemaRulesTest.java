/*
 * Checks two list rules of CinemasIconModel directly, without driving any screen: how a cinema's
 * attribute codes are ordered, merged and trimmed for display, and how a cinema list is narrowed
 * to one attribute. Robolectric with the test application supplies the Android objects the model
 * is built with.
 */
package com.jalnolor.app.mvc.jobs;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;

import com.jalnolor.app.mvc.application.TestCinYPApplication;
import com.jalnolor.app.mvc.model.global.data_types.Cinema;
import com.jalnolor.app.mvc.model.pages.info_type_model.CinemasIconModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;

/** The attribute rules the film page and the cinema filter rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestCinYPApplication.class)
public class CinemaRulesTest {

    /**
     * One model serves both tests. It is built from an empty Bundle and a null second argument,
     * and the tests call only methods that take all their input as arguments.
     */
    private final CinemasIconModel model = new CinemasIconModel(new Bundle(), null);

    @Test
    public void attributesFollowTheShowingOrderAndImaxWith3dMerges() {
        // Unknown codes such as "XX" are dropped. IMAX together with 3D folds into one "IMAX3D"
        // entry, and the result follows the method's own order rather than the input's.
        assertEquals(Arrays.asList("IMAX3D", "3D", "VIP"), model.organizeAndCutAttributesToShowingInList(new String[] {"VIP", "3D", "IMAX", "XX"}));
        // IMAX without 3D stays "IMAX" and still comes before 2D, although it was given after it.
        assertEquals(Arrays.asList("IMAX", "2D"), model.organizeAndCutAttributesToShowingInList(new String[] {"2D", "IMAX"}));
        assertEquals(Arrays.asList("3D"), model.organizeAndCutAttributesToShowingInList(new String[] {"3D"}));
    }

    @Test
    public void filterKeepsOnlyCinemasWithTheAttributeInTheirOrder() {
        Cinema vip = cinema(1, "VIP", "2D");
        Cinema plain = cinema(2, "2D");
        Cinema vipToo = cinema(3, "VIP", "VIP");
        List<Cinema> kept = model.filterCinemasBasedOnSelectedAttribute(Arrays.asList(vip, plain, vipToo), "VIP");
        // Cinema 3 lists VIP twice but is kept once, and the input order of the kept cinemas is
        // preserved.
        assertEquals(Arrays.asList(vip, vipToo), kept);
    }

    private static Cinema cinema(int id, String... attrs) {
        // Only the id, a name made from it and the attributes matter here; every other constructor
        // argument is a placeholder.
        return new Cinema(id, "c" + id, "", "", 0, 0, "", -1, attrs, null, "mapi");
    }
}
