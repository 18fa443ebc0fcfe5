package com.wellalio.wellalio

import android.os.Looper
import androidx.fragment.app.Fragment
import com.android.billingclient.api.BillingStandIn
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.auth.ktx.auth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase
import com.wellalio.wellalio.activities.MainActivity
import com.wellalio.wellalio.classes.CustomCollection
import com.wellalio.wellalio.fragments.LibraryFragment
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.nio.file.Files

/** Points the stand-ins at fresh copies of stubs/seed and signs [user] in; returns the storage bucket. */
fun freshCloud(user: String? = "ana@example.com"): File {
    // Storage is a temporary copy, so a test that writes files leaves stubs/seed/storage
    // unchanged.
    val bucket = Files.createTempDirectory("bucket").toFile()
    File("stubs/seed/storage").copyRecursively(bucket)
    System.setProperty("storage.root", bucket.path)
    System.setProperty("firestore.seed", "stubs/seed/firestore.json")
    System.setProperty("billing.products", "stubs/seed/products.json")
    if (user == null) System.clearProperty("firebase.user") else System.setProperty("firebase.user", user)
    // Drops the Firestore documents held in memory; the seed file is read again on the next
    // access.
    FirebaseFirestore.reset()
    BillingStandIn.reset()
    // These static app objects outlive a test, so the cards and promo codes from the previous test
    // are cleared here.
    CustomCollection.FireStoreUserObject.customcard = null
    CustomCollection.FireStoreUserObject.promocodes = mutableListOf()
    LibraryFragment.nextAction = LibraryFragment.TaskActions.init_get_user
    return bucket
}

/**
 * Throws if no user is signed in, for example after freshCloud(null).
 */
fun uid(): String = Firebase.auth.currentUser!!.uid

fun userDoc() = Firebase.firestore.collection("users").document(uid())

/** How many cards users/{uid} holds in the cloud. */
fun cloudCards() = (userDoc().get().result.data!!["customcard"] as List<*>).size

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Runs the main looper and the billing stand-in's thread, which hand work to each other, until both rest. */
fun settle() = repeat(4) { idle(); BillingStandIn.awaitIdle() }

fun startMain(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idle() }

fun MainActivity.showTab(itemId: Int): Fragment {
    findViewById<BottomNavigationView>(R.id.bottomNav).selectedItemId = itemId
    settle()
    // The !! fails the test when the tab change left no fragment in the container.
    return supportFragmentManager.findFragmentById(R.id.fragmentContainer)!!
}
