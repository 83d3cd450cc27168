/*
 * Starts MainActivity under Robolectric from the package's launcher intent and idles the main
 * looper. It then prints a depth-first walk of the visible views, and of any dialog still showing.
 * Last, it draws the decor view into a PNG. Setup order matters: the qualifiers and the disk stats
 * are in place before the activity is built, so layout and any storage reading use them.
 */
package com.lornerex.neemo

import android.app.Dialog
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Environment
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import java.io.File
import java.io.FileOutputStream
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowStatFs

/**
 * The start, not a test: Robolectric, the app's host here, starts MainActivity as Android's launcher
 * does, then prints what the screen shows and draws it into target/screen.png. Surefire runs it only
 * when named: mvn test -Dtest=LaunchApp [-Dqualifiers=sw800dp]
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LaunchApp {
    @Test
    fun launch() {
        // A blank or absent property leaves Robolectric's default qualifiers; set values must come
        // before buildActivity so resources resolve against them.
        System.getProperty("qualifiers")?.takeIf { it.isNotBlank() }?.let { RuntimeEnvironment.setQualifiers(it) }
        // As on a device, StatFs reads the disk that holds the external storage folder: here, this machine's.
        val disk = Environment.getExternalStorageDirectory().apply { mkdirs() }
        // ShadowStatFs counts in fixed-size blocks, so each byte total is divided by its block
        // size.
        val block = ShadowStatFs.BLOCK_SIZE
        ShadowStatFs.registerStats(disk, (disk.totalSpace / block).toInt(),
            (disk.freeSpace / block).toInt(), (disk.usableSpace / block).toInt())
        val context = RuntimeEnvironment.getApplication()
        val launchIntent = context.packageManager.getLaunchIntentForPackage(context.packageName)
        val activity = Robolectric.buildActivity(MainActivity::class.java, launchIntent).setup().get()
        // Runs the tasks the activity posted while starting, so the dump and drawing show the
        // settled screen.
        shadowOf(Looper.getMainLooper()).idle()

        val root = activity.window.decorView
        println("== MainActivity (${RuntimeEnvironment.getQualifiers()})")
        dump(root)
        val dialog: Dialog? = ShadowDialog.getLatestDialog()
        if (dialog != null && dialog.isShowing) {
            println("== Dialog")
            dump(dialog.window!!.decorView)
        }
        // The bitmap takes the laid-out size of the decor view; native graphics mode makes draw
        // produce real pixels.
        val screen = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(screen))
        val png = File("target/screen.png")
        FileOutputStream(png).use { screen.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== Screen drawn to ${png.absolutePath}")
    }

    private fun dump(view: View) {
        // Returning here also skips every child, so a hidden container hides its whole subtree
        // from the dump.
        if (view.visibility != View.VISIBLE) return
        // The name stays null when the view has no id or its id has no resource entry.
        val name = if (view.id != View.NO_ID) runCatching { view.resources.getResourceEntryName(view.id) }.getOrNull() else null
        when {
            // WebViews print the URL last loaded, non-empty text views print their text, and other
            // named views print their name; unnamed views print nothing but are still walked.
            view is WebView -> println("$name: ${shadowOf(view).lastLoadedUrl}")
            view is TextView && view.text.isNotEmpty() -> println("${name ?: view.javaClass.simpleName}: ${view.text}")
            name != null -> println(name)
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) dump(view.getChildAt(i))
    }
}
