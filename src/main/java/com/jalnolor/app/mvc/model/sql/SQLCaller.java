/*
 * Holds one handler for each local table and shares them through a lazily created, process-wide
 * instance. Every handler is built in the constructor from the same Context, and each one goes
 * through BaseHandler, so all of them use one shared database connection. A static helper also
 * cuts text stored in several languages down to its first part.
 */
package com.jalnolor.app.mvc.model.sql;

import android.content.Context;

import com.jalnolor.app.mvc.model.sql.handlers.CinemaSQLHandler;
import com.jalnolor.app.mvc.model.sql.handlers.EticketDetailItemsSQLHandler;
import com.jalnolor.app.mvc.model.sql.handlers.EticketsSQLHandler;
import com.jalnolor.app.mvc.model.sql.handlers.FullSQLHandler;
import com.jalnolor.app.mvc.model.sql.handlers.HeroSQLHandler;
import com.jalnolor.app.mvc.model.sql.handlers.MovieRemainderSQLHandler;
import com.jalnolor.app.mvc.model.sql.handlers.MovieSQLHandler;

public class SQLCaller {

    public final MovieSQLHandler movieHandler;
    public final CinemaSQLHandler cinemaHandler;
    public final FullSQLHandler fullHandler;
    public final HeroSQLHandler heroHandler;
    public final EticketsSQLHandler eticketHandler;
    public final EticketDetailItemsSQLHandler eticketDetailsHandler;
    public final MovieRemainderSQLHandler movieRemainderHandler;

    private SQLCaller(Context context)
    {
        movieHandler = new MovieSQLHandler(context);
        fullHandler = new FullSQLHandler(context);
        cinemaHandler = new CinemaSQLHandler(context);
        heroHandler = new HeroSQLHandler(context);
        eticketHandler = new EticketsSQLHandler(context);
        eticketDetailsHandler = new EticketDetailItemsSQLHandler(context);
        movieRemainderHandler = new MovieRemainderSQLHandler(context);
    }

    private static SQLCaller singleton;
    /**
     * The Context is used only on the call that creates the instance; later calls return the
     * existing one and ignore their argument.
     */
    public static SQLCaller getInstance(Context context)
    {
        if(singleton == null)
        {
            singleton = new SQLCaller(context);
        }

        return singleton;
    }

    /**
     * Returns null until the Context overload has run at least once.
     */
    public static SQLCaller getInstance()
    {
        return singleton;
    }

    /**
     * Keeps the text before the first "###", for example "Title###Titel" gives "Title". Text with
     * no delimiter comes back unchanged, and null becomes an empty string.
     */
    public static String trimMultipleLanguageText(String txt)
    {
        if(txt == null)
        {
            return "";
        }
        int delimPos = txt.contains("###") ? txt.indexOf("###") : -1;
        if(delimPos == -1)
        {
            return txt;
        }
        else
        {
            return txt.substring(0, delimPos);
        }
    }
}
