/*
 * Records the sequence of pages a user opens and how often home-page pages appear, then reports
 * each finished sequence as one event through TealiumHelper.trackEvent. AppendPage is the entry
 * point: ordinary pages grow CurrentPagePath, and home-page pages bump counters in ActionCounter.
 * A booking page, or a home page after a new path has begun, ends the sequence in CutPath, which
 * resets the state. All state is static and shared by every caller. PopulatePagesDictionary fills
 * the class-name-to-label map that GetPageNameForKey reads.
 */
package com.jalnolor.app.mvc.model.global.tealium;

import android.util.Log;

import com.jalnolor.app.mvc.controllers.base.BaseFragment;
import com.jalnolor.app.mvc.controllers.book_by_time.BookByTimeFragment;
import com.jalnolor.app.mvc.controllers.booking_icon.BookingIconFragment;
import com.jalnolor.app.mvc.controllers.cinemas_icon.CinemasIconFragment;
import com.jalnolor.app.mvc.controllers.films_icon.FilmsIconFragment;
import com.jalnolor.app.mvc.controllers.first_stage.CountrySelectionFragment;
import com.jalnolor.app.mvc.controllers.first_stage.InitialLoadingIconFragment;
import com.jalnolor.app.mvc.controllers.home_container.HomeContainerFragment;
import com.jalnolor.app.mvc.controllers.home_icon.HomeIconFragment;
import com.jalnolor.app.mvc.controllers.my_jalnolor.MyJalnolorBaseFragment;
import com.jalnolor.app.mvc.controllers.screens.book_by_date.BookByDateFragment;
import com.jalnolor.app.mvc.controllers.screens.screenings_icon.ScreeningsIconFragment;
import com.jalnolor.app.mvc.controllers.unlimited.UnlimitedIconFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TealiumData
{
    /**
     * Page names since the last cut, in visiting order.
     */
    private final static List<String> CurrentPagePath;
    /**
     * Counts are kept as decimal strings so the map can be copied straight into the event data.
     */
    private final static Map<String, String> ActionCounter;
    private final static Map<String, String> AllPagesDictionary;
    /**
     * Set once an ordinary page starts a path; the next home page then cuts it, while home pages
     * before that only add counts.
     */
    private static boolean BeganNewPath;


    static
    {
        CurrentPagePath = new ArrayList<>();
        ActionCounter = new HashMap<>();
        AllPagesDictionary = new HashMap<>();
        BeganNewPath = false;
    }



    /**
     * Keys are fully qualified class names. Until this runs, GetPageNameForKey returns null for
     * every key; calling it again just rewrites the same entries.
     */
    public static void PopulatePagesDictionary()
    {
        AllPagesDictionary.put(HomeIconFragment.class.getName(), "Home icon");
        AllPagesDictionary.put(CinemasIconFragment.class.getName(), "Cinema icon");
        AllPagesDictionary.put(FilmsIconFragment.class.getName(), "Film icon");
        AllPagesDictionary.put(MyJalnolorBaseFragment.class.getName(), "MyJalnolor icon");
        AllPagesDictionary.put(UnlimitedIconFragment.class.getName(), "Unlimited icon");
        AllPagesDictionary.put(ScreeningsIconFragment.class.getName(), "Screening icon");
        AllPagesDictionary.put(BookByDateFragment.class.getName(), "Book By Date icon");
        AllPagesDictionary.put(BookByTimeFragment.class.getName(), "Book By Time icon");
        AllPagesDictionary.put(BookingIconFragment.class.getName(), "Booking icon");
    }




    public static String GetPageNameForKey(String key)
    {
        return AllPagesDictionary.get(key);
    }




    /**
     * Compares exact class names, so only these three classes are skipped, not their subclasses.
     */
    private static boolean CheckIfShouldTrackPage(Class pageClass)
    {
        String className = pageClass.getName();
        return  (     !className.equals(CountrySelectionFragment.class.getName())
                && !className.equals(InitialLoadingIconFragment.class.getName())
                && !className.equals(HomeContainerFragment.class.getName()) );
    }




    /**
     * The branches are tried in order: repeated page, home page, booking page, any other page.
     */
    public static void AppendPage(BaseFragment page_appeared)
    {
        if (CheckIfShouldTrackPage(page_appeared.getClass()))
        {
            String page_id = page_appeared.GetTealiumPageName();
            // Only the most recent path entry is compared, so A, B, A is kept while A, A drops the
            // second visit. Home pages enter the path only through a cut, so repeated home pages
            // are each counted.
            if (CurrentPagePath.size() > 0 && CurrentPagePath.get(CurrentPagePath.size() - 1).equals(page_id))
                Log.w("TealiumDataLog", "Same page appeared twice. Ignored.");
            else if (page_appeared.IsPartOfHomePage())
            {
                // Example: Film icon, then Screening icon, then a home page H emits Film icon >
                // Screening icon > H and clears everything. The (H) action for H is then counted
                // into the new, empty counter map, so it travels with the next event.
                if (BeganNewPath)
                    CutPath(page_appeared);
                String action_id = String.format("(H) %s", page_appeared.GetTealiumPageName());
                AppendAction(action_id);
            }
            else if (page_appeared.getClass() == BookingIconFragment.class)
                CutPath(page_appeared);
            else
            {
                BeganNewPath = true;
                CurrentPagePath.add(page_appeared.GetTealiumPageName());
            }
        }
    }




    /**
     * Counters are copied before the clear below so the event keeps its counts. The map sent holds
     * every action count plus screen_title set to the joined path.
     */
    private static void CutPath(BaseFragment cut_at)
    {
        CurrentPagePath.add(cut_at.GetTealiumPageName());
        String page_title = BuildPathTitle();

        Map<String, String> map = new HashMap<>();
        map.putAll(ActionCounter); //Copy counters
        map.put("screen_title", page_title);

        TealiumHelper.trackEvent(page_title, map);

        CurrentPagePath.clear();
        ActionCounter.clear();
        BeganNewPath = false;
    }




    /**
     * For [A, B, C] the loop yields A > B > C > and the last three characters are cut, giving A >
     * B > C; an empty path stays empty.
     */
    private static String BuildPathTitle()
    {
        String path = "";
        for (String page : CurrentPagePath)
            path += page + " > ";
        if (!path.equals(""))
            path = path.substring(0, path.length() - 3);
        return path;
    }




    /**
     * Increments the count for action_id. An absent id makes get return null, so parseInt throws
     * and the catch stores 1; the first call therefore stores 1 and the second 2.
     */
    public static void AppendAction(String action_id)
    {
        try
        {
            int raw_times = Integer.parseInt(ActionCounter.get(action_id));
            Integer times = raw_times + 1;
            ActionCounter.put(action_id, times.toString());
        }
        catch (NumberFormatException | NullPointerException ex)
        {
            ActionCounter.put(action_id, "1");
        }
    }
}
