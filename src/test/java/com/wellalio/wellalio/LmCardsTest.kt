/*
 * Tests the LM cards tab, whose rows come from the Firestore "lm-cards" collection, with images
 * and PDFs taken from the seeded cloud folder. The test waits only until the list gets an adapter,
 * then lays it out so that its rows exist. It checks each row's text and image, and that tapping a
 * row opens a chooser sending that row's PDF through a content URI. It then adds two documents and
 * triggers a refresh to see the list reload and drop a PDF that is too large.
 */
package com.wellalio.wellalio

import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Looper
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
class LmCardsTest {

    @Test
    fun eachLmCardShowsARowATapSharesItsPdfAndPullingDownReloads() {
        val seed = File(freshCloud(), "lm-cards")
        val activity = startMain()
        // As on a device, java.io.tmpdir (where the PDFs are written) is the app's cache folder
        Files.createSymbolicLink(activity.cacheDir.apply { deleteRecursively() }.toPath(), File(System.getProperty("java.io.tmpdir")).toPath())
        activity.findViewById<BottomNavigationView>(R.id.bottomNav).selectedItemId = R.id.action_lm_cards
        // Rows are tapped as soon as they show
        val looper = shadowOf(Looper.getMainLooper())
        fun rv() = activity.findViewById<RecyclerView?>(R.id.recyclerViewLMCard)
        // Runs main-looper tasks one at a time, stopping as soon as the list has an adapter or
        // nothing is left to run.
        while (rv()?.adapter == null && !looper.isIdle) looper.runOneTask()
        val rv = rv()!!
        // A fixed 1000×2000 layout creates view holders, so findViewHolderForAdapterPosition finds
        // the rows.
        rv.measure(0, 0); rv.layout(0, 0, 1000, 2000)
        // The seeded collection has two documents.
        assertEquals(2, rv.adapter!!.itemCount)
        // Firestore lists documents by id: OCEAN, then SUNRISE
        listOf("ocean", "sunrise").forEachIndexed { i, name ->
            val row = rv.findViewHolderForAdapterPosition(i)!!.itemView
            fun text(id: Int) = row.findViewById<TextView>(id).text.toString()
            assertEquals(listOf("LM card", "Free to use and print", "Free"),
                listOf(text(R.id.textTitleCardViewShopItem), text(R.id.textDescCardViewShopItem), text(R.id.textPriceCardViewShopItem)))
            // The row's image was decoded into a bitmap.
            assertNotNull((row.findViewById<ImageView>(R.id.imgCardViewShopItem).drawable as BitmapDrawable).bitmap)

            row.performClick()
            val chooser = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            @Suppress("DEPRECATION") val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            assertEquals(listOf(Intent.ACTION_SEND, "application/pdf"), listOf(send.action, send.type))
            @Suppress("DEPRECATION") val stream = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
            // The PDF is shared through a content URI, and its bytes must equal the seeded file.
            assertEquals("content", stream.scheme)
            assertArrayEquals(File(seed, "$name.pdf").readBytes(), activity.contentResolver.openInputStream(stream)!!.readBytes())
        }

        // Two more cards; the last one's PDF is over the 1 MB that is fetched, so that card is left out
        Firebase.firestore.collection("lm-cards").document("RIVER").set(mapOf("img" to "ocean.png", "file" to "ocean.pdf", "desc" to "River"))
        // 1,100,000 bytes is more than 1 MB, which is 1,048,576 bytes.
        File(seed, "tide.pdf").writeBytes(ByteArray(1100000))
        Firebase.firestore.collection("lm-cards").document("TIDE").set(mapOf("img" to "ocean.png", "file" to "tide.pdf", "desc" to "Tide"))
        val pull = activity.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayoutLMCard)
        pull.isRefreshing = true // as the layout does when pulled down, before it calls its listener
        ReflectionHelpers.getField<SwipeRefreshLayout.OnRefreshListener>(pull, "mListener").onRefresh()
        idle()
        // 2 seeded + RIVER + TIDE − TIDE = 3 rows.
        assertEquals(3, rv.adapter!!.itemCount)
        // The reload has to turn the spinner off.
        assertFalse(pull.isRefreshing)
    }
}
