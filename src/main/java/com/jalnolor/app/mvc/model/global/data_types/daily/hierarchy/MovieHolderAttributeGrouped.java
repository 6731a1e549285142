/*
 * Middle level of the daily hierarchy: one Movie together with its screens split into
 * AttributeHolderScreensGrouped entries. Both references are fixed at construction.
 */
package com.jalnolor.app.mvc.model.global.data_types.daily.hierarchy;

import com.jalnolor.app.mvc.model.global.data_types.Movie;

import java.util.List;

public class MovieHolderAttributeGrouped{

    public final Movie movie;

    public final List<AttributeHolderScreensGrouped> nestedAttributes;

    public MovieHolderAttributeGrouped(Movie movie, List<AttributeHolderScreensGrouped> nestedAttributes) {
        this.movie = movie;
        this.nestedAttributes = nestedAttributes;
    }
}
