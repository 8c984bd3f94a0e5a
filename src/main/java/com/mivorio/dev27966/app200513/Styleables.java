package com.mivorio.dev27966.app200513;

/**
 * The attribute sets that the custom views read by index.
 */
final class Styleables
{
    static final class AspectRatioStyleable
    {
        /**
         * 0 aspectAdjust, 1 heightRatio, 2 limitingParent, 3 widthRatio.
         */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
