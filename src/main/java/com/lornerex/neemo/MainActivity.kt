/*
 * Runs a single-screen store client: a WebView shows the store site, and archive links it opens
 * are downloaded into the app's external files folder and handed to the system installer. onCreate
 * picks a phone or TV/large-screen layout through isMobile, which later steers the sidebar,
 * WebView scaling, user agent and D-pad handling. Plain .apk files go to the package installer
 * through a FileProvider URI. .apks, .xapk and .apkm archives are streamed into a PackageInstaller
 * session whose result comes back through onNewIntent. Before each install the file path is saved
 * in preferences, and onResume reads it back to delete the file automatically or after asking.
 */
package com.lornerex.neemo

import android.Manifest
import android.app.PendingIntent
import android.app.UiModeManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.StatFs
import android.provider.Settings
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.URLUtil
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.lifecycleScope
import java.io.File
import java.io.FileFilter
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * All view references are lateinit fields bound in onCreate, so any method that touches them must
 * run after setContentView and the findViewById block.
 */
class MainActivity : AppCompatActivity() {
    /**
     * Home page of the store. The browser button reloads it only when the WebView's current URL
     * differs from this exact string, so a page under it with an extra path or query is replaced.
     */
    private val MY_WEBSITE_URL = "https://as.storehost.example/store"
    private val PERMISSION_REQUEST_CODE = 100

    private lateinit var webView: WebView
    private lateinit var filesView: View
    private lateinit var filesListView: ListView
    private lateinit var emptyDownloadsView: View
    private lateinit var progressBar: View
    private lateinit var downloadProgressLayout: View
    private lateinit var downloadProgressBar: ProgressBar
    private lateinit var downloadPercentText: TextView
    private lateinit var downloadStatusText: TextView
    private lateinit var tvStorageInfo: TextView
    private lateinit var pbStorage: ProgressBar
    private lateinit var cbAutoDelete: CheckBox
    
    private var pendingDeleteFile: File? = null
    /**
     * Set once in onCreate before setupWebView runs, because setupWebView, showView, the key
     * listener and the back handler all branch on it.
     */
    private var isMobile = false

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        
        setContentView(R.layout.activity_main)
        
        val uiModeManager = getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
        // The device counts as a TV if the current UI mode is television or it declares leanback
        // support; either one is enough.
        val isTv = (uiModeManager.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION) || packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
        val screenWidthDp = resources.configuration.smallestScreenWidthDp
        // Mobile means not a TV and a smallest width under 720 dp. A 411 dp phone is mobile, while
        // an 800 dp tablet or any TV is not.
        isMobile = (!isTv && screenWidthDp < 720)

        if (isMobile) {
            // On phones the navigation bar is hidden and the status bar kept; a swipe from the
            // edge shows the bars for a moment.
            val insetsController = WindowInsetsControllerCompat(window, window.decorView)
            insetsController.hide(WindowInsetsCompat.Type.navigationBars())
            insetsController.show(WindowInsetsCompat.Type.statusBars())
            insetsController.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        }

        webView = findViewById(R.id.webview)
        filesView = findViewById(R.id.files_view)
        filesListView = findViewById(R.id.files_list)
        emptyDownloadsView = findViewById(R.id.tv_empty_downloads)
        progressBar = findViewById(R.id.progress_bar)
        downloadProgressLayout = findViewById(R.id.download_progress_layout)
        downloadProgressBar = findViewById(R.id.download_progress_bar)
        downloadPercentText = findViewById(R.id.download_percent_text)
        downloadStatusText = findViewById(R.id.download_status_text)
        tvStorageInfo = findViewById(R.id.tv_storage_info)
        pbStorage = findViewById(R.id.pb_storage)
        cbAutoDelete = findViewById(R.id.cb_auto_delete)

        // Set version dynamically
        val tvVersion = findViewById<TextView>(R.id.tv_version)
        try {
            val pInfo = packageManager.getPackageInfo(packageName, 0)
            tvVersion.text = "v${pInfo.versionName}"
        } catch (e: Exception) {
            // Any lookup failure hides the label instead of showing a blank version.
            tvVersion.visibility = View.GONE
        }

        // Restore settings
        val sharedPrefs = getPreferences(MODE_PRIVATE)
        // Auto-delete defaults to on when the key was never written. onResume reads the same key
        // with the same default.
        cbAutoDelete.isChecked = sharedPrefs.getBoolean("auto_delete", true)
        
        // Make the whole settings layout clickable to toggle the checkbox
        findViewById<View>(R.id.layout_auto_delete).setOnClickListener {
            cbAutoDelete.isChecked = !cbAutoDelete.isChecked
        }

        // Each toggle, whether a tap on the row or on the box, is saved at once so that onResume
        // sees the current choice.
        cbAutoDelete.setOnCheckedChangeListener { _, isChecked ->
            sharedPrefs.edit().putBoolean("auto_delete", isChecked).apply()
        }

        updateStorageInfo()
        
        val sidebar = findViewById<View>(R.id.sidebar)
        val btnToggleSidebar = findViewById<View>(R.id.btn_toggle_sidebar)
        val contentFrame = findViewById<View>(R.id.content_frame)
        
        if (isMobile) {
            sidebar.visibility = View.GONE
            btnToggleSidebar.visibility = View.VISIBLE
            // On phones the sidebar starts hidden, and both content views are re-anchored to the
            // parent's start with no margin so they span the full width.
            val contentParams = contentFrame.layoutParams as ConstraintLayout.LayoutParams
            contentParams.startToStart = ConstraintLayout.LayoutParams.PARENT_ID
            contentParams.marginStart = 0
            contentFrame.layoutParams = contentParams
            val filesParams = filesView.layoutParams as ConstraintLayout.LayoutParams
            filesParams.startToStart = ConstraintLayout.LayoutParams.PARENT_ID
            filesParams.marginStart = 0
            filesView.layoutParams = filesParams
            val sidebarParams = sidebar.layoutParams
            // When toggled open, the sidebar takes 75% of the screen width, e.g. 810 px on a 1080
            // px wide display.
            sidebarParams.width = (resources.displayMetrics.widthPixels * 0.75).toInt()
            sidebar.layoutParams = sidebarParams
        } else {
            sidebar.visibility = View.VISIBLE
            btnToggleSidebar.visibility = View.GONE
        }

        btnToggleSidebar.setOnClickListener { toggleSidebar() }
        
        findViewById<View>(R.id.btn_browser).setOnClickListener { 
            showView(webView)
            if (webView.url != MY_WEBSITE_URL) {
                webView.loadUrl(MY_WEBSITE_URL)
            }
        }
        
        findViewById<View>(R.id.btn_files).setOnClickListener { 
            showView(filesView)
            // The list is rebuilt from disk each time the files view opens, so downloads and
            // deletions since the last visit show up.
            refreshFileList()
        }
        
        findViewById<View>(R.id.btn_speedtest).setOnClickListener { 
            showView(webView)
            // Loads a speed-test page into the same WebView, so back navigation returns through
            // the WebView history.
            webView.loadUrl("https://fast.com/")
        }

        // Settings and clients must be in place before the first loadUrl, so the first page
        // already gets the user agent, URL routing and style injection.
        setupWebView()
        webView.loadUrl(MY_WEBSITE_URL)
        showView(webView)
        
        requestInitialPermissions()
        // Both prompts run on every creation. The install-permission dialog appears only on API
        // 26+ and only when the app cannot yet request installs.
        checkInstallUnknownAppsPermission()

        // Back is handled in priority order: close the phone sidebar, go back in WebView history,
        // leave the files view for the browser, and only then fall through to the default
        // behaviour.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                val sidebar = findViewById<View>(R.id.sidebar)
                if (isMobile && sidebar.visibility == View.VISIBLE) {
                    sidebar.visibility = View.GONE
                    return
                }
                if (webView.visibility == View.VISIBLE && webView.canGoBack()) {
                    webView.goBack()
                    return
                }
                if (filesView.visibility == View.VISIBLE) {
                    showView(webView)
                    return
                }
                // Disabling this callback before re-dispatching lets the system default run
                // instead of looping back here. It is re-enabled so that later presses are
                // intercepted again.
                isEnabled = false
                onBackPressedDispatcher.onBackPressed()
                isEnabled = true
            }
        })
    }

    /**
     * Runs when the user returns from the installer, which is when the saved pending_delete_path
     * matters. Storage figures are refreshed first because an install may have changed them.
     */
    override fun onResume() {
        super.onResume()
        updateStorageInfo()
        val sharedPrefs = getPreferences(MODE_PRIVATE)
        val pendingPath = sharedPrefs.getString("pending_delete_path", null)
        if (pendingPath != null) {
            // The key is removed before any deletion attempt, so each recorded path is handled on
            // one resume only, even if the user keeps the file.
            sharedPrefs.edit().remove("pending_delete_path").apply()
            val fileToDelete = File(pendingPath)
            if (fileToDelete.exists()) {
                val isAutoDelete = sharedPrefs.getBoolean("auto_delete", true)
                if (isAutoDelete) {
                    // The retry loop lives in lifecycleScope and stops if the activity is
                    // destroyed. Once a delete succeeds, exists() turns false and the remaining
                    // passes do nothing, so there is at most one toast over up to 60 seconds.
                    lifecycleScope.launch {
                        // Try to delete every 4 seconds, 15 times in all
                        for (i in 0 until 15) {
                            delay(4000)
                            if (fileToDelete.exists() && fileToDelete.delete()) {
                                withContext(Dispatchers.Main) {
                                    refreshFileList()
                                    Toast.makeText(this@MainActivity, "File auto-deleted", Toast.LENGTH_SHORT).show()
                                    updateStorageInfo()
                                }
                            }
                        }
                    }
                } else {
                    // With auto-delete off, a non-cancelable dialog forces an explicit Delete or
                    // Keep choice.
                    AlertDialog.Builder(this)
                        .setTitle("Installation Finished")
                        .setMessage("Would you like to delete '${fileToDelete.name}' to save space?")
                        .setPositiveButton("Delete") { _, _ ->
                            if (fileToDelete.delete()) {
                                refreshFileList()
                                Toast.makeText(this, "File deleted", Toast.LENGTH_SHORT).show()
                                updateStorageInfo()
                            }
                        }
                        .setNegativeButton("Keep", null)
                        .setCancelable(false)
                        .show()
                }
            }
        }
    }

    /**
     * Receives the PendingIntent built in installSplitApk. Because that intent carries
     * FLAG_ACTIVITY_SINGLE_TOP, it arrives here when this activity is on top instead of creating a
     * new one.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Only a STATUS_PENDING_USER_ACTION result is acted on. A missing status reads as
        // STATUS_FAILURE and is ignored, as are success and real failures.
        if (intent.action == "com.lornerex.neemo.INSTALL_COMPLETE" && intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE) == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            // The installer packs its confirmation screen as EXTRA_INTENT; starting it shows the
            // user the prompt that the session is waiting on.
            @Suppress("DEPRECATION")
            intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)?.let { startActivity(it) }
        }
    }

    /**
     * Reports usage of the external storage root as used/total in GiB plus a 0–100 bar. Any StatFs
     * failure sets the text to Unknown and leaves the bar unchanged.
     */
    private fun updateStorageInfo() {
        try {
            val stat = StatFs(Environment.getExternalStorageDirectory().path)
            val blockSize = stat.blockSizeLong
            val totalBlocks = stat.blockCountLong
            val availableBlocks = stat.availableBlocksLong
            
            val totalBytes = totalBlocks * blockSize
            val freeBytes = availableBlocks * blockSize
            // Used is total minus the blocks available to apps, so space reserved for the system
            // counts as used.
            val usedBytes = totalBytes - freeBytes
            
            val totalGb = totalBytes / (1024.0 * 1024.0 * 1024.0)
            val usedGb = usedBytes / (1024.0 * 1024.0 * 1024.0)
            // Example: 32 GiB total with 8 GiB available gives 24 GiB used and 75%. A zero total
            // yields NaN, which toInt turns into 0.
            val percentUsed = ((usedBytes.toDouble() / totalBytes.toDouble()) * 100).toInt()
            
            tvStorageInfo.text = String.format("Storage: %.1f / %.1f GB", usedGb, totalGb)
            pbStorage.max = 100
            pbStorage.progress = percentUsed
        } catch (e: Exception) {
            tvStorageInfo.text = "Storage: Unknown"
        }
    }

    /**
     * Only the web and files views are switched, and exactly one is left visible. Focus moves to
     * it so that D-pad input goes there next, and on phones the overlaying sidebar is closed too.
     */
    private fun showView(view: View) {
        if (isMobile) {
            findViewById<View>(R.id.sidebar).visibility = View.GONE
        }
        webView.visibility = View.GONE
        filesView.visibility = View.GONE
        view.visibility = View.VISIBLE
        view.requestFocus()
    }

    /**
     * Must run after isMobile is set, because scale and user agent differ by device type.
     */
    private fun setupWebView() {
        val settings = webView.settings
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        settings.allowFileAccess = true
        settings.allowContentAccess = true
        settings.loadWithOverviewMode = true
        settings.useWideViewPort = true
        settings.javaScriptCanOpenWindowsAutomatically = true
        // Text zoom is pinned at 100% so the system font scale does not enlarge page text.
        settings.textZoom = 100
        if (!isMobile) {
            // Large screens start at 85% scale to fit more of the desktop-style layout; phones
            // start at 100%.
            webView.setInitialScale(85)
        } else {
            webView.setInitialScale(100)
        }
        settings.layoutAlgorithm = WebSettings.LayoutAlgorithm.NORMAL
        CookieManager.getInstance().setAcceptCookie(true)
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true)

        if (!isMobile) {
            // Large screens and TVs get a fixed desktop Linux browser user agent, so the site
            // serves its desktop layout.
            settings.userAgentString = "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36"
        } else {
            val ua = settings.userAgentString
            // Phones keep the stock agent with its tokens rewritten. For example, "Linux; Android
            // 14; X) ... Mobile Safari/537.36" becomes "Linux; Android TV 14; X) ... TV
            // Safari/537.36".
            settings.userAgentString = ua.replace("Mobile", "TV").replace("Android", "Android TV")
        }

        webView.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                progressBar.visibility = View.VISIBLE
            }
            override fun onPageFinished(view: WebView?, url: String?) {
                progressBar.visibility = View.GONE
                webView.requestFocus()
                // Styles are injected again after every page load because each navigation replaces
                // the document and drops the earlier style element.
                injectCustomStyles()
            }
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                if (url == null) return false
                val lowerUrl = url.lowercase()
                // Extensions are matched on the lowercased URL, so .APK counts too. Any URL with a
                // /download/ segment is treated as a package download whatever its extension.
                if (lowerUrl.endsWith(".apk") || lowerUrl.endsWith(".apks") || lowerUrl.endsWith(".xapk") || lowerUrl.endsWith(".apkm") || lowerUrl.contains("/download/")) {
                    // No Content-Disposition is known here, so the file name comes from the URL
                    // and the package-archive MIME type.
                    downloadFile(url, "", "application/vnd.android.package-archive")
                    return true
                }
                // Store-host links are loaded explicitly and consumed. Every other URL returns
                // false, which lets the WebView load it itself.
                return if (lowerUrl.contains("storehost.example") || lowerUrl.contains("as.storehost.example")) {
                    view?.loadUrl(url)
                    true
                } else {
                    false
                }
            }
        }

        webView.webChromeClient = WebChromeClient()
        // D-pad handling for TV remotes. Only key-down events are examined, and any key not
        // handled below returns false so the WebView processes it normally.
        webView.setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN) {
                when (keyCode) {
                    KeyEvent.KEYCODE_DPAD_LEFT -> {
                        // On large screens Left moves focus out of the page to the sidebar's
                        // browser button; on phones it falls through to the page.
                        if (!isMobile) {
                            findViewById<View>(R.id.btn_browser).requestFocus()
                            return@setOnKeyListener true
                        }
                    }
                    KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                        // Clicks the page's focused element through injected script, then returns
                        // false so the WebView also gets the key event.
                        webView.loadUrl("javascript:(function(){var el = document.activeElement;if(el) el.click();})()")
                        return@setOnKeyListener false
                    }
                }
            }
            false
        }
        
        // Downloads that the page starts itself, rather than link navigations, reach the same
        // downloadFile path with the server's Content-Disposition and MIME type.
        webView.setDownloadListener { url, _, contentDisposition, mimetype, _ ->
            downloadFile(url, contentDisposition, mimetype)
        }
    }

    /**
     * Downloads url into appstore under the external files dir using the WebView's cookies and
     * shows progress, then starts installing. A failed download removes the partial file.
     */
    private fun downloadFile(url: String, contentDisposition: String, mimetype: String) {
        val fileName = try {
            val generatedName = URLUtil.guessFileName(url, contentDisposition, mimetype)
            // Characters other than letters, digits, dot, underscore and hyphen become
            // underscores, so "My App (v2).apk" becomes "My_App__v2_.apk". A blank result or the
            // generic downloadfile.bin falls back to the URL's last path segment before any query,
            // and then to a timestamped .apk name.
            generatedName.replace("[^a-zA-Z0-9._-]".toRegex(), "_").takeIf { it.isNotBlank() && it != "downloadfile.bin" }
                ?: url.split("?")[0].substringAfterLast("/").takeIf { it.isNotEmpty() } ?: "app_${System.currentTimeMillis()}.apk"
        } catch (e: Exception) {
            "app_${System.currentTimeMillis()}.apk"
        }
        
        val storageDir = File(getExternalFilesDir(null), "appstore")
        if (!storageDir.exists()) storageDir.mkdirs()
        // An existing file of the same name is overwritten by the FileOutputStream below.
        val destinationFile = File(storageDir, fileName)

        // The UI is set up on the main thread first. The network and file work then moves to IO,
        // and every view update hops back to Main.
        lifecycleScope.launch(Dispatchers.Main) {
            downloadStatusText.text = "Preparing Download..."
            downloadProgressBar.isIndeterminate = true
            downloadPercentText.text = "Status: Connecting..."
            downloadProgressLayout.visibility = View.VISIBLE

            withContext(Dispatchers.IO) {
                try {
                    val connection = URL(url).openConnection() as HttpURLConnection
                    connection.connectTimeout = 15000
                    connection.readTimeout = 15000
                    // Sends the WebView's cookies for this URL, so downloads that need a signed-in
                    // session succeed outside the WebView.
                    val cookie = CookieManager.getInstance().getCookie(url)
                    if (cookie != null) connection.setRequestProperty("Cookie", cookie)
                    connection.connect()
                    // Any status other than 200 is thrown, so the catch below hides the progress
                    // panel, shows the status and deletes the file.
                    if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                        throw Exception("Server returned ${connection.responseCode} ${connection.responseMessage}")
                    }
                    // Length is -1 when the server sends no Content-Length, which selects the
                    // indeterminate branch below.
                    val fileLength = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) connection.contentLengthLong else connection.contentLength.toLong()
                    connection.inputStream.use { input ->
                        FileOutputStream(destinationFile).use { output ->
                            val buffer = ByteArray(8192)
                            var bytesRead: Int
                            var total = 0L
                            // Starting at 0 makes the first chunk update the UI at once.
                            var lastUpdateTime = 0L
                            while (input.read(buffer).also { bytesRead = it } != -1) {
                                total += bytesRead
                                output.write(buffer, 0, bytesRead)
                                val currentTime = System.currentTimeMillis()
                                // Update the progress UI at most every 200 ms
                                if (currentTime - lastUpdateTime > 200) {
                                    withContext(Dispatchers.Main) {
                                        downloadStatusText.text = "Downloading $fileName"
                                        if (fileLength > 0) {
                                            // Example: 5,242,880 of 20,971,520 bytes gives 25.
                                            // Multiplying before dividing keeps integer precision.
                                            val percent = (total * 100 / fileLength).toInt()
                                            downloadProgressBar.isIndeterminate = false
                                            downloadProgressBar.progress = percent
                                            // Sizes under 1 MiB show in KB with one decimal and
                                            // larger ones in MB with two, so 512,000 bytes shows
                                            // as 500.0 KB and 5,242,880 as 5.00 MB.
                                            val totalStr = if (total < 1024 * 1024) String.format("%.1f KB", total / 1024.0) else String.format("%.2f MB", total / (1024.0 * 1024.0))
                                            val lengthStr = if (fileLength < 1024 * 1024) String.format("%.1f KB", fileLength / 1024.0) else String.format("%.2f MB", fileLength / (1024.0 * 1024.0))
                                            downloadPercentText.text = "Status: $totalStr / $lengthStr ($percent%)"
                                        } else {
                                            downloadProgressBar.isIndeterminate = true
                                            val totalStr = String.format("%.2f MB", total / (1024.0 * 1024.0))
                                            downloadPercentText.text = "Status: $totalStr downloaded"
                                        }
                                    }
                                    lastUpdateTime = currentTime
                                }
                            }
                            output.flush()
                        }
                    }
                    withContext(Dispatchers.Main) {
                        downloadProgressLayout.visibility = View.GONE
                        Toast.makeText(this@MainActivity, "Download complete: $fileName", Toast.LENGTH_SHORT).show()
                        // Installing starts only here, after the use blocks above have closed both
                        // streams.
                        installApkFromFile(destinationFile)
                    }
                } catch (e: Exception) {
                    withContext(Dispatchers.Main) {
                        downloadProgressLayout.visibility = View.GONE
                        Toast.makeText(this@MainActivity, "Download failed: ${e.message}", Toast.LENGTH_LONG).show()
                        if (destinationFile.exists()) destinationFile.delete()
                    }
                }
            }
        }
    }

    /**
     * Lists package files in the appstore folder, filtering by extension without regard to case. A
     * missing or unreadable folder gives an empty list and shows the empty view.
     */
    private fun refreshFileList() {
        val storageDir = File(getExternalFilesDir(null), "appstore")
        if (!storageDir.exists()) storageDir.mkdirs()
        val fileList = storageDir.listFiles(FileFilter { file ->
            val ext = file.extension.lowercase()
            ext == "apk" || ext == "apks" || ext == "xapk" || ext == "apkm"
        })?.toList() ?: emptyList()
        emptyDownloadsView.visibility = if (fileList.isEmpty()) View.VISIBLE else View.GONE
        // A new adapter is built on each call. Rows reuse convertView but always rebind the name
        // and both click handlers to the current file.
        val adapter = object : ArrayAdapter<File>(this, R.layout.list_item_file, fileList) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val view = convertView ?: layoutInflater.inflate(R.layout.list_item_file, parent, false)
                val file = getItem(position)
                val tvName = view.findViewById<TextView>(R.id.file_name)
                val btnDelete = view.findViewById<View>(R.id.btn_delete)
                tvName.text = file?.name
                // Tapping the name installs that file again through the same path a fresh download
                // takes.
                tvName.setOnClickListener { file?.let { installApkFromFile(it) } }
                btnDelete.setOnClickListener {
                    // Deletion happens without confirmation and then refreshes the list and
                    // storage, which rebuilds this adapter.
                    file?.delete()
                    refreshFileList()
                    updateStorageInfo()
                }
                return view
            }
        }
        filesListView.adapter = adapter
    }

    /**
     * Returns early if the file is gone. On API 26+ it also returns if installs are not yet
     * allowed, after showing the permission dialog, and the user has to start the install again.
     */
    private fun installApkFromFile(file: File) {
        if (!file.exists()) return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (!packageManager.canRequestPackageInstalls()) {
                checkInstallUnknownAppsPermission()
                return
            }
        }
        val ext = file.extension.lowercase()
        // Bundle formats skip the intent route and go through a PackageInstaller session.
        if (ext == "apkm" || ext == "apks" || ext == "xapk") {
            installSplitApk(file)
            return
        }
        try {
            val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", file)
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/vnd.android.package-archive")
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            // The path is saved before handing off, so that onResume can offer deletion after the
            // installer closes.
            getPreferences(MODE_PRIVATE).edit().putString("pending_delete_path", file.absolutePath).apply()
            startActivity(intent)
        } catch (e: Exception) {
            try {
                // If the view intent cannot be started, the install-package action is tried with
                // the same content URI.
                val intent = Intent(Intent.ACTION_INSTALL_PACKAGE).apply {
                    setDataAndType(FileProvider.getUriForFile(this@MainActivity, "$packageName.fileprovider", file), "application/vnd.android.package-archive")
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                startActivity(intent)
            } catch (e2: Exception) {
                Toast.makeText(this, "Install failed: ${e.message}", Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Creates a full-install session, streams each .apk entry into it and commits with a
     * PendingIntent that brings the result back to onNewIntent. Any failure abandons the session.
     */
    private fun installSplitApk(zipFile: File) {
        lifecycleScope.launch(Dispatchers.IO) {
            var session: PackageInstaller.Session? = null
            try {
                val packageInstaller = packageManager.packageInstaller
                val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
                val sessionId = packageInstaller.createSession(params)
                session = packageInstaller.openSession(sessionId)
                ZipInputStream(zipFile.inputStream()).use { zipInputStream ->
                    var entry: ZipEntry? = zipInputStream.nextEntry
                    while (entry != null) {
                        // Write every .apk entry of the archive into the install session
                        if (!entry.isDirectory && entry.name.endsWith(".apk")) {
                            // The entry name serves as the split name in the session. entry.size
                            // may be -1 when the archive does not record it, which openWrite
                            // accepts as an unknown length.
                            session.openWrite(entry.name, 0, entry.size).use { out ->
                                val buffer = ByteArray(65536)
                                var length: Int
                                // read on a ZipInputStream returns -1 at the end of the current
                                // entry, so this loop copies one entry only.
                                while (zipInputStream.read(buffer).also { length = it } != -1) {
                                    out.write(buffer, 0, length)
                                }
                                // fsync forces the written bytes to disk before the stream closes.
                                session.fsync(out)
                            }
                        }
                        zipInputStream.closeEntry()
                        entry = zipInputStream.nextEntry
                    }
                }
                val intent = Intent(this@MainActivity, MainActivity::class.java).apply { action = "com.lornerex.neemo.INSTALL_COMPLETE"; addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP) }
                // Mutable, so that the installer can add the status and, when it must ask the user, the intent to ask with
                val pendingIntent = PendingIntent.getActivity(this@MainActivity, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE)
                // Saved before commit so that onResume can clean up the archive once the user
                // returns from the installer.
                getPreferences(MODE_PRIVATE).edit().putString("pending_delete_path", zipFile.absolutePath).apply()
                session.commit(pendingIntent.intentSender)
                session.close()
            } catch (e: Exception) {
                session?.abandon()
                withContext(Dispatchers.Main) {
                    Toast.makeText(this@MainActivity, "Split install failed: ${e.message}", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    /**
     * The style element has a fixed id and is reused when present, so repeated page loads replace
     * its contents instead of adding more elements. The CSS drops default focus outlines and
     * strongly highlights focused download links and buttons for D-pad use. Newlines become spaces
     * because the CSS sits inside a single-quoted script string, and quotes inside it are written
     * as unicode escapes for the same reason.
     */
    private fun injectCustomStyles() {
        val js = "(function() {" +
                "var style = document.getElementById('appstore-focus-style');" +
                "if (!style) {" +
                "  style = document.createElement('style');" +
                "  style.id = 'appstore-focus-style';" +
                "  document.head.appendChild(style);" +
                "}" +
                "style.innerHTML = '" +
                ("body { margin-top: 10px !important; padding-top: 0 !important; margin-left: 0 !important; }\n" +
                "*:focus { outline: none !important; box-shadow: none !important; background: transparent !important; }\n" +
                "a[href*=\\u0027.apk\\u0027]:focus, button[id*=\\u0027download\\u0027]:focus, .download-btn:focus, .btn-download:focus, [class*=\\u0027download\\u0027]:focus {\n" +
                "    outline: 8px solid #00CCFF !important; \n" +
                "    outline-offset: 4px !important;\n" +
                "    box-shadow: 0 0 40px #00CCFF !important;\n" +
                "    background-color: rgba(0, 204, 255, 0.4) !important;\n" +
                "    border-radius: 8px !important;\n" +
                "    transition: transform 0.2s ease !important;\n" +
                "    transform: scale(1.05) !important;\n" +
                "}").replace("\n", " ") +
                "';" +
                "})();"
        webView.evaluateJavascript(js, null)
    }

    /**
     * Acts on API 26+ only, when installs from this app are not allowed. It offers the per-app
     * unknown-sources settings screen and falls back to general security settings if that screen
     * cannot be opened.
     */
    private fun checkInstallUnknownAppsPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (!packageManager.canRequestPackageInstalls()) {
                AlertDialog.Builder(this)
                    .setTitle("Permission Needed")
                    .setMessage("To install downloaded apps, you must enable 'Install Unknown Apps' for App Store in settings.")
                    .setPositiveButton("Open Settings") { _, _ ->
                        try {
                            startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:$packageName")))
                        } catch (e: Exception) {
                            startActivity(Intent(Settings.ACTION_SECURITY_SETTINGS))
                        }
                    }
                    .setNegativeButton("Later", null)
                    .show()
            }
        }
    }

    /**
     * Asks only for the storage permissions not yet granted, and makes no request when both are
     * held.
     */
    private fun requestInitialPermissions() {
        val perms = mutableListOf<String>()
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) perms.add(Manifest.permission.READ_EXTERNAL_STORAGE)
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) perms.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        if (perms.isNotEmpty()) ActivityCompat.requestPermissions(this, perms.toTypedArray(), PERMISSION_REQUEST_CODE)
    }

    /**
     * Opening the sidebar moves focus into it; closing it requests focus for the WebView.
     */
    private fun toggleSidebar() {
        val sidebar = findViewById<View>(R.id.sidebar)
        if (sidebar.visibility == View.VISIBLE) {
            sidebar.visibility = View.GONE
            webView.requestFocus()
        } else {
            sidebar.visibility = View.VISIBLE
            sidebar.requestFocus()
        }
    }
}
