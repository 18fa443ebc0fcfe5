// Plain stand-in for ARCore (com.google.ar.core), a device API: trackables, augmented images and their database.
package com.google.ar.core

import android.graphics.Bitmap

enum class TrackingState { TRACKING, PAUSED, STOPPED }

interface Trackable {
    val trackingState: TrackingState
}

class AugmentedImage internal constructor(
    val name: String,
    val extentX: Float,
    val extentZ: Float
) : Trackable {
    @Volatile internal var state = TrackingState.STOPPED
    override val trackingState: TrackingState get() = state

    override fun toString() = "AugmentedImage(name=$name, trackingState=$state)"
}

class AugmentedImageDatabase(@Suppress("UNUSED_PARAMETER") session: Session) {
    internal class Entry(val name: String, val bitmap: Bitmap, val width: Float, val depth: Float) {
        var image: AugmentedImage? = null
    }

    internal val entries = mutableListOf<Entry>()

    /** Keeps the image; its extentX is [widthInMeters], extentZ follows the bitmap's aspect. Returns its index. */
    fun addImage(name: String, bitmap: Bitmap, widthInMeters: Float): Int {
        val depth = if (bitmap.width > 0) widthInMeters * bitmap.height.toFloat() / bitmap.width else 0f
        entries.add(Entry(name, bitmap, widthInMeters, depth))
        return entries.size - 1
    }

    /** The entry's AugmentedImage, one per entry, created at first sight. */
    internal fun image(i: Int): AugmentedImage =
        entries[i].let { e -> e.image ?: AugmentedImage(e.name, e.width, e.depth).also { e.image = it } }

    internal fun stopAll() = entries.forEach { it.image?.state = TrackingState.STOPPED }
}
