package com.SelvoVan;

/**
 * Attribute arrays that the app's views read by position with obtainStyledAttributes.
 */
public final class StyleableResources {

    private StyleableResources() {
    }

    public static final class Styleable {

        private Styleable() {
        }

        /**
         * Read by AspectRatioImageView: 0 fit flags (width=1, height=2), 1 heightRatio,
         * 2 relativeToViewId, 3 widthRatio; aapt orders them so, as their names sort.
         */
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
