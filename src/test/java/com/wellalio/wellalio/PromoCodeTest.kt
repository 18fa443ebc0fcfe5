/*
 * Checks the Settings promo-code dialog against the in-memory Firestore that freshCloud seeds from
 * stubs/seed. A valid code adds its cards to the user's cloud document and the local collection
 * and is recorded in the user's promocodes. A second use, and each other code tried, is refused
 * with a toast and adds nothing. setUp resets the cloud and starts MainActivity anew before each
 * test, so the tests do not share state.
 */
package com.wellalio.wellalio

import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase
import com.wellalio.wellalio.activities.MainActivity
import com.wellalio.wellalio.classes.CustomCollection
import com.wellalio.wellalio.fragments.LibraryFragment
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PromoCodeTest {
    /**
     * The toast text that every refused submission is compared with.
     */
    private val refused = "The promotional code could not be added"
    private lateinit var activity: MainActivity

    @Before
    fun setUp() {
        freshCloud()
        activity = startMain()
    }

    /** Types [code] in the promo code dialog of Settings, submits it and returns the toast shown. */
    private fun submit(code: String): String? {
        activity.showTab(R.id.action_settings)
        activity.findViewById<View>(R.id.cardViewSettingsPromoCode).performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        (shadowOf(dialog).view as EditText).setText(code)
        // Clearing the toasts first makes the return value come only from this submission, or null
        // if it raised none.
        ShadowToast.reset()
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Runs the main looper so the work the click posts there has finished before the toast is
        // read.
        idle()
        return ShadowToast.getTextOfLatestToast()
    }

    private fun doc(collection: String, id: String) = Firebase.firestore.collection(collection).document(id).get().result.data!!

    @Test
    fun aCodeAddsItsCardsOnceAndIsRecorded() {
        // The seeded user starts with one card, and the code adds three, so both the cloud and the
        // local count become 4.
        assertEquals(1, cloudCards())
        assertEquals("Promotional Code Enabled", submit("UNLIMITED3"))
        assertEquals(4, cloudCards())
        assertEquals(4, CustomCollection.user.customcard.size)
        assertEquals(listOf("UNLIMITED3"), doc("users", uid())["promocodes"])

        assertEquals(refused, submit("UNLIMITED3"))
        assertEquals(4, cloudCards())
        // The test expects the code's total to read -1 after the use, while ONELEFT1 below reads 0
        // after its one use.
        assertEquals(-1L, doc("promocodes", "UNLIMITED3")["total"])
    }

    @Test
    fun theLastUseExpiresACodeAndBadCodesAreRefused() {
        assertEquals("Promotional Code Enabled", submit("ONELEFT1"))
        assertEquals(2, cloudCards())
        assertEquals(0L, doc("promocodes", "ONELEFT1")["total"])

        // FirebaseAuth reads this property at each use, so uid() and cloudCards() now point at
        // another user. nextAction makes the Library tab load that user again.
        System.setProperty("firebase.user", "bob@example.com")
        LibraryFragment.nextAction = LibraryFragment.TaskActions.init_get_user
        activity.showTab(R.id.action_library)
        for (code in listOf("ONELEFT1", "DISABLED1", "EXPIRED1"))
            // The code is the assertion message, so a failure names the code that was wrongly
            // accepted.
            assertEquals(code, refused, submit(code))
        assertEquals(1, cloudCards())
        assertEquals(emptyList<String>(), doc("users", uid())["promocodes"])
    }
}
