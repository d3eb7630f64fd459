package com.mivorio.dev758665.app890630;

/**
 * The attribute sets of the app's own views, as the views read them.
 */
public final class ViewAttributes {

    private ViewAttributes() {
    }

    public static final class Styleable {
        /** fixedDimension (0), heightRatio (1), parentId (2), widthRatio (3). */
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

        private Styleable() {
        }
    }
}
