// Plain stand-in for Google Play Billing (com.android.billingclient), which talks only to the Play
// Store's service: it answers unpaid. Only the members the app calls; test hook: BillingStandIn.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

class BillingClient private constructor(private val listener: PurchasesUpdatedListener) {

    object BillingResponseCode {
        const val OK = 0
        const val USER_CANCELED = 1
        const val ERROR = 6
        const val ITEM_ALREADY_OWNED = 7
    }

    object SkuType {
        const val INAPP = "inapp"
    }

    class Builder internal constructor(@Suppress("unused") private val context: Context) {
        private var listener: PurchasesUpdatedListener? = null
        fun enablePendingPurchases(): Builder = this
        fun setListener(listener: PurchasesUpdatedListener): Builder = apply { this.listener = listener }
        fun build(): BillingClient = BillingClient(requireNotNull(listener) { "setListener must be called" })
    }

    companion object { @JvmStatic fun newBuilder(context: Context): Builder = Builder(context) }

    @Volatile
    var isReady: Boolean = false
        private set

    /** Connects at once; onBillingSetupFinished(OK) arrives on the main thread. */
    fun startConnection(listener: BillingClientStateListener) {
        isReady = true
        onMain { listener.onBillingSetupFinished(ok()) }
    }

    /** The purchases owned (BillingStandIn.setOwned), on the background thread. */
    fun queryPurchasesAsync(skuType: String, listener: PurchasesResponseListener) {
        BillingStandIn.background { listener.onQueryPurchasesResponse(ok(), BillingStandIn.owned()) }
    }

    /** Details of the requested ids found in the `billing.products` file, in the requested order. */
    fun querySkuDetailsAsync(params: SkuDetailsParams, listener: SkuDetailsResponseListener) {
        BillingStandIn.background { listener.onSkuDetailsResponse(ok(), BillingStandIn.products(params.skusList)) }
    }

    /** Returns OK at once (the flow window "opens"); the outcome, decided now, reaches the listener on the main thread. */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        val (result, purchases) = BillingStandIn.finishFlow(params.skuDetails.sku)
        onMain { listener.onPurchasesUpdated(result, purchases) }
        return ok()
    }

    /** OK for a token the stand-in handed out and still owned (it is then removed), ERROR otherwise. */
    fun consumeAsync(params: ConsumeParams, listener: ConsumeResponseListener) {
        BillingStandIn.background {
            val result = if (BillingStandIn.consume(params.purchaseToken)) ok()
            else BillingResult(BillingResponseCode.ERROR, "Unknown or already consumed purchase token")
            listener.onConsumeResponse(result, params.purchaseToken)
        }
    }

    private fun ok() = BillingResult(BillingResponseCode.OK, "")
    private fun onMain(block: () -> Unit) {
        Handler(Looper.getMainLooper()).post { block() }
    }
}
