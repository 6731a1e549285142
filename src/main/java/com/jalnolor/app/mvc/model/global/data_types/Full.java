/*
 * Holds a film's longer details, with @Parcel so it can travel with its Movie between components.
 * The full constructor turns a null certification code and a null trailer URL into "".
 */
package com.jalnolor.app.mvc.model.global.data_types;

import org.parceler.Parcel;

/**
 * Details of a film, kept in the Full table by film code. duration is in minutes.
 */
@Parcel
public class Full {

    public String code;
    public String certificationCode;
    public String synopsisStr;
    public String castStr;
    public String director;
    public int duration;
    public String[] cats;

    /**
     * Never null: a missing trailer is "".
     */
    public String trailerUrl;

    public Full() {
    }

    /**
     * The synopsis and cast parameters land in synopsisStr and castStr. These, director and cats
     * are kept as given, so any of them may be null.
     */
    public Full(String code, String certificationCode, String synopsis, String cast, String director, int duration, String[] cats, String trailerUrl) {
        this.code = code;
        // A null rating is stored as "", like trailerUrl, so screens can print it without a null
        // check.
        this.certificationCode = certificationCode != null ? certificationCode : "";
        this.synopsisStr = synopsis;
        this.castStr = cast;
        this.director = director;
        this.duration = duration;
        this.cats = cats;
        this.trailerUrl = trailerUrl != null ? trailerUrl : "";
    }
}
