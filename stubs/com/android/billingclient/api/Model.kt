// Plain stand-in for Google Play Billing (com.android.billingclient): results, purchases, product details, params.
package com.android.billingclient.api

class BillingResult(val responseCode: Int, val debugMessage: String = "") {
    override fun toString() = "BillingResult(responseCode=$responseCode, debugMessage=$debugMessage)"
}

/**
 * Built here directly from a state, skus and token; the library's Purchase is instead built from a
 * JSON purchase string and a signature.
 */
class Purchase(val purchaseState: Int, val skus: ArrayList<String>, val purchaseToken: String) {
    object PurchaseState {
        const val PURCHASED = 1
    }

    override fun toString() = "Purchase(skus=$skus, purchaseState=$purchaseState, purchaseToken=$purchaseToken)"
}

/**
 * Holds only the three values it is given; the library's SkuDetails is parsed from a JSON string
 * and offers more getters.
 */
class SkuDetails(val sku: String, val price: String, val description: String) {
    override fun toString() = "SkuDetails(sku=$sku, price=$price, description=$description)"
}

class SkuDetailsParams private constructor(internal val skusList: List<String>, internal val skuType: String) {
    class Builder internal constructor() {
        private var skus: List<String> = emptyList()
        private var type: String = BillingClient.SkuType.INAPP
        fun setSkusList(skusList: List<String>): Builder = apply { skus = skusList.toList() }
        fun setType(type: String): Builder = apply { this.type = type }
        fun build(): SkuDetailsParams = SkuDetailsParams(skus, type)
    }

    companion object { @JvmStatic fun newBuilder(): Builder = Builder() }
}

class BillingFlowParams private constructor(internal val skuDetails: SkuDetails) {
    class Builder internal constructor() {
        private var skuDetails: SkuDetails? = null
        fun setSkuDetails(skuDetails: SkuDetails): Builder = apply { this.skuDetails = skuDetails }
        fun build(): BillingFlowParams = BillingFlowParams(requireNotNull(skuDetails) { "setSkuDetails must be called" })
    }

    companion object { @JvmStatic fun newBuilder(): Builder = Builder() }
}

class ConsumeParams private constructor(internal val purchaseToken: String) {
    class Builder internal constructor() {
        private var token: String? = null
        fun setPurchaseToken(purchaseToken: String): Builder = apply { token = purchaseToken }
        fun build(): ConsumeParams = ConsumeParams(requireNotNull(token) { "setPurchaseToken must be called" })
    }

    companion object { @JvmStatic fun newBuilder(): Builder = Builder() }
}
