package com.lornerex.neemo

import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.webkit.WebView
import android.widget.CheckBox
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val storeUrl = "https://as.storehost.example/store"

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idle() }

    private fun MainActivity.view(id: Int): View = findViewById(id)

    private fun MainActivity.click(id: Int) {
        view(id).performClick()
        idle()
    }

    private val MainActivity.webView get() = view(R.id.webview) as WebView

    // Robolectric's WebView has no engine to hand a key press on to the view's key listener: do as it would.
    private fun MainActivity.pressOnWebView(keyCode: Int): Boolean {
        val listenerInfo = ReflectionHelpers.getField<Any>(webView, "mListenerInfo")
        val listener = ReflectionHelpers.getField<View.OnKeyListener>(listenerInfo, "mOnKeyListener")
        return listener.onKey(webView, keyCode, KeyEvent(KeyEvent.ACTION_DOWN, keyCode))
    }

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

    @Test
    fun storeBrowsingLoadsStoreLinksHandsOthersOnAndStylesFinishedPages() {
        val activity = launch()
        val web = shadowOf(activity.webView)
        activity.click(R.id.btn_files)
        activity.click(R.id.btn_browser)
        assertEquals(View.VISIBLE, activity.webView.visibility)
        assertEquals(View.GONE, activity.view(R.id.files_view).visibility)
        assertEquals(storeUrl, web.lastLoadedUrl)

        val client = web.webViewClient
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, "https://as.storehost.example/app/42"))
        assertEquals("https://as.storehost.example/app/42", web.lastLoadedUrl)
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, "https://elsewhere.example/"))
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, "http://127.0.0.1:9/get/App.APKM"))
        idle()
        assertEquals("https://as.storehost.example/app/42", web.lastLoadedUrl)
        assertEquals("Preparing Download...", (activity.view(R.id.download_status_text) as TextView).text.toString())

        client.onPageStarted(activity.webView, storeUrl, null)
        assertEquals(View.VISIBLE, activity.view(R.id.progress_bar).visibility)
        client.onPageFinished(activity.webView, storeUrl)
        assertEquals(View.GONE, activity.view(R.id.progress_bar).visibility)
        assertTrue(web.lastEvaluatedJavascript.contains("appstore-focus-style"))

        activity.pressOnWebView(KeyEvent.KEYCODE_DPAD_CENTER)
        assertTrue(web.lastLoadedUrl.startsWith("javascript:") && web.lastLoadedUrl.contains("el.click()"))
        assertFalse(activity.pressOnWebView(KeyEvent.KEYCODE_DPAD_LEFT))
        assertFalse(activity.view(R.id.btn_browser).isFocused)
    }

    @Test
    @Config(qualifiers = "sw800dp")
    fun dpadLeftOnTvMovesFocusToSidebar() {
        val activity = launch()
        assertTrue(activity.pressOnWebView(KeyEvent.KEYCODE_DPAD_LEFT))
        assertTrue(activity.view(R.id.btn_browser).isFocused)
    }

    @Test
    fun speedTestButtonLoadsSpeedTestPage() {
        val activity = launch()
        activity.click(R.id.btn_files)
        activity.click(R.id.btn_speedtest)
        assertEquals(View.VISIBLE, activity.webView.visibility)
        assertEquals("https://fast.com/", shadowOf(activity.webView).lastLoadedUrl)
    }

    @Test
    fun autoDeleteSettingTogglesIsSavedAndRestored() {
        val activity = launch()
        val box = activity.view(R.id.cb_auto_delete) as CheckBox
        assertTrue(box.isChecked)
        activity.click(R.id.layout_auto_delete)
        assertFalse(box.isChecked)
        assertFalse(activity.getPreferences(0).getBoolean("auto_delete", true))
        assertFalse((launch().view(R.id.cb_auto_delete) as CheckBox).isChecked)
        activity.click(R.id.cb_auto_delete)
        assertTrue(activity.getPreferences(0).getBoolean("auto_delete", false))
    }

    @Test
    fun hamburgerAndBackCloseSidebarThenGoBackThenLeaveFilesThenFinish() {
        val activity = launch()
        val sidebar = activity.view(R.id.sidebar)
        activity.click(R.id.btn_toggle_sidebar)
        assertEquals(View.VISIBLE, sidebar.visibility)
        activity.click(R.id.btn_toggle_sidebar)
        assertEquals(View.GONE, sidebar.visibility)
        activity.click(R.id.btn_toggle_sidebar)
        activity.click(R.id.btn_speedtest)
        assertEquals(View.GONE, sidebar.visibility)

        shadowOf(activity.webView).pushEntryToHistory(storeUrl)
        shadowOf(activity.webView).pushEntryToHistory("https://as.storehost.example/app/42")
        activity.click(R.id.btn_files)
        activity.click(R.id.btn_toggle_sidebar)
        val back = { activity.onBackPressedDispatcher.onBackPressed(); idle() }
        back()
        assertEquals(View.GONE, sidebar.visibility)
        assertEquals(View.VISIBLE, activity.view(R.id.files_view).visibility)
        back()
        assertEquals(View.VISIBLE, activity.webView.visibility)
        back()
        assertEquals(1, shadowOf(activity.webView).goBackInvocations)
        assertFalse(activity.isFinishing)
        back()
        assertTrue(activity.isFinishing)
    }
}
