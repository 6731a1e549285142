/*
 * Before the real application sets up, clears the app's process-wide database singletons and
 * signed-in user by reflection. Each Robolectric test's fresh application and database therefore
 * start without the previous test's objects.
 */
package com.jalnolor.app.mvc.application;

import com.jalnolor.app.mvc.model.global.prefs.UserAppendix;
import com.jalnolor.app.mvc.model.sql.SQLCaller;
import com.jalnolor.app.mvc.model.sql.handlers.BaseHandler;
import com.jalnolor.app.mvc.model.sql.tables.SQLHelper;

import java.lang.reflect.Field;

/**
 * The app's Application for tests: Robolectric gives every test a new application and database,
 * while the database singletons and the signed-in user are process-wide, so they are dropped before the
 * app sets up.
 */
public class TestCinYPApplication extends CinYPApplication {

    @Override
    public void onCreate() {
        try {
            // Cleared before super.onCreate(), so whatever the app sets up there finds them empty.
            reset(SQLCaller.class, "singleton");
            reset(SQLHelper.class, "sInstance");
            reset(BaseHandler.class, "database");
            reset(UserAppendix.class, "currentUser");
            UserAppendix.isLoggedIn = false;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }

    /** Drops a process-wide singleton of the app. */
    public static void reset(Class<?> owner, String name) throws ReflectiveOperationException {
        reset(owner, name, null);
    }

    /**
     * getDeclaredField finds only a field declared on owner itself, not an inherited one. The null
     * receiver sets a static field. A missing field ends onCreate with an IllegalStateException.
     */
    private static void reset(Class<?> owner, String name, Object value) throws ReflectiveOperationException {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
