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
         * 2 relativeToViewId, 3 widthRatio. The names sort in this order, so the ids ascend as
         * they do in an aapt-generated styleable array.
         */
        public static final int[] AspectRatioImageView = {
            R.attr.fit,
            R.attr.heightRatio,
            R.attr.relativeToViewId,
            R.attr.widthRatio
        };
    }
}
