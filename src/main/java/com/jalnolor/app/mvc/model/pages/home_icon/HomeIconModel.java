/*
 * Supplies the home screen with banners and movie data from the local database. getBanners loads
 * banners on an I/O thread, keeps them in a field and hands them on the main thread to a weakly
 * held listener. The two movie queries run synchronously on the caller's thread instead. A banner
 * load error cancels every subscription the model is tracking and is reported to Crashlytics.
 */
package com.jalnolor.app.mvc.model.pages.home_icon;

import android.content.Context;

import com.jalnolor.app.mvc.controllers.home_icon.HomeIconModelMethods;
import com.jalnolor.app.mvc.model.global.data_types.Banner;
import com.jalnolor.app.mvc.model.global.data_types.Movie;
import com.jalnolor.app.mvc.model.sql.SQLCaller;
import com.jalnolor.app.mvc.model.sql.handlers.MovieSQLHandler;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class HomeIconModel implements HomeIconModelMethods {
    private List<Banner> banners;
    /**
     * Tracks banner subscriptions so handleError can dispose them; finished entries are not
     * removed from the list.
     */
    private List<Disposable> disposableList = new ArrayList<>();
    private WeakReference<HomeIconModelListener> controllerListenerReference;

    public HomeIconModel(HomeIconModelListener homeManagerListener, Context context) {
        //get weak reference of the listener
        this.controllerListenerReference = new WeakReference<>(homeManagerListener);
    }
    //Grab banners from SQL
    @Override
    public void getBanners() {
        Disposable disposable = Single.just("")
                .subscribeOn(Schedulers.io())
                .flatMap((Function<String, SingleSource<List<Banner>>>) s -> {
                    // The result is also kept in the banners field, which is written from the I/O
                    // thread.
                    banners =  SQLCaller.getInstance().heroHandler.getAll();
                    return Single.just(banners);
                })
                .observeOn(AndroidSchedulers.mainThread()).subscribe(bannersList -> {
                    HomeIconModelListener weakListener = controllerListenerReference.get();

                    if(weakListener != null){
                        weakListener.receivedBanners(bannersList);
                    }

                }, throwable -> {
                    handleError(throwable,0);

                });

        //add response to a disposable list
        disposableList.add(disposable);
    }
    //Handle an error
    private void handleError(Throwable e, int error_msg) {
        // Every tracked banner load that is still pending is disposed, not only the one that
        // failed, so the listener gets no banners from any of them.
        for(Disposable dis : disposableList){
            if(!dis.isDisposed()){
                dis.dispose();
            }
        }

        FirebaseCrashlytics.getInstance().recordException(e);

    }


    //Get the top movies for the given menu type
    @Override
    public List<Movie> getTopMoviesBasedOnFiltering(MovieSQLHandler.MenuType menuType) {
        // Runs the database query on the calling thread, so calling it from the main thread blocks
        // that thread until the query returns.
        return SQLCaller.getInstance().movieHandler.GetTopFilms("", menuType);
    }

    //get a movie by its code (filmcode)
    @Override
    public Movie getMovieByID(String filmCode) {
        // Also a synchronous database lookup on the calling thread.
        return SQLCaller.getInstance().movieHandler.getFilmByCode(filmCode);
    }


}
