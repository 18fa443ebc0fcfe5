/*
 * Tests how the library syncs the user's Firestore document, the cloud folder that freshCloud
 * returns, and the local filesDir/lm folder. The first test seeds mismatched files on both sides,
 * then checks that one start leaves images/ and videos/ in the cloud, and lm locally, holding
 * exactly the cards' media. It then checks that an edit made in CardViewActivity is stored when
 * MainActivity resumes, or kept locally if the upload fails. The second test covers the default
 * card for a new user, pull-to-refresh, and the toast shown for a document that holds only an
 * email.
 */
package com.wellalio.wellalio

import android.graphics.Bitmap
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.firebase.firestore.FirebaseFirestore
import com.google.gson.Gson
import com.wellalio.wellalio.activities.CardViewActivity
import com.wellalio.wellalio.activities.MainActivity
import com.wellalio.wellalio.classes.CustomCard
import com.wellalio.wellalio.classes.CustomCollection
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment.getApplication
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.io.File

@RunWith(RobolectricTestRunner::class)
class LibrarySyncTest {
    /**
     * Reads the customcard field as a list of JSON strings and decodes each into a CustomCard.
     */
    private fun cards() = (userDoc().get().result.data!!["customcard"] as List<*>).map { Gson().fromJson(it as String, CustomCard::class.java) }
    /**
     * For example, card("a.png") has an empty mediaName and type, while card("a.png", "a.mp4") has
     * the type "video".
     */
    private fun card(img: String, video: String = "") = CustomCard(img, "custom", img, 0.1, 0.0, 0.0, video, if (video == "") "" else "video", 0.0)
    private fun grid(main: MainActivity) = main.findViewById<RecyclerView>(R.id.recyclerViewCustomCard)
    private fun lm(name: String) = File(getApplication().filesDir, "lm/$name")
    /**
     * Paths of every file below dir, relative to it and sorted, so nested cloud folders show as
     * "images/x".
     */
    private fun ls(dir: File) = dir.walk().filter { it.isFile }.map { it.relativeTo(dir).path }.sorted().toList()

    @Test
    fun twoCardUserSyncsMediaAndComingBackFromAnEditedCardStoresIt() {
        val bucket = freshCloud()
        val cloud = File(bucket, uid() + "/customcollection")
        val a = card("a.png", "a.mp4")
        val b = card("b.png", "b.mp4")
        userDoc().set(mapOf("email" to "ana@example.com", "customcard" to listOf(a, b).map { Gson().toJson(it) }))
        lm("").mkdirs()
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, lm("a.png").outputStream())
        // Each file's content is its own name, so a later read can tell which copy arrived.
        listOf(lm("a.mp4"), lm("junk"), File(cloud, "images/b.png"), File(cloud, "videos/b.mp4"), File(cloud, "images/old.png")).forEach {
            it.parentFile!!.mkdirs(); it.writeText(it.name)
        }
        // Sent to the background and back before the cloud answers: the sync still runs once, in order
        val controller = Robolectric.buildActivity(MainActivity::class.java).create().start().postCreate(null).resume().pause().resume().visible()
        idle()
        val main = controller.get()
        // a's local files were uploaded and the stray old.png was removed from the cloud.
        assertEquals(listOf("images/a.png", "images/b.png", "videos/a.mp4", "videos/b.mp4"), ls(cloud))
        // b's media was downloaded and the unreferenced "junk" was removed.
        assertEquals(listOf("a.mp4", "a.png", "b.mp4", "b.png"), ls(lm("")))
        assertEquals("b.mp4", lm("b.mp4").readText())
        assertEquals(2, grid(main).adapter!!.itemCount)

        grid(main).findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(CardViewActivity::class.java.name, intent.component!!.className)
        // cardId carries the tapped adapter position.
        assertEquals(0, intent.getIntExtra("cardId", -1))
        // MainActivity is paused while the card is edited, so it picks up the change when it
        // resumes.
        controller.pause()
        Robolectric.buildActivity(CardViewActivity::class.java, intent).setup().get()
            .findViewById<android.view.View>(R.id.imgRemoveCardView).performClick()
        controller.resume()
        idle()
        // Only card a loses its video; b is unchanged.
        assertEquals(listOf(card("a.png"), b), cards())
        assertEquals(listOf("images/a.png", "images/b.png", "videos/b.mp4"), ls(cloud))
        assertEquals(listOf("a.png", "b.mp4", "b.png"), ls(lm("")))

        // An edit whose upload fails (the user's document is gone from the cloud) is kept, and no media is erased
        grid(main).findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        controller.pause()
        Robolectric.buildActivity(CardViewActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
            .findViewById<android.view.View>(R.id.imgRemoveCardView).performClick()
        FirebaseFirestore.reset()
        controller.resume()
        idle()
        // The edited card stays in the local collection even though storing it failed.
        assertEquals(listOf(card("a.png"), card("b.png")), CustomCollection().getUser().customcard)
        assertEquals(2, grid(main).adapter!!.itemCount)
        assertEquals(listOf("images/a.png", "images/b.png", "videos/b.mp4"), ls(cloud))
        assertEquals(listOf("a.png", "b.mp4", "b.png"), ls(lm("")))
    }

    @Test
    fun aNewUserGetsOneDefaultCardPullToRefreshReloadsAndAnIosUserGetsTheToast() {
        freshCloud()
        val main = startMain()
        assertEquals("custom-card", cards().single().img)
        assertEquals(1, grid(main).adapter!!.itemCount)
        userDoc().update("customcard", (cards() + card("custom-card")).map { Gson().toJson(it) })
        // The listener is called by reflection, because no swipe gesture is made.
        ReflectionHelpers.getField<SwipeRefreshLayout.OnRefreshListener>(main.findViewById(R.id.swipeRefreshLayoutCustomCard), "mListener").onRefresh()
        idle()
        assertEquals(2, grid(main).adapter!!.itemCount)

        // A second user whose document holds only an email.
        freshCloud("ios@example.com")
        userDoc().set(mapOf("email" to "ios@example.com"))
        startMain()
        assertEquals(getApplication().getString(R.string.user_created_iOS), ShadowToast.getTextOfLatestToast())
    }
}
