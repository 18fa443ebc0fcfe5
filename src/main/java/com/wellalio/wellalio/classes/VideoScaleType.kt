package com.wellalio.wellalio.classes

/**
 * Chooses how a video frame maps onto its view; each constant states its rule.
 */
enum class VideoScaleType {
    /**
     * Scale in X and Y independently, so that src matches dst exactly. This may change the aspect
     * ratio of the src.
     */
    FitXY,

    /**
     * The video frame is scaled proportionally and cropped to match the view's aspect ratio if necessary.
     */
    CenterCrop,

    /**
     * The video frame is scaled proportionally to fit inside the view.
     */
    CenterInside
}
