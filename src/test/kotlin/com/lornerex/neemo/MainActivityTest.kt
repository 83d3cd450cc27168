package com.lornerex.neemo

import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val storeUrl = "https://as.storehost.example/store"

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idle() }

    private fun MainActivity.view(id: Int): View = findViewById(id)

    private fun latestDialogTitle(): CharSequence? {
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        return dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text
    }

    @Test
    fun launchOnPhoneHidesSidebarLoadsStoreAndAsksForInstallPermission() {
        val activity = launch()
        assertEquals(View.GONE, activity.view(R.id.sidebar).visibility)
        assertEquals(View.VISIBLE, activity.view(R.id.btn_toggle_sidebar).visibility)
        assertEquals(storeUrl, shadowOf(activity.view(R.id.webview) as WebView).lastLoadedUrl)
        assertEquals("v1.0", (activity.view(R.id.tv_version) as TextView).text.toString())
        assertEquals("Permission Needed", latestDialogTitle())
    }

    @Test
    @Config(qualifiers = "sw800dp")
    fun launchOnTvOrTabletShowsSidebarWithoutHamburger() {
        val activity = launch()
        assertEquals(View.VISIBLE, activity.view(R.id.sidebar).visibility)
        assertEquals(View.GONE, activity.view(R.id.btn_toggle_sidebar).visibility)
    }
}
