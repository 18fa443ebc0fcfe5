/*
 * Robolectric tests for card editing in CardViewActivity, opened by tapping the first card in the
 * library grid. pick taps a button, checks the intent it started and answers it with a result, and
 * pickVideo first tells the shadow media player how long the chosen file is. After each step,
 * shown() reports which of the four buttons are visible. The card's stored img and mediaName,
 * together with the files in filesDir/lm, show the state that results.
 */
package com.wellalio.wellalio

import android.app.Activity.RESULT_OK
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.wellalio.wellalio.activities.CardViewActivity
import com.wellalio.wellalio.classes.CustomCollection
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.io.IOException

@RunWith(RobolectricTestRunner::class)
class CardEditingTest {
    private val trash = R.id.imgRemoveCardView
    private val camera = R.id.imgCameraCardView
    private val photo = R.id.imgPhotoCardView
    private val video = R.id.imgVideoCardView
    /**
     * 4×4 bitmap used both as a gallery file and as a camera thumbnail.
     */
    private val png = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)

    @Before
    fun setUp() {
        freshCloud()
    }

    /**
     * Returns the controller rather than the activity, so a test can pause and resume
     * CardViewActivity around a pick.
     */
    private fun openCard() = startMain().let { main ->
        main.findViewById<RecyclerView>(R.id.recyclerViewCustomCard).findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        Robolectric.buildActivity(CardViewActivity::class.java, shadowOf(main).nextStartedActivity).setup()
    }

    /**
     * Keeps the fixed order trash, camera, photo, video, so assertions compare ordered lists.
     */
    private fun CardViewActivity.shown() = listOf(trash, camera, photo, video).filter { findViewById<View>(it).visibility == View.VISIBLE }
    private fun card() = CustomCollection().getUser().customcard[0]
    /**
     * Sorted names of the files in filesDir/lm; fails if the folder does not exist.
     */
    private fun CardViewActivity.lm() = File(filesDir, "lm").list()!!.sorted()

    /** Taps [button], checks what it asked for ([action], [type]) and answers with [data]. */
    private fun CardViewActivity.pick(button: Int, action: String, type: String?, data: Intent) {
        findViewById<View>(button).performClick()
        val asked = shadowOf(this).nextStartedActivityForResult.intent
        assertEquals(listOf(action, type), listOf(asked.action, asked.type))
        // Delivers the answer as if the picker had returned RESULT_OK.
        shadowOf(this).receiveResult(asked, RESULT_OK, data)
    }

    private fun CardViewActivity.pickVideo(ms: Int) {
        // MediaInfo(ms, 0) makes the shadow player report a duration of ms, with no delay before
        // it is prepared.
        val uri = Uri.fromFile(File(cacheDir, "v$ms.mp4").apply { writeText("video") })
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(this, uri), ShadowMediaPlayer.MediaInfo(ms, 0))
        pick(video, Intent.ACTION_GET_CONTENT, "video/*", Intent().setData(uri))
    }

    @Test
    fun galleryPhotoAndVideoLandOnTheCardAndTrashRemovesVideoThenPhoto() {
        val a = openCard().get()
        // A new card offers only camera and photo.
        assertEquals(listOf(camera, photo), a.shown())
        val file = File(a.cacheDir, "p.png").apply { png.compress(Bitmap.CompressFormat.PNG, 100, outputStream()) }
        a.pick(photo, Intent.ACTION_GET_CONTENT, "image/*", Intent().setData(Uri.fromFile(file)))
        // The card's img names the copy under lm, which must match the picked file byte for byte.
        val img = card().img
        assertTrue(File(a.filesDir, "lm/$img").readBytes().contentEquals(file.readBytes()))
        // Once a card has a photo, camera and photo are hidden, and trash and video appear.
        assertEquals(listOf(trash, video), a.shown())

        // A video the player can't open is not attached
        val unplayable = Uri.fromFile(File(a.cacheDir, "v.mkv").apply { writeText("?") })
        // The shadow player throws when this file is set as its source.
        ShadowMediaPlayer.addException(DataSource.toDataSource(a, unplayable), IOException("unsupported format"))
        a.pick(video, Intent.ACTION_GET_CONTENT, "video/*", Intent().setData(unplayable))
        assertEquals(listOf(img, ""), listOf(card().img, card().mediaName))

        // 5000 ms is under the 60 s limit, so the video is copied.
        a.pickVideo(5000)
        assertEquals("video", File(a.filesDir, "lm/" + card().mediaName).readText())
        // Only the photo and the accepted video are in lm; nothing was left behind by the failed
        // pick.
        assertEquals(listOf(img, card().mediaName).sorted(), a.lm())
        assertEquals(listOf(trash), a.shown())

        // The first press of trash removes only the video; the second removes the photo and
        // restores the "custom-card" image.
        a.findViewById<View>(trash).performClick()
        assertEquals(listOf(img, ""), listOf(card().img, card().mediaName))
        assertEquals(listOf(trash, video), a.shown())
        a.findViewById<View>(trash).performClick()
        assertEquals("custom-card", card().img)
        assertEquals(listOf(camera, photo), a.shown())
    }

    @Test
    fun cameraPhotoLandsAndAVideoOver60sShowsTheAlertAndIsNotCopied() {
        val controller = openCard()
        val a = controller.get()
        // Registers an activity that handles ACTION_IMAGE_CAPTURE, so the capture intent has
        // somewhere to go.
        val cam = ComponentName("com.example.camera", "com.example.camera.Camera")
        shadowOf(a.packageManager).addActivityIfNotPresent(cam)
        shadowOf(a.packageManager).addIntentFilterForActivity(cam,
            IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE).apply { addCategory(Intent.CATEGORY_DEFAULT) })
        // A result with no "data" extra leaves the card unchanged.
        a.pick(camera, MediaStore.ACTION_IMAGE_CAPTURE, null, Intent())
        assertEquals(listOf(camera, photo), a.shown())
        a.pick(camera, MediaStore.ACTION_IMAGE_CAPTURE, null, Intent().putExtra("data", png))
        assertEquals(listOf(card().img), a.lm())
        assertEquals(listOf(trash, video), a.shown())

        // The video is picked while the activity is paused; the duration alert is checked after
        // resume.
        controller.pause()
        // 61000 ms is over 60000, so the video is rejected.
        a.pickVideo(61000)
        controller.resume()
        val alert = ShadowDialog.getLatestDialog()
        assertTrue(alert.isShowing)
        assertEquals(a.getString(R.string.video_duration_must_not_exceed_60), alert.findViewById<TextView>(android.R.id.message).text)
        assertEquals(listOf("", listOf(card().img)), listOf(card().mediaName, a.lm()))
    }
}
