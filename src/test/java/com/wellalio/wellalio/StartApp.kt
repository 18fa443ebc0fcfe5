package com.wellalio.wellalio

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import com.wellalio.wellalio.activities.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start under Robolectric (`mvn -B test -Dtest=StartApp`, see the README): MainActivity signed in
 * as a sample user with the stubs/seed settings (each can be given with -D), then a picture of the
 * screen in target/screen.png. Its name keeps it out of the test run.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        mapOf(
            "firebase.user" to "sample@wellalio.example",
            "firestore.seed" to "stubs/seed/firestore.json",
            "storage.root" to "stubs/seed/storage",
            "billing.products" to "stubs/seed/products.json"
        ).forEach { (key, value) -> if (System.getProperty(key) == null) System.setProperty(key, value) }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        val screen = activity.window.decorView
        screen.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        screen.layout(0, 0, 1080, 1920)
        val picture = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(picture))
        File("target/screen.png").outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen written to target/screen.png")
    }
}
