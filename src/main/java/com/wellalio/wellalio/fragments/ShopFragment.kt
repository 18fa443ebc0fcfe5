/*
 * Shows the in-app card bundles sold through Google Play Billing and turns completed purchases
 * into cards in the user's collection. After the view is created, a BillingClient is built and
 * connected. Once setup succeeds, owned purchases are checked, then details for the three product
 * ids are fetched and posted to the main thread to build the ShopCard rows of the RecyclerView. A
 * tap on a row launches the billing flow for the SkuDetails at that position, and the result comes
 * back through onPurchasesUpdated. Purchased items are consumed, and each confirmed consume adds
 * the bundle to CustomCollection and uploads it; the billing client, skuDetails and shopCards are
 * fields these callbacks share.
 */
package com.wellalio.wellalio.fragments

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.wellalio.wellalio.R
import com.wellalio.wellalio.adapters.ShopCardAdapter
import com.wellalio.wellalio.classes.CustomCollection
import com.wellalio.wellalio.classes.ShopCard

/**
 * Acts as its own billing listener and as the adapter's click listener, so purchase results and
 * card taps both arrive as method calls on this fragment.
 */
class ShopFragment: Fragment(), PurchasesUpdatedListener, ShopCardAdapter.ItemClickListener {

    private lateinit var rv: RecyclerView
    /**
     * Gains one entry per recognised product each time updateShopCardsView runs, and is handed to
     * the adapter as the same list object.
     */
    private var shopCards: MutableList<ShopCard> = mutableListOf<ShopCard>()
    lateinit var swipeRefreshLayout: SwipeRefreshLayout

    /**
     * Product ids sent to Play in this order when querying details.
     */
    private val cardShop = listOf(idCustomCardShopBundlex1, idCustomCardShopBundlex3, idCustomCardShopBundlex5)

    private lateinit var currentContext: Context
    /**
     * Assigned only after a successful product query, so reading it before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var skuDetails: List<SkuDetails>

    /**
     * Null until initBillingclient runs from onViewCreated; every later use asserts non-null with
     * !!.
     */
    private var billingClient: BillingClient? = null

    companion object {
        /**
         * Compared with the sku of each returned SkuDetails and with the skus of each Purchase, so
         * these strings decide which products are shown and credited.
         */
        const val idCustomCardShopBundlex1 = "customcardshopx1"
        const val idCustomCardShopBundlex3 = "customcardshopx3"
        const val idCustomCardShopBundlex5 = "customcardshopx5"
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        return inflater.inflate(R.layout.fragment_shop, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Kept for the billing client builder and for Toasts raised from billing callbacks.
        currentContext = view.context

        rv = view.findViewById(R.id.recyclerViewShop)
        // A span count of 1 stacks the cards as a single column.
        rv.layoutManager = GridLayoutManager(view.context, 1)

        swipeRefreshLayout = view.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayoutShop)
        // Pulling to refresh only hides the spinner; it starts no new product query.
        swipeRefreshLayout.setOnRefreshListener(OnRefreshListener {
            if (swipeRefreshLayout.isRefreshing) {
                swipeRefreshLayout.setRefreshing(false)
            }
        })
        // The spinner stays visible until reloadAdapter runs after products arrive.
        swipeRefreshLayout.setRefreshing(true)

        //Init billing client
        initBillingclient()
    }

    private fun updateShopCardsView() {
        // Returns early when there are no products or the fragment is detached, since resources
        // and getString need an attached fragment.
        if (skuDetails.isEmpty() || !isAdded) return

        for (skuDetail in skuDetails) {
            val id = skuDetail.sku
            println(skuDetail.toString())
            var title_text = ""
            var price_text =  ""
            var description_text =  ""
            var image_bitmap: Bitmap? = null

            // Each known id picks its own drawable and title string, while price and description
            // come from the localized SkuDetails; an unknown id leaves the bitmap null, so no card
            // is made for it.
            when (id) {
                idCustomCardShopBundlex1 -> {
                    image_bitmap = BitmapFactory.decodeResource(resources, R.drawable.customcardshopx1)
                    title_text = getString(R.string.custom_card)
                    description_text = skuDetail.description
                    price_text = skuDetail.price
                }
                idCustomCardShopBundlex3 -> {
                    image_bitmap = BitmapFactory.decodeResource(resources, R.drawable.customcardshopx3)
                    title_text = getString(R.string.x3_custom_card)
                    description_text = skuDetail.description
                    price_text = skuDetail.price
                }
                idCustomCardShopBundlex5 -> {
                    image_bitmap = BitmapFactory.decodeResource(resources, R.drawable.customcardshopx5)
                    title_text = getString(R.string.x5_custom_card)
                    description_text = skuDetail.description
                    price_text = skuDetail.price
                }
            }

            if (image_bitmap != null) {
                val card = ShopCard(image_bitmap, title_text, description_text, price_text, id)
                shopCards.add(card)
            }
        }

        // If no card was built, the spinner keeps running.
        if (!shopCards.isEmpty()) reloadAdapter()
    }

    private fun reloadAdapter() {
        swipeRefreshLayout.setRefreshing(false)
        // A new adapter is set each time instead of notifying the existing one.
        rv.adapter = ShopCardAdapter(shopCards, this)
    }

    /**
     * A purchase starts only if the billing client has finished connecting; otherwise the tap is
     * just logged.
     */
    override fun onItemClick(position: Int) {
        if (position <= cardShop.size) {
            println(cardShop[position])
            if (billingClient!!.isReady) {
                initiatePurchase(position)
            } else {
                println("Purchase Service NOT INIT !!!!!")
            }
        }

    }

    private fun initBillingclient() {
        billingClient = BillingClient.newBuilder(currentContext)
            .enablePendingPurchases()
            .setListener(this)
            .build()

        // Connecting is asynchronous; everything that needs the service runs inside
        // onBillingSetupFinished.
        billingClient!!.startConnection(object : BillingClientStateListener {
            override fun onBillingServiceDisconnected() {
                Log.v("[Shop]", "onBillingServiceDisconnected")
            }

            override fun onBillingSetupFinished(billingResult: BillingResult) {
                Log.v("[Shop]", "onBillingSetupFinished")

                //Purchase Service is Successfully Up and Running
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    Log.v("[Shop]", "onBillingSetupFinished OK")

                    // Owned in-app purchases returned here go to handlePurchases when the first
                    // one is PURCHASED, which consumes and credits them; the product query runs
                    // afterwards either way.
                    billingClient!!.queryPurchasesAsync(BillingClient.SkuType.INAPP) { responseCode, listpurchases ->
                        Log.v("[Shop]", "onBillingSetupFinished OK - listSize: ${listpurchases.size}")

                        if (listpurchases.size != 0 &&
                                listpurchases[0].purchaseState == Purchase.PurchaseState.PURCHASED) {
                            handlePurchases(listpurchases)
                        }
                        queryAvaliableProducts()

                    }


                } else {
                    Log.v("[Shop]", "onBillingSetupFinished NOK")
                }
            }
        })
    }

    /**
     * Copies the cardShop ids into the list the query builder takes.
     */
    private fun queryAvaliableProducts() {
        val skus = mutableListOf<String>()
        for (sku in cardShop) {
            skus.add(sku)
        }

        val params = SkuDetailsParams.newBuilder()
            .setSkusList(skus)
            .setType(BillingClient.SkuType.INAPP)
            .build()

        // The result callback may run off the main thread, so building the cards is posted to the
        // main looper because it touches views.
        billingClient!!.querySkuDetailsAsync(params) { billingResult, skuDetailsList ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
                skuDetails = skuDetailsList
                Handler(Looper.getMainLooper()).post {
                    updateShopCardsView()
                }
            }
        }
    }

    /**
     * The position selects from skuDetails in the order Play returned them.
     */
    private fun initiatePurchase(position: Int) {
        println("initiatePurchase Purchase - " + skuDetails[position] + " !!!!!")

        if (skuDetails.isEmpty()) {
            Toast.makeText(currentContext, getString(R.string.error_purchasing), Toast.LENGTH_SHORT)
                .show()
            return
        }

        val signedDetails = skuDetails[position]
        val billingFlowParams = BillingFlowParams.newBuilder()
            .setSkuDetails(signedDetails)
            .build()

        // Opens Play's purchase screen; the returned result only tells whether the flow could
        // start, and the purchase outcome arrives later in onPurchasesUpdated.
        val billingResult = billingClient!!.launchBillingFlow(
            requireActivity(), billingFlowParams
        )

        if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
            Log.e("BillingClient", "Failed to launch billing flow " + billingResult)
        }
    }

    /**
     * Called by the billing client on purchase changes: an OK result with a list goes to
     * handlePurchases, ITEM_ALREADY_OWNED and USER_CANCELED get their own messages, and any other
     * code shows the debug message.
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        println("onPurchasesUpdated !!!!!!")
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {

            println("Purchase OK - $purchases")

            handlePurchases(purchases)

        } else if (billingResult.responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            Toast.makeText(currentContext, getString(R.string.already_purchased), Toast.LENGTH_SHORT)
                .show()
        } else if (billingResult.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            Toast.makeText(currentContext, getString(R.string.purchase_cancelled), Toast.LENGTH_SHORT)
                .show()
            println("Purchase Canceled - $purchases")
        } else {
            Toast.makeText(currentContext, "Error " + billingResult.debugMessage, Toast.LENGTH_SHORT)
                .show()
        }
    }

    /**
     * Only PURCHASED entries are consumed, so pending ones are skipped. Each purchase is matched
     * by the first bundle id it contains, checked in the order x1, x3, x5, and consumed once under
     * that id.
     */
    private fun handlePurchases(purchases: List<Purchase>) {
        for (purchase in purchases) {
            println("Purchase: $purchase")
            println("SKU: ${purchase.skus}")
            //if item purchased
            if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                if (purchase.skus.contains(idCustomCardShopBundlex1)) {
                    println("Purchased: $idCustomCardShopBundlex1")
                    val purchaseToken = purchase.purchaseToken
                    consumePurchase(purchaseToken, idCustomCardShopBundlex1)
                } else if (purchase.skus.contains(idCustomCardShopBundlex3)) {
                    println("Purchased: $idCustomCardShopBundlex3")
                    val purchaseToken = purchase.purchaseToken
                    consumePurchase(purchaseToken, idCustomCardShopBundlex3)
                } else if (purchase.skus.contains(idCustomCardShopBundlex5)) {
                    println("Purchased: $idCustomCardShopBundlex5")
                    val purchaseToken = purchase.purchaseToken
                    consumePurchase(purchaseToken, idCustomCardShopBundlex5)
                } else println("Error Product not exist")
            }
        }
    }

    /**
     * Consuming lets the same product be bought again; the card is credited only after Play
     * confirms the consume, so a failed consume adds nothing.
     */
    private fun consumePurchase(purchaseToken: String, id: String) {
        val consumeParams =
            ConsumeParams.newBuilder()
                .setPurchaseToken(purchaseToken)
                .build()

        billingClient!!.consumeAsync(consumeParams) { billingResult, outToken ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                //Purchase Update
                Handler(Looper.getMainLooper()).post {
                    addPurchaseCard(id)
                }
                Log.v("BillingClient", "Consume purchase " + purchaseToken)
            } else {
                Handler(Looper.getMainLooper()).post {
                    // Shown on the main thread because Toasts must be created there.
                    Toast.makeText(currentContext, "Purchase ERROR", Toast.LENGTH_SHORT)
                        .show()
                }
                Log.e("BillingClient", "Failed to consume purchase " + billingResult)
            }
        }
    }


    /**
     * Records the bundle through a new CustomCollection and uploads to Firestore only if
     * addPurchasedCards returned true. requireContext throws IllegalStateException if the fragment
     * is no longer attached when this runs or when the upload callback fires.
     */
    private fun addPurchaseCard(id: String) {
        if (CustomCollection().addPurchasedCards(purchaseCode = id)) {
            CustomCollection().uploadFireStoreCards(object : CustomCollection.CustomCollectionUploadCardsCallback {
                override fun uploadCardsCallback(error: Boolean) {
                    if (error) Toast.makeText(requireContext(), getString(R.string.purchase_error), Toast.LENGTH_LONG).show()
                    else Toast.makeText(requireContext(), getString(R.string.purchase_ok), Toast.LENGTH_LONG).show()
                }
            })
        } else Toast.makeText(requireContext(), getString(R.string.purchase_error), Toast.LENGTH_LONG).show()
    }



}
