package com.cynelia.maulidbarzanjimp3offline;

/**
 * The styleables that the app's custom views read.
 */
final class ViewResources {

    private ViewResources() {
    }

    static final class AspectRatioStyleable {

        private AspectRatioStyleable() {
        }

        /**
         * limit (0), heightRatio (1), referenceId (2), widthRatio (3).
         */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
