/*
 * Robolectric tests for the AR screen, each reached the way a user gets there: through the main
 * screen's FAB. openAr sets the device's reported GL ES version, starts ArActivity from the intent
 * the FAB fired, accepts the latest AlertDialog and lets the looper run. The tests cover the GL
 * version dialog, a refused camera permission, and which card's video plays and how it is sized.
 * Tracking is driven with Session.cameraSees, and every test starts from freshCloud with the
 * camera permission granted.
 */
package com.wellalio.wellalio

import android.Manifest
import android.app.ActivityManager
import android.content.Context
import android.content.pm.ConfigurationInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.MediaMetadataRetriever
import android.view.View
import android.widget.VideoView
import androidx.appcompat.app.AlertDialog
import org.robolectric.RuntimeEnvironment
import com.google.ar.core.Session
import com.google.gson.Gson
import com.wellalio.wellalio.activities.ArActivity
import com.wellalio.wellalio.classes.CustomCard
import com.wellalio.wellalio.fragments.ArVideoFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ArTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        freshCloud()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
    }

    /**
     * The GL ES version must be set before the activity starts, because ArActivity reads it on
     * creation.
     */
    private fun openAr(glEsVersion: Int): ArActivity {
        val activityManager = app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        shadowOf(activityManager).setDeviceConfigurationInfo(ConfigurationInfo().apply { reqGlEsVersion = glEsVersion })
        val main = startMain()
        main.findViewById<View>(R.id.fab).performClick()
        val ar = Robolectric.buildActivity(ArActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        return ar
    }

    /**
     * Writes a 60×90 single-colour PNG into filesDir/lm and decodes it back, so the bitmap passed
     * to the camera is exactly what is stored there.
     */
    private fun photo(name: String, color: Int): Bitmap {
        val bitmap = Bitmap.createBitmap(60, 90, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
        File(app.filesDir, "lm").mkdirs()
        File(app.filesDir, "lm/$name").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return BitmapFactory.decodeFile(File(app.filesDir, "lm/$name").path)
    }

    @Test
    fun belowOpenGlEs3TheNotSupportedDialogClosesTheActivity() {
        // 0x20000 is a lower reqGlEsVersion than the 0x30000 the other tests use.
        assertTrue(openAr(0x20000).isFinishing)
    }

    @Test
    fun aRefusedCameraPermissionOnlyToasts() {
        // Overrides the grant made in setUp for this test only.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA)
        val ar = openAr(0x30000)
        val request = shadowOf(ar).lastRequestedPermission
        // Robolectric does not answer permission requests by itself, so the denial is delivered
        // here through the activity to the fragment's launcher.
        ar.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        idle()
        assertEquals(app.getString(R.string.camera_permission_needed), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun theCardTheCameraSeesPlaysItsVideoFittedByCenterCrop() {
        val withVideo = photo("CUST-A", Color.RED)
        val withoutVideo = photo("CUST-B", Color.BLUE)
        // The file holds a single byte; the real size comes from the metadata registered on the
        // next two lines, which readVideoSize reads as 1920×1080.
        val video = File(app.filesDir, "lm/CUST-A.MP4").apply { writeBytes(byteArrayOf(1)) }
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(video.path), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1920")
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(video.path), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "1080")
        // Only card a has a mediaName, and it matches the video file written above.
        val cards = listOf(
            CustomCard("a", "custom", "CUST-A", 0.1, 0.0, 0.0, "CUST-A.MP4", "video", 0.0),
            CustomCard("b", "custom", "CUST-B", 0.1, 0.0, 0.0, "", "", 0.0))
        userDoc().set(mapOf("email" to "ana@example.com", "customcard" to cards.map { Gson().toJson(it) }))

        val ar = openAr(0x30000)
        val fragment = ar.supportFragmentManager.findFragmentById(R.id.fragmentContainer) as ArVideoFragment
        // Follows onCreateView's layout: the root's first child is cardFrame, and cardFrame's only
        // child is the VideoView.
        val videoView = (fragment.requireView() as android.view.ViewGroup).let { root ->
            (root.getChildAt(0) as android.view.ViewGroup).getChildAt(0) as VideoView
        }
        Session.cameraSees(withoutVideo)
        // 100 ms gives the 33 ms frame loop about three updates.
        shadowOf(ar.mainLooper).idleFor(Duration.ofMillis(100))
        assertNull(shadowOf(videoView).videoPath)

        Session.cameraSees(withVideo)
        shadowOf(ar.mainLooper).idleFor(Duration.ofMillis(100))
        assertEquals(video.path, shadowOf(videoView).videoPath)
        assertTrue(videoView.isPlaying)
        val root = fragment.requireView()
        assertTrue(root.width > 0 && root.height > 0)
        // Repeats fitVideo's arithmetic with the photo's 60:90 aspect. For example, a 480×800 root
        // gives cardWidth = min(480, 533) = 480 and a card height of 720. CenterCrop's scale is
        // max(0.25, 0.667) = 0.667, so the video is 1280×720.
        val cardWidth = minOf(root.width.toFloat(), root.height * 60f / 90f)
        val scale = maxOf(cardWidth / 1920, cardWidth * 90f / 60f / 1080)
        // The tolerance of 1 absorbs the truncation done by toInt in fitVideo.
        assertEquals(1920.0 * scale, videoView.layoutParams.width.toDouble(), 1.0)
        assertEquals(1080.0 * scale, videoView.layoutParams.height.toDouble(), 1.0)

        // When no card is seen, the last tracked image is expected to stop tracking, which pauses
        // the video.
        Session.cameraSees(null)
        shadowOf(ar.mainLooper).idleFor(Duration.ofMillis(100))
        assertTrue(!videoView.isPlaying)
    }
}
