package com.jalnolor.app.mvc.controllers.films_icon.cells;

public enum FilmCellFixedState {

    WIDTH(),
    HEIGHT();

    final double widthUnit = 10;
    final double heightUnit = 14;

    /**
     * HEIGHT gives 10/14, about 0.714; WIDTH gives the inverse, 14/10 = 1.4.
     */
    public double getRatio() {

        double mRatio = 0;

        switch (this) {

            case HEIGHT:

                //Width over height when the height is fixed
                mRatio = (widthUnit / heightUnit);

                break;

            case WIDTH:

                //The ratio is an inverse for WIDTH fixed
                mRatio = (heightUnit / widthUnit);

                break;

        }

        return mRatio;

    }

}
