/*
 * Robolectric tests drive MainActivity through the phone and sw800dp layouts, store browsing,
 * sidebar and back handling, the auto-delete setting, downloads, the file list, and single and
 * split installs. Downloads come from a local HTTP server, and the test later cleans up after
 * installs. Every interaction is followed by idling the main looper, because the activity's UI
 * changes and its background results only land once queued tasks run. waitFor polls instead for
 * work done on other threads. A custom installer-session shadow stores what sessions receive in
 * static fields, which the split-install test reads after the app commits.
 */
package com.lornerex.neemo

import android.Manifest
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageInstaller
import android.os.Environment
import android.os.Looper
import android.provider.Settings
import android.view.KeyEvent
import android.view.View
import android.webkit.WebView
import android.widget.CheckBox
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.OutputStream
import java.net.InetSocketAddress
import java.time.Duration
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.random.Random
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPackageInstaller
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * The page the tests expect the web view to load at launch and from the browser button.
     */
    private val storeUrl = "https://as.storehost.example/store"

    /** Host state that Robolectric keeps from one test to the next: a device starts each app without either. */
    @Before
    fun startAsNewInstall() {
        // Each test starts with installs denied and opts in through allowInstalls.
        allowInstalls(false)
        // The map is read by its private field name; clearing it makes FileProvider URIs come from
        // this test's app folders.
        ReflectionHelpers.getStaticField<HashMap<*, *>>(FileProvider::class.java, "sCache").clear()
    }

    /**
     * Runs every task queued on the paused main looper; results the activity posts are invisible
     * until this runs.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Starts MainActivity; the storage permission request that it starts at launch is checked once, by the launch test. */
    private fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get().also {
        idle()
        // Drops whatever the launch itself started, so a later nextStartedActivity sees only what
        // the test triggered.
        shadowOf(it).clearNextStartedActivities()
    }

    private fun MainActivity.view(id: Int): View = findViewById(id)

    /**
     * Idling after the click lets posted view changes land before the caller asserts.
     */
    private fun MainActivity.click(id: Int) {
        view(id).performClick()
        idle()
    }

    private val MainActivity.webView get() = view(R.id.webview) as WebView

    // Robolectric's WebView has no engine to hand a key press on to the view's key listener: do as it would.
    private fun MainActivity.pressOnWebView(keyCode: Int): Boolean {
        // These private View fields hold the listener set with setOnKeyListener; the call fails if
        // the activity set none.
        val listenerInfo = ReflectionHelpers.getField<Any>(webView, "mListenerInfo")
        val listener = ReflectionHelpers.getField<View.OnKeyListener>(listenerInfo, "mOnKeyListener")
        return listener.onKey(webView, keyCode, KeyEvent(KeyEvent.ACTION_DOWN, keyCode))
    }

    /**
     * Fails with a cast error if the latest dialog is not an appcompat AlertDialog, and fails the
     * assertion if it is closed.
     */
    private fun latestDialog(): AlertDialog = (ShadowDialog.getLatestDialog() as AlertDialog).also { assertTrue(it.isShowing) }

    /**
     * Null when the dialog has no title view.
     */
    private fun latestDialogTitle(): CharSequence? = latestDialog().findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text

    private fun clickDialogButton(which: Int) {
        latestDialog().getButton(which).performClick()
        idle()
    }

    /**
     * Controls what the app sees from canRequestPackageInstalls; startAsNewInstall resets it to
     * false before each test.
     */
    private fun allowInstalls(allowed: Boolean = true) =
        shadowOf(RuntimeEnvironment.getApplication().packageManager).setCanRequestPackageInstalls(allowed)

    /**
     * Creates the appstore folder under the app's external files dir, where the files view lists
     * packages.
     */
    private fun MainActivity.appstore(name: String) = File(getExternalFilesDir(null), "appstore/$name").also { it.parentFile!!.mkdirs() }

    /** Idles the main looper until the app's background work has brought the condition about. */
    private fun waitFor(condition: () -> Boolean) {
        // The background thread posts its result to the main looper, which runs only when idled,
        // so each pass sleeps 20 ms and idles, giving up after 10 seconds.
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline)
            Thread.sleep(20)
            idle()
        }
    }

    /** Opens the files view and returns the row that its list shows for the named file. */
    private fun MainActivity.fileRow(name: String): View {
        click(R.id.btn_files)
        val list = view(R.id.files_list) as ListView
        // first throws when the list does not show the named file.
        val position = (0 until list.adapter.count).first { (list.adapter.getItem(it) as File).name == name }
        // The row is built fresh from the adapter, so clicks on its children run the adapter's own
        // handlers.
        return list.adapter.getView(position, null, list)
    }

    private fun zip(vararg entries: Pair<String, ByteArray>): ByteArray {
        val bytes = ByteArrayOutputStream()
        // use closes the stream, which ends the last entry and writes the archive's directory,
        // which readers need.
        ZipOutputStream(bytes).use { zip -> entries.forEach { (name, data) -> zip.putNextEntry(ZipEntry(name)); zip.write(data) } }
        return bytes.toByteArray()
    }

    /** Robolectric's installer session drops what is written to it: this one keeps it. */
    @Implements(PackageInstaller.Session::class)
    class RecordingSession : ShadowPackageInstaller.ShadowSession() {
        /**
         * Robolectric creates the shadow instances itself, so what tests read is kept in static,
         * thread-visible fields; these values stay for the rest of the JVM run.
         */
        companion object {
            val written = java.util.concurrent.ConcurrentHashMap<String, ByteArray>()
            @Volatile var committed = false
            @Volatile var statusReceiver: IntentSender? = null
        }

        @Implementation
        override fun openWrite(name: String, offsetBytes: Long, lengthBytes: Long): OutputStream {
            // The shadow's own stream is still opened and closed, so its session bookkeeping runs
            // as usual.
            val hostStream = super.openWrite(name, offsetBytes, lengthBytes)
            return object : ByteArrayOutputStream() {
                override fun close() {
                    // Bytes are recorded per entry name on close; writing the same name twice
                    // keeps the last.
                    written[name] = toByteArray()
                    hostStream.close()
                }
            }
        }

        @Implementation
        override fun commit(statusReceiver: IntentSender) {
            super.commit(statusReceiver)
            // The receiver is stored before the volatile flag is set, so a test that sees
            // committed as true also finds the receiver.
            Companion.statusReceiver = statusReceiver
            committed = true
        }
    }

    @Test
    fun launchOnPhoneHidesSidebarLoadsStoreAndAsksForInstallPermission() {
        val activity = launch()
        // Default qualifiers give the phone layout, with the sidebar hidden behind the hamburger
        // button.
        assertEquals(View.GONE, activity.view(R.id.sidebar).visibility)
        assertEquals(View.VISIBLE, activity.view(R.id.btn_toggle_sidebar).visibility)
        assertEquals(storeUrl, shadowOf(activity.webView).lastLoadedUrl)
        assertEquals("v1.0", (activity.view(R.id.tv_version) as TextView).text.toString())
        assertEquals("Permission Needed", latestDialogTitle())
        // The launch opens both a "Permission Needed" dialog and a storage permission request.
        assertTrue(Manifest.permission.READ_EXTERNAL_STORAGE in shadowOf(activity).lastRequestedPermission.requestedPermissions)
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
        // Switching through the speed test and files views and back to the browser reloads the
        // store page and hides the files view.
        activity.click(R.id.btn_speedtest)
        activity.click(R.id.btn_files)
        activity.click(R.id.btn_browser)
        assertEquals(View.VISIBLE, activity.webView.visibility)
        assertEquals(View.GONE, activity.view(R.id.files_view).visibility)
        assertEquals(storeUrl, web.lastLoadedUrl)

        val client = web.webViewClient
        // Links on the store host are consumed and loaded into the view, while other hosts return
        // false, leaving the load to the WebView.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, "https://as.storehost.example/app/42"))
        assertEquals("https://as.storehost.example/app/42", web.lastLoadedUrl)
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, "https://elsewhere.example/"))
        // A link to an APKM package is consumed but starts a download instead of navigating, so
        // the loaded URL stays on the app page.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, "http://127.0.0.1:9/get/App.APKM"))
        idle()
        assertEquals("https://as.storehost.example/app/42", web.lastLoadedUrl)
        assertEquals("Preparing Download...", (activity.view(R.id.download_status_text) as TextView).text.toString())

        client.onPageStarted(activity.webView, storeUrl, null)
        assertEquals(View.VISIBLE, activity.view(R.id.progress_bar).visibility)
        client.onPageFinished(activity.webView, storeUrl)
        assertEquals(View.GONE, activity.view(R.id.progress_bar).visibility)
        // Finishing a page hides the progress bar and injects a script that carries this style id.
        assertTrue(web.lastEvaluatedJavascript.contains("appstore-focus-style"))

        // Without a focus engine, the center key is turned into a javascript: URL that clicks the
        // focused element.
        activity.pressOnWebView(KeyEvent.KEYCODE_DPAD_CENTER)
        assertTrue(web.lastLoadedUrl.startsWith("javascript:") && web.lastLoadedUrl.contains("el.click()"))
        // On a phone, the left key is not consumed and focus stays in the web view.
        assertFalse(activity.pressOnWebView(KeyEvent.KEYCODE_DPAD_LEFT))
        assertFalse(activity.view(R.id.btn_browser).isFocused)
    }

    @Test
    @Config(qualifiers = "sw800dp")
    fun dpadLeftOnTvMovesFocusToSidebar() {
        val activity = launch()
        // On the wide layout, the left key is consumed and moves focus to the sidebar's browser
        // button.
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
        // Auto-delete defaults to on; clicking its row toggles it and saves it under "auto_delete"
        // in the activity preferences, which a new launch reads back.
        assertTrue(box.isChecked)
        activity.click(R.id.layout_auto_delete)
        assertFalse(box.isChecked)
        assertFalse(activity.getPreferences(0).getBoolean("auto_delete", true))
        assertFalse((launch().view(R.id.cb_auto_delete) as CheckBox).isChecked)
        // Clicking the box itself toggles it as well.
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
        // On a phone, choosing a sidebar item also closes the sidebar.
        assertEquals(View.GONE, sidebar.visibility)

        // Two history entries give the web view a page to go back to.
        shadowOf(activity.webView).pushEntryToHistory(storeUrl)
        shadowOf(activity.webView).pushEntryToHistory("https://as.storehost.example/app/42")
        activity.click(R.id.btn_files)
        activity.click(R.id.btn_toggle_sidebar)
        // Traced below: back first closes the open sidebar, then leaves the files view for the web
        // view, then calls goBack once, and only the fourth press finishes the activity.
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

    @Test
    fun downloadFetchesPackageIntoAppstoreAndInstallsItWhileA404LeavesNoFile() {
        // A fixed seed gives the same 50,000 bytes on every run.
        val body = Random(4).nextBytes(50_000)
        // Port 0 lets the system pick a free port, read back through server.address.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            val found = exchange.requestURI.path == "/files/app-1.apk"
            // A length of -1 sends a 404 with no body, and any path but /files/app-1.apk gets it.
            exchange.sendResponseHeaders(if (found) 200 else 404, if (found) body.size.toLong() else -1)
            if (found) exchange.responseBody.write(body)
            exchange.close()
        }
        server.start()
        try {
            allowInstalls()
            val activity = launch()
            val base = "http://127.0.0.1:${server.address.port}"
            val panel = activity.view(R.id.download_progress_layout)
            shadowOf(activity.webView).downloadListener
                .onDownloadStart("$base/files/app-1.apk", "", "", "application/vnd.android.package-archive", body.size.toLong())
            idle()
            assertEquals(View.VISIBLE, panel.visibility)
            // The download runs off the main thread, so the test polls until its completion toast
            // appears.
            waitFor { ShadowToast.getTextOfLatestToast() != null }
            assertEquals("Download complete: app-1.apk", ShadowToast.getTextOfLatestToast())
            assertEquals(View.GONE, panel.visibility)
            assertArrayEquals(body, activity.appstore("app-1.apk").readBytes())
            // With installs allowed, a finished download goes straight on to an install intent.
            assertEquals(Intent.ACTION_VIEW, shadowOf(activity).nextStartedActivity.action)

            // A link under /download/ also starts a download; the server's 404 becomes the failure
            // toast, leaves no file and starts no install.
            shadowOf(activity.webView).webViewClient.shouldOverrideUrlLoading(activity.webView, "$base/download/gone.apk")
            waitFor { ShadowToast.getTextOfLatestToast().startsWith("Download failed") }
            assertEquals("Download failed: Server returned 404 Not Found", ShadowToast.getTextOfLatestToast())
            assertEquals(View.GONE, panel.visibility)
            assertFalse(activity.appstore("gone.apk").exists())
            assertNull(shadowOf(activity).nextStartedActivity)
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun filesViewListsOnlyPackagesAndDeleteRemovesOneAndRefreshes() {
        val activity = launch()
        activity.click(R.id.btn_files)
        assertEquals(View.VISIBLE, activity.view(R.id.files_view).visibility)
        assertEquals(View.VISIBLE, activity.view(R.id.tv_empty_downloads).visibility)

        // Four extensions with mixed case are listed while notes.txt is left out, so the filter
        // ignores case.
        listOf("a.apk", "b.XAPK", "c.apks", "d.apkm", "notes.txt").forEach { activity.appstore(it).writeText("x") }
        // With Robolectric's 4096-byte blocks, 2^20 blocks make 4 GiB and 2^19 make 2 GiB, hence
        // "2.0 / 4.0 GB"; the stats are set before the files view opens and reads them.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 shl 20, 1 shl 19, 1 shl 19)
        val row = activity.fileRow("a.apk")
        val list = activity.view(R.id.files_list) as ListView
        assertEquals(View.GONE, activity.view(R.id.tv_empty_downloads).visibility)
        assertEquals(setOf("a.apk", "b.XAPK", "c.apks", "d.apkm"), (0 until list.adapter.count).map { (list.adapter.getItem(it) as File).name }.toSet())

        // The delete button removes the file and refreshes the list to the three packages left.
        row.findViewById<View>(R.id.btn_delete).performClick()
        assertFalse(activity.appstore("a.apk").exists())
        assertEquals(3, list.adapter.count)
        assertEquals("Storage: 2.0 / 4.0 GB", (activity.view(R.id.tv_storage_info) as TextView).text.toString())
    }

    @Test
    fun singleInstallHandsFileToSystemInstallerThroughFileProvider() {
        allowInstalls()
        val activity = launch()
        val file = activity.appstore("app.apk").apply { writeText("x") }
        // Tapping the name installs the file: a content URI from the app's FileProvider with read
        // access, and the path saved as pending_delete_path for clean-up on return.
        activity.fileRow("app.apk").findViewById<View>(R.id.file_name).performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        assertEquals("content", intent.data!!.scheme)
        assertEquals("com.lornerex.neemo.fileprovider", intent.data!!.authority)
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertEquals(file.absolutePath, activity.getPreferences(0).getString("pending_delete_path", null))
    }

    @Test
    fun installWhileNotAllowedAsksForPermissionAndOpensItsSettings() {
        val activity = launch()
        // This is the launch's permission dialog; the install must open a second dialog instead of
        // reusing it.
        val launchDialog = latestDialog()
        activity.appstore("app.apk").writeText("x")
        activity.fileRow("app.apk").findViewById<View>(R.id.file_name).performClick()
        assertNotSame(launchDialog, latestDialog())
        assertEquals("Permission Needed", latestDialogTitle())
        assertNull(shadowOf(activity).nextStartedActivity)
        // The positive button opens the unknown-sources settings for this package.
        clickDialogButton(AlertDialog.BUTTON_POSITIVE)
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, intent.action)
        assertEquals("package:com.lornerex.neemo", intent.dataString)
    }

    @Test
    @Config(shadows = [RecordingSession::class])
    fun splitInstallWritesEachApkOfArchiveIntoOneCommittedSessionAndBrokenArchiveFails() {
        allowInstalls()
        // The controller is kept so the confirm request can later be delivered through newIntent.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        val base = Random(1).nextBytes(3000)
        val split = Random(2).nextBytes(2000)
        val archive = activity.appstore("game.apks")
        // info.json is not a package, so the app must leave it out of the session.
        archive.writeBytes(zip("base.apk" to base, "info.json" to "{}".toByteArray(), "split_config.en.apk" to split))
        activity.fileRow("game.apks").findViewById<View>(R.id.file_name).performClick()
        // The split install writes and commits on a background thread, so the test waits for the
        // commit.
        waitFor { RecordingSession.committed }
        assertEquals(setOf("base.apk", "split_config.en.apk"), RecordingSession.written.keys)
        assertArrayEquals(base, RecordingSession.written["base.apk"])
        assertArrayEquals(split, RecordingSession.written["split_config.en.apk"])
        assertEquals(archive.absolutePath, activity.getPreferences(0).getString("pending_delete_path", null))
        // The installer asks the user through the status receiver, which brings the request back to the app to start
        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
        // STATUS_PENDING_USER_ACTION carries the confirm intent; the receiver starts an activity
        // in the application, which is handed to MainActivity as a new intent, and MainActivity
        // then starts the confirm intent.
        val status = Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION).putExtra(Intent.EXTRA_INTENT, confirm)
        RecordingSession.statusReceiver!!.sendIntent(activity, 0, status, null, null)
        controller.newIntent(shadowOf(activity.application).nextStartedActivity)
        assertEquals(confirm.action, shadowOf(activity).nextStartedActivity.action)

        // Keeping only the first 1000 bytes of the archive cuts it short so it cannot be read,
        // which must end in a failure toast.
        activity.appstore("broken.xapk").writeBytes(zip("base.apk" to base).copyOf(1000))
        activity.fileRow("broken.xapk").findViewById<View>(R.id.file_name).performClick()
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Split install failed: "))
    }

    @Test
    fun cleanUpAfterInstallAutoDeletesOrAsks() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        val prefs = activity.getPreferences(0)
        val file = activity.appstore("done.apk")
        // Stands in for returning from the installer: pausing and resuming with a pending path
        // must consume it and clear the preference.
        val comeBackFromInstall = {
            file.writeText("x")
            prefs.edit().putString("pending_delete_path", file.absolutePath).commit()
            controller.pause().resume()
            idle()
            assertNull(prefs.getString("pending_delete_path", null))
        }
        comeBackFromInstall()
        assertTrue(file.exists())
        // With auto-delete on, the file survives the resume and goes only after 4 seconds of
        // looper time, with a toast.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        assertFalse(file.exists())
        assertEquals("File auto-deleted", ShadowToast.getTextOfLatestToast())

        // With auto-delete off, the app asks instead: the negative button keeps the file and the
        // positive button deletes it.
        activity.click(R.id.layout_auto_delete)
        comeBackFromInstall()
        assertEquals("Installation Finished", latestDialogTitle())
        clickDialogButton(AlertDialog.BUTTON_NEGATIVE)
        assertTrue(file.exists())
        comeBackFromInstall()
        clickDialogButton(AlertDialog.BUTTON_POSITIVE)
        assertFalse(file.exists())
    }
}
