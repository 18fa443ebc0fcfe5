package com.wellalio.wellalio

import android.graphics.drawable.BitmapDrawable
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingStandIn
import com.wellalio.wellalio.activities.MainActivity
import com.wellalio.wellalio.classes.CustomCollection
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ShopTest {
    private lateinit var main: MainActivity

    @Before
    fun setUp() {
        freshCloud()
        main = startMain()
    }

    private fun openShop(): RecyclerView {
        main.showTab(R.id.action_shop)
        // Without a measure and layout, the RecyclerView binds no rows and
        // findViewHolderForAdapterPosition returns null. The 5000-pixel height leaves room for
        // rows 0 to 2.
        return main.findViewById<RecyclerView>(R.id.recyclerViewShop).apply { measure(0, 0); layout(0, 0, 1000, 5000) }
    }

    private fun tap(rv: RecyclerView, pos: Int): String? {
        ShadowToast.reset()
        // The !! fails the test if the row was not laid out.
        rv.findViewHolderForAdapterPosition(pos)!!.itemView.performClick()
        settle()
        return ShadowToast.getTextOfLatestToast()
    }

    /**
     * The local card count, set against cloudCards() for the same user's document.
     */
    private fun cards() = CustomCollection.user.customcard.size

    @Test
    fun bundlesShowFromProductDetailsAndFailedFlowsToastAndAddNothing() {
        val rv = openShop()
        val rows = (0..2).map { rv.findViewHolderForAdapterPosition(it)!!.itemView }
        rows.forEach { assertNotNull((it.findViewById<ImageView>(R.id.imgCardViewShopItem).drawable as BitmapDrawable).bitmap) }
        fun texts(id: Int) = rows.map { it.findViewById<TextView>(id).text.toString() }
        assertEquals(listOf(R.string.custom_card, R.string.x3_custom_card, R.string.x5_custom_card).map(main::getString),
            texts(R.id.textTitleCardViewShopItem))
        assertEquals(listOf("One custom card", "Three custom cards", "Five custom cards"), texts(R.id.textDescCardViewShopItem))
        assertEquals(listOf("€0.99", "€2.49", "€3.99"), texts(R.id.textPriceCardViewShopItem))

        assertEquals(main.getString(R.string.purchase_cancelled), tap(rv, 0))
        BillingStandIn.failNext(BillingResponseCode.ITEM_ALREADY_OWNED)
        assertEquals(main.getString(R.string.already_purchased), tap(rv, 1))
        BillingStandIn.failNext(BillingResponseCode.ERROR, "boom")
        // The ERROR code with the debug message "boom" is expected to show as "Error boom".
        assertEquals("Error boom", tap(rv, 2))
        // The count stays at the seeded 1 card both locally and in the cloud, and no token was
        // consumed.
        assertEquals(listOf(1, 1), listOf(cards(), cloudCards()))
        assertEquals(emptyList<String>(), BillingStandIn.consumed())
    }

    @Test
    fun purchaseIsConsumedAddsItsCardsAndUploadsThem() {
        val rv = openShop()
        // Queues an OK outcome with a purchase of the tapped product's sku.
        BillingStandIn.purchaseNext()
        assertEquals(main.getString(R.string.purchase_ok), tap(rv, 1))
        assertEquals(1, BillingStandIn.consumed().size)
        // Row 1 adds three cards: 1 + 3 = 4. Exactly one token was consumed.
        assertEquals(listOf(4, 4), listOf(cards(), cloudCards()))
    }

    @Test
    fun purchaseOwnedAtStartIsConsumedAndAdded() {
        // queryPurchasesAsync now reports one x5 purchase. Opening the shop alone consumes it and
        // adds five cards (1 + 5 = 6), with no tap.
        val token = BillingStandIn.setOwned("customcardshopx5").single().purchaseToken
        openShop()
        assertEquals(listOf(token), BillingStandIn.consumed())
        assertEquals(listOf(6, 6), listOf(cards(), cloudCards()))
        assertEquals(main.getString(R.string.purchase_ok), ShadowToast.getTextOfLatestToast())
    }
}
