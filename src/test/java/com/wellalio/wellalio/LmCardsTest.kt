package com.wellalio.wellalio

import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.URI

@RunWith(RobolectricTestRunner::class)
class LmCardsTest {

    @Test
    fun eachLmCardShowsARowAndATapSharesItsPdf() {
        val seed = File(freshCloud(), "lm-cards")
        val activity = startMain()
        activity.showTab(R.id.action_lm_cards)
        val rv = activity.findViewById<RecyclerView>(R.id.recyclerViewLMCard)
        rv.measure(0, 0); rv.layout(0, 0, 1000, 2000)
        assertEquals(2, rv.adapter!!.itemCount)
        // Firestore lists documents by id: OCEAN, then SUNRISE
        listOf("ocean", "sunrise").forEachIndexed { i, name ->
            val row = rv.findViewHolderForAdapterPosition(i)!!.itemView
            fun text(id: Int) = row.findViewById<TextView>(id).text.toString()
            assertEquals(listOf("LM card", "Free to use and print", "Free"),
                listOf(text(R.id.textTitleCardViewShopItem), text(R.id.textDescCardViewShopItem), text(R.id.textPriceCardViewShopItem)))
            assertNotNull((row.findViewById<ImageView>(R.id.imgCardViewShopItem).drawable as BitmapDrawable).bitmap)

            row.performClick()
            val chooser = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            @Suppress("DEPRECATION") val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            assertEquals(listOf(Intent.ACTION_SEND, "application/pdf"), listOf(send.action, send.type))
            @Suppress("DEPRECATION") val stream = send.extras!!.get(Intent.EXTRA_STREAM).toString()
            assertArrayEquals(File(seed, "$name.pdf").readBytes(), File(URI(stream)).readBytes())
        }
    }
}
