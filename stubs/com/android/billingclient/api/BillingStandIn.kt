// Plain stand-in for Google Play Billing (com.android.billingclient): the test hook and the stand-in's state.
// Nothing exists to buy or own unless a test calls purchaseNext / failNext / setOwned here.
package com.android.billingclient.api

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.util.Collections
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

object BillingStandIn {
    private class Outcome(val code: Int, val message: String, val buys: Boolean, val sku: String?)

    private val lock = Any()
    private var next: Outcome? = null
    private val owned = mutableListOf<Purchase>()
    private val consumed = mutableListOf<String>()
    private val pending = AtomicInteger()
    private val errors = Collections.synchronizedList(mutableListOf<Throwable>())
    private val executor = Executors.newSingleThreadExecutor { r -> Thread(r, "billing-stand-in").apply { isDaemon = true } }

    /** The next purchase flow ends OK with a PURCHASED purchase of [sku] (null: the sku being bought). */
    fun purchaseNext(sku: String? = null) = synchronized(lock) { next = Outcome(BillingClient.BillingResponseCode.OK, "", true, sku) }

    /** The next purchase flow ends with [responseCode] (e.g. ITEM_ALREADY_OWNED, ERROR) and no purchase. */
    fun failNext(responseCode: Int, debugMessage: String = "") = synchronized(lock) { next = Outcome(responseCode, debugMessage, false, null) }

    /** Replaces the owned purchases (what queryPurchasesAsync answers) with one PURCHASED purchase per sku. */
    fun setOwned(vararg skus: String): List<Purchase> = synchronized(lock) {
        owned.clear()
        skus.map { newPurchase(it) }.also { owned.addAll(it) }
    }

    fun owned(): List<Purchase> = synchronized(lock) { owned.toList() }

    /** Tokens consumed successfully, in order. */
    fun consumed(): List<String> = synchronized(lock) { consumed.toList() }

    fun reset() = synchronized(lock) {
        next = null
        owned.clear()
        consumed.clear()
        errors.clear()
    }

    /** Waits until no background callback is queued or running; rethrows the first error a callback threw. */
    fun awaitIdle(timeoutMillis: Long = 5000) {
        val end = System.currentTimeMillis() + timeoutMillis
        while (pending.get() > 0) {
            check(System.currentTimeMillis() < end) { "billing stand-in still busy after $timeoutMillis ms" }
            Thread.sleep(5)
        }
        val first = synchronized(errors) { errors.firstOrNull().also { errors.clear() } }
        if (first != null) throw first
    }

    internal fun background(block: () -> Unit) {
        pending.incrementAndGet()
        executor.execute {
            try {
                block()
            } catch (t: Throwable) {
                t.printStackTrace()
                errors.add(t)
            } finally {
                pending.decrementAndGet()
            }
        }
    }

    internal fun finishFlow(sku: String): Pair<BillingResult, MutableList<Purchase>?> = synchronized(lock) {
        val o = next
        next = null
        when {
            o == null -> BillingResult(BillingClient.BillingResponseCode.USER_CANCELED, "User canceled") to null
            o.buys -> newPurchase(o.sku ?: sku).let { owned.add(it); BillingResult(o.code, "") to mutableListOf(it) }
            else -> BillingResult(o.code, o.message) to null
        }
    }

    internal fun consume(token: String): Boolean = synchronized(lock) {
        owned.removeAll { it.purchaseToken == token }.also { if (it) consumed.add(token) }
    }

    /** The `billing.products` file: {"sku": {"price": "...", "description": "..."}}; unset or missing: none. */
    internal fun products(ids: List<String>): List<SkuDetails> {
        val file = System.getProperty("billing.products")?.let { File(it) }
        if (file == null || !file.isFile) return emptyList()
        val root = JsonParser.parseString(file.readText()).asJsonObject
        return ids.mapNotNull { id ->
            (root.get(id) as? JsonObject)?.let { SkuDetails(id, it.text("price"), it.text("description")) }
        }
    }

    private fun JsonObject.text(key: String): String = get(key)?.takeIf { it.isJsonPrimitive }?.asString ?: ""

    private fun newPurchase(sku: String) =
        Purchase(Purchase.PurchaseState.PURCHASED, arrayListOf(sku), "standin-" + UUID.randomUUID())
}
