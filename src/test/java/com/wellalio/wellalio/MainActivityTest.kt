/*
 * Robolectric tests for MainActivity's tabs, its FAB, the Back key and the settings screen. Each
 * test starts from freshCloud, and showTab is expected to leave the chosen tab's fragment in the
 * container. A second test switches tabs before the Library's document lookup has answered, to
 * check that no late toast appears. The last test reads the intents started by the settings links
 * and the text of the About toast.
 */
package com.wellalio.wellalio

import android.content.Intent
import android.net.Uri
import android.view.View
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.wellalio.wellalio.activities.ArActivity
import com.wellalio.wellalio.activities.MainActivity
import com.wellalio.wellalio.fragments.LibraryFragment
import com.wellalio.wellalio.fragments.LmCardsFragment
import com.wellalio.wellalio.fragments.SettingsFragment
import com.wellalio.wellalio.fragments.ShopFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Before
    fun setUp() {
        freshCloud()
    }

    @Test
    fun startShowsLibraryFirstEachTabItsFragmentTheFabOpensArAndBackLeaves() {
        val activity = startMain()
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.fragmentContainer) is LibraryFragment)
        // Each tab id is expected to put its own fragment into the container.
        assertTrue(activity.showTab(R.id.action_lm_cards) is LmCardsFragment)
        assertTrue(activity.showTab(R.id.action_shop) is ShopFragment)
        assertTrue(activity.showTab(R.id.action_settings) is SettingsFragment)
        assertTrue(activity.showTab(R.id.action_library) is LibraryFragment)

        activity.findViewById<View>(R.id.fab).performClick()
        assertEquals(ArActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)

        // No tab switch is on the back stack, so the first Back finishes the activity.
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun tabsLeftBeforeTheirCloudOrBillingAnswersArriveDropThem() {
        // A document holding only an email would make Library toast once it is loaded.
        freshCloud("ios@example.com")
        userDoc().set(mapOf("email" to "ios@example.com"))
        // Resumed, the main looper not yet run: Library still waits for the user's document
        val activity = Robolectric.buildActivity(MainActivity::class.java).create().start().postCreate(null).resume().get()
        // executePendingTransactions commits each replace right away, before any queued cloud
        // answer can arrive.
        for (tab in listOf(R.id.action_lm_cards, R.id.action_shop, R.id.action_settings)) {
            activity.findViewById<BottomNavigationView>(R.id.bottomNav).selectedItemId = tab
            activity.supportFragmentManager.executePendingTransactions()
        }
        settle()
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.fragmentContainer) is SettingsFragment)
        // Library was replaced before its answer arrived, so no toast was shown.
        assertNull(ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun settingsLinksOpenTheBrowserAndAboutToastsTheVersion() {
        val activity = startMain()
        activity.showTab(R.id.action_settings)
        // The intents are collected in click order: privacy, then help.
        val opened = listOf(R.id.cardViewSettingsPrivacy, R.id.cardViewSettingsHelp).map {
            activity.findViewById<View>(it).performClick()
            shadowOf(activity).nextStartedActivity
        }
        assertEquals(listOf(Intent.ACTION_VIEW, Intent.ACTION_VIEW), opened.map { it.action })
        assertEquals(
            listOf(Uri.parse("http://www.privacy-site.example/politica-privacidad/"), Uri.parse("https://youtu.be/6Z7P8exCSXU")),
            opened.map { it.data })

        activity.findViewById<View>(R.id.cardViewSettingsAbout).performClick()
        assertEquals("Live Memories Version 1.0", ShadowToast.getTextOfLatestToast())
    }
}
