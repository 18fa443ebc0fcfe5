/*
 * Shows an AR screen only on devices whose OpenGL ES version reaches a minimum. On create it reads
 * the version string from the activity manager. If that parses to at least 3.0, it shows a notice
 * whose OK button swaps an ArVideoFragment into the container. Otherwise it shows an
 * unsupported-device dialog whose OK closes the activity.
 */
package com.wellalio.wellalio.activities

import android.app.ActivityManager
import android.content.Context
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import com.wellalio.wellalio.R
import com.wellalio.wellalio.fragments.ArVideoFragment

class ArActivity : AppCompatActivity() {

    /**
     * Read once, on first use, from the device configuration; the result is a version string such
     * as "3.1", which is then compared as a number.
     */
    private val openGlVersion: String by lazy {
        val activityManager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        activityManager.deviceConfigurationInfo.glEsVersion
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ar)

        val title1 = getString(R.string.adding_ar_images)
        val title2 = getString(R.string.please_wait_finish)

        // For example, "3.1" parses to 3.1 and passes, while "2.0" falls to the else branch.
        if (openGlVersion.toDouble() >= MIN_OPEN_GL_VERSION) {
            AlertDialog.Builder(this)
                .setTitle("AR")
                .setMessage("$title1\n\n$title2")
                .setPositiveButton(android.R.string.ok) { _, _ ->
                    supportFragmentManager.inTransaction {
                        replace(R.id.fragmentContainer, ArVideoFragment())
                    }
                }
                .setCancelable(false)
                .show()
        } else {
            AlertDialog.Builder(this)
                .setTitle(getString(R.string.device_not_supported))
                .setMessage("OpenGL ES 3.0 or higher is required. The device is running OpenGL ES " + openGlVersion + ".")
                .setPositiveButton(android.R.string.ok) { _, _ ->
                    finish()
                }
                .show()
        }
    }

    /**
     * Opens a transaction, applies the caller's steps and commits it, so each call makes exactly
     * one commit.
     */
    private fun FragmentManager.inTransaction(func: FragmentTransaction.() -> FragmentTransaction) =
        beginTransaction().func().commit()

    companion object {
        private const val MIN_OPEN_GL_VERSION = 3.0
    }
}
