/*
 * Loads the movies stored with a remainder, adds their film details on an io thread, and hands the
 * list to a listener on the main thread. The listener is held weakly, so each call to
 * requestFilmsWithRemainder starts its own load, and that load's result is dropped if the listener
 * is gone by then.
 */
package com.jalnolor.app.mvc.controllers.film_remainder_icon.model;

import com.jalnolor.app.mvc.model.global.MVCModelBaseDelegate;
import com.jalnolor.app.mvc.model.global.data_types.Movie;
import com.jalnolor.app.mvc.model.sql.SQLCaller;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.lang.ref.WeakReference;
import java.util.List;

public class FilmsRemainderIconModel extends MVCModelBaseDelegate
{
    /**
     * Weak so that a pending load does not keep the listener alive.
     */
    WeakReference<FilmsRemainderIconModelListener> weakListener;

    public FilmsRemainderIconModel(FilmsRemainderIconModelListener listener)
    {
        this.weakListener = new WeakReference<>(listener);
    }

    public void requestFilmsWithRemainder()
    {
        // The empty string is only a seed, and the map ignores it.
        Single.just("")
                .subscribeOn(Schedulers.io())
                .map( empty -> {
                    List<Movie> filmsWithRemainders = SQLCaller.getInstance().movieHandler.getAllFilmsWithRemainder();
                    return SQLCaller.getInstance().fullHandler.injectFilmDetailsTo(filmsWithRemainders);
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(movies -> {
                    FilmsRemainderIconModelListener listener = weakListener.get();
                    if(listener != null)
                    {
                        listener.receiveFilmsWithRemainder(movies);
                    }
                });
    }


}
