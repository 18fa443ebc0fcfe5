// Plain stand-in for ARCore (com.google.ar.core), a device API: no camera or tracking here. The camera sees
// the Bitmap handed to Session.cameraSees; a database image equal to it (Bitmap.sameAs) is TRACKING.
package com.google.ar.core

import android.content.Context
import android.graphics.Bitmap

class Session(@Suppress("UNUSED_PARAMETER") context: Context) {
    @Volatile private var resumed = false
    @Volatile private var closed = false
    @Volatile private var database: AugmentedImageDatabase? = null

    fun configure(config: Config) {
        val db = config.augmentedImageDatabase
        if (db !== database) database?.stopAll()
        database = db
    }

    fun resume() {
        check(!closed) { "Session is closed" }
        resumed = true
    }

    fun pause() {
        resumed = false
    }

    fun close() {
        resumed = false
        closed = true
        database?.stopAll()
    }

    /** The camera's next frame: the images whose tracking state changed since the last update. */
    fun update(): Frame {
        check(resumed && !closed) { "Session is not resumed" }
        val db = database ?: return Frame(emptyList())
        val seen = camera
        val index = if (seen == null) -1 else db.entries.indexOfFirst { it.bitmap === seen || it.bitmap.sameAs(seen) }
        val changed = mutableListOf<AugmentedImage>()
        for (i in db.entries.indices) {
            val image = if (i == index) db.image(i) else db.entries[i].image
            val state = if (i == index) TrackingState.TRACKING else TrackingState.PAUSED
            if (image != null && image.state != state && (i == index || image.state == TrackingState.TRACKING)) {
                image.state = state
                changed.add(image)
            }
        }
        return Frame(changed)
    }

    companion object {
        @Volatile private var camera: Bitmap? = null

        /** Test/run hook: the Bitmap the camera sees from now on (null: nothing), process-wide. */
        @JvmStatic
        fun cameraSees(bitmap: Bitmap?) {
            camera = bitmap
        }
    }
}

class Config(@Suppress("UNUSED_PARAMETER") session: Session) {
    var augmentedImageDatabase: AugmentedImageDatabase? = null
}

class Frame internal constructor(private val updated: List<AugmentedImage>) {
    fun <T : Trackable> getUpdatedTrackables(type: Class<T>): Collection<T> =
        updated.filter { type.isInstance(it) }.map { type.cast(it) }
}
