/*
 * Switches the bottom tabs by replacing whatever fragment sits in the single container with a new
 * instance of the chosen one. A tap on a tab id outside the four it knows leaves that item
 * unselected. No transaction is added to the back stack, so Back leaves the activity instead of
 * stepping back through tabs.
 */
package com.wellalio.wellalio.activities

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.wellalio.wellalio.R
import com.wellalio.wellalio.fragments.LibraryFragment
import com.wellalio.wellalio.fragments.LmCardsFragment
import com.wellalio.wellalio.fragments.SettingsFragment
import com.wellalio.wellalio.fragments.ShopFragment

/**
 * The start: the bottom navigation swaps the four fragments in one container, Library first, and
 * the AR button opens ArActivity.
 */
class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        val bottomNav = findViewById<BottomNavigationView>(R.id.bottomNav)
        // Returning true marks the tapped item as selected; returning false for an unknown id
        // keeps the previous selection.
        bottomNav.setOnItemSelectedListener { item ->
            when (item.itemId) {
                R.id.action_library -> showFragment(LibraryFragment())
                R.id.action_lm_cards -> showFragment(LmCardsFragment())
                R.id.action_shop -> showFragment(ShopFragment())
                R.id.action_settings -> showFragment(SettingsFragment())
                else -> return@setOnItemSelectedListener false
            }
            true
        }
        // Only on first creation: after recreation the fragment manager restores the container's
        // fragment itself, and adding Library again would throw away the restored tab.
        if (savedInstanceState == null) showFragment(LibraryFragment())

        findViewById<View>(R.id.fab).setOnClickListener {
            startActivity(Intent(this, ArActivity::class.java))
        }
    }

    /**
     * The commit is asynchronous, so the new fragment is attached when the main looper runs the
     * transaction, not when this returns.
     */
    private fun showFragment(fragment: Fragment) {
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragmentContainer, fragment)
            .commit()
    }
}
