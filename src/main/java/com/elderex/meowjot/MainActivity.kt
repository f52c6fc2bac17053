/*
 * Runs the app's single screen: a dashboard tab that shows the configured server's web page in a
 * WebView, and a settings tab for the slip-watching service, the server URL, the monitored folder
 * labels and user-picked folders. Settings are read from and written to prefs, which is assigned
 * in onCreate before any view or listener uses it. Every upload path (single test image,
 * multi-pick, picked-folder sync) builds a one-time UploadSlipWorker request whose input holds
 * "image_uri" and "file_name", and hands it to WorkManager. The service switch starts or stops
 * SlipObserverService, and updateServiceStatusText keeps the status text and top badge in step
 * with that state. Folder detection, scans and folder syncs run on plain threads and return to the
 * UI thread through runOnUiThread.
 */
package com.elderex.meowjot

import android.Manifest
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.core.net.toUri
import androidx.documentfile.provider.DocumentFile
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.textfield.TextInputEditText
import com.elderex.meowjot.observer.SlipContentObserver
import com.elderex.meowjot.service.SlipObserverService
import com.elderex.meowjot.util.AppPreferences
import com.elderex.meowjot.worker.UploadSlipWorker

class MainActivity : AppCompatActivity() {

    private lateinit var prefs: AppPreferences

    /**
     * Pending WebView file-chooser callback, set in onShowFileChooser and answered exactly once by
     * fileChooserLauncher; it is nulled after each answer so a stale callback is never reused.
     */
    private var fileUploadCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Registered as a field initializer so it exists before the activity is started, as the
     * Activity Result API requires; on success parseResult turns the returned intent into a URI
     * array, and on any other result code null is passed, which WebView treats as a cancelled
     * choice.
     */
    private val fileChooserLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == RESULT_OK) {
            val results = WebChromeClient.FileChooserParams.parseResult(result.resultCode, result.data)
            fileUploadCallback?.onReceiveValue(results)
        } else {
            fileUploadCallback?.onReceiveValue(null)
        }
        fileUploadCallback = null
    }

    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var webViewDashboard: WebView
    private lateinit var progressBar: ProgressBar

    /**
     * Error overlay, shown by onReceivedError for main-frame failures and hidden again in
     * onPageStarted, so a retry or reload clears it.
     */
    private lateinit var layoutError: View
    private lateinit var tvErrorDetail: TextView
    private lateinit var btnRetryLoad: Button
    private lateinit var btnGoSettings: Button

    private lateinit var tvTopTitle: TextView
    private lateinit var tvTopSubtitle: TextView
    /**
     * Top-bar badge that mirrors the service state; only updateServiceStatusText changes it.
     */
    private lateinit var tvObserverIndicator: TextView

    private lateinit var layoutDashboard: FrameLayout
    private lateinit var layoutSettings: ScrollView
    private lateinit var bottomNavigation: BottomNavigationView

    // Settings Tab Views
    private lateinit var switchService: SwitchCompat
    private lateinit var tvServiceStatus: TextView
    private lateinit var etServerUrl: TextInputEditText
    private lateinit var btnSaveServerUrl: Button
    private lateinit var btnResetServerUrl: Button
    private lateinit var btnScanExisting: Button
    private lateinit var btnTestUpload: Button

    /**
     * Each box stands for one folder label string; the same labels appear in the map in initViews
     * and in loadPreferences, so a label changed in one place but not the other will no longer
     * restore its box.
     */
    private lateinit var cbPictures: CheckBox
    private lateinit var cbKPlus: CheckBox
    private lateinit var cbKrungthai: CheckBox
    private lateinit var cbKtc: CheckBox
    private lateinit var cbTtb: CheckBox
    private lateinit var cbPaoTang: CheckBox
    private lateinit var cbKrungsri: CheckBox
    private lateinit var cbScb: CheckBox
    private lateinit var cbBangkokBank: CheckBox
    private lateinit var cbTrueMoney: CheckBox
    private lateinit var cbMyMo: CheckBox
    private lateinit var cbBaac: CheckBox
    private lateinit var cbScreenshots: CheckBox

    private lateinit var btnDetectFolders: Button
    private lateinit var btnPickFolder: Button
    private lateinit var btnPickMultipleSlips: Button
    private lateinit var tvCustomFoldersEmpty: TextView
    private lateinit var llCustomFoldersList: LinearLayout

    // Permission Launcher
    private val requestPermissionsLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { permissions ->
        val allGranted = permissions.all { it.value }
        // all() is true only if every requested permission was granted; on success the switch's
        // current state is applied, so the service starts now that access exists.
        if (allGranted) {
            Toast.makeText(this, "✅ อนุญาตสิทธิ์เรียบร้อย", Toast.LENGTH_SHORT).show()
            updateServiceState(switchService.isChecked)
        } else {
            Toast.makeText(this, "⚠️ กรุณาอนุญาตสิทธิ์เข้าถึงรูปภาพเพื่อใช้งานการเฝ้าดูสลิป", Toast.LENGTH_LONG).show()
        }
    }

    // เครื่องมือสำหรับเลือกไฟล์ (ใช้ทดสอบอัปโหลด)
    private val pickImageLauncher = registerForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        uri?.let {
            // A null URI (picker cancelled) does nothing; otherwise the worker receives the
            // content URI as a string under a fixed file name, whatever the image's real type.
            Toast.makeText(this, "🐔 กำลังส่งสลิปไปประมวลผลบนเซิร์ฟเวอร์...", Toast.LENGTH_SHORT).show()
            val inputData = workDataOf(
                "image_uri" to it.toString(),
                "file_name" to "manual_test.jpg"
            )
            val uploadRequest = OneTimeWorkRequestBuilder<UploadSlipWorker>()
                .setInputData(inputData)
                .build()
            WorkManager.getInstance(this).enqueue(uploadRequest)
        }
    }

    // Picker สำหรับอัปโหลดสลิปหลายรูปพร้อมกัน
    private val pickMultipleSlipsLauncher = registerForActivityResult(
        ActivityResultContracts.GetMultipleContents()
    ) { uris: List<Uri> ->
        if (uris.isNotEmpty()) {
            Toast.makeText(this, "🐔 กำลังส่งสลิป ${uris.size} รูปเข้าคิวประมวลผล...", Toast.LENGTH_SHORT).show()
            // Each picked image becomes its own work request; names join the current milliseconds
            // and the index, e.g. three picks at time T give multi_slip_T_0.jpg, _1 and _2, so
            // images enqueued within the same millisecond still get distinct names.
            for ((index, uri) in uris.withIndex()) {
                val inputData = workDataOf(
                    "image_uri" to uri.toString(),
                    "file_name" to "multi_slip_${System.currentTimeMillis()}_$index.jpg"
                )
                val uploadRequest = OneTimeWorkRequestBuilder<UploadSlipWorker>()
                    .setInputData(inputData)
                    .build()
                WorkManager.getInstance(this).enqueue(uploadRequest)
            }
        }
    }

    // Picker สำหรับเลือกโฟลเดอร์ที่ต้องการซิงค์
    private val openDocumentTreeLauncher = registerForActivityResult(
        ActivityResultContracts.OpenDocumentTree()
    ) { treeUri: Uri? ->
        if (treeUri != null) {
            // A persistable read grant lets the folder stay readable after the app restarts; if
            // taking it throws, the exception is ignored and the URI is still stored below.
            try {
                contentResolver.takePersistableUriPermission(
                    treeUri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION
                )
            } catch (e: Exception) {}

            // The stored set is copied, changed and written back whole; adding a URI that is
            // already saved leaves the set unchanged, but the list is still redrawn and the sync
            // prompt still shown.
            val current = prefs.customFolderUris.toMutableSet()
            current.add(treeUri.toString())
            prefs.customFolderUris = current

            renderCustomFolders()
            Toast.makeText(this, "📁 เพิ่มโฟลเดอร์สำหรับซิงค์เรียบร้อย", Toast.LENGTH_SHORT).show()

            askToSyncFolder(treeUri)
        }
    }

    /**
     * Order matters: the layout must be set before initViews looks views up, prefs must exist
     * before listeners or loadPreferences read it, and loadPreferences runs after initViews so its
     * programmatic setChecked calls reach the listeners registered there.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        prefs = AppPreferences(this)

        initViews()
        setupWebView()
        setupNavigation()
        loadPreferences()
        setupBackNavigation()

        // 🛡️ ตรวจสอบสิทธิ์ & โหลดพอร์ทัลเริ่มต้น
        checkAndRequestPermissions()
        loadDashboardUrl()
    }

    /**
     * Only an intent carrying the extra action "refresh_dashboard" switches to the dashboard and
     * reloads it; setIntent keeps getIntent returning this newest intent in every case.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        setIntent(intent)
        val action = intent?.getStringExtra("action")
        if (action == "refresh_dashboard") {
            // สลับไปที่แท็บแดชบอร์ด
            bottomNavigation.selectedItemId = R.id.nav_dashboard
            // สั่งรีโหลดหน้าเว็บอัตโนมัติทันที
            webViewDashboard.reload()
            Toast.makeText(this, "🔄 อัปเดตรายการธุรกรรมล่าสุดเรียบร้อย", Toast.LENGTH_SHORT).show()
        }
    }

    private fun initViews() {
        // Navigation & Views
        bottomNavigation = findViewById(R.id.bottomNavigation)
        layoutDashboard = findViewById(R.id.layoutDashboard)
        layoutSettings = findViewById(R.id.layoutSettings)
        swipeRefresh = findViewById(R.id.swipeRefresh)
        webViewDashboard = findViewById(R.id.webViewDashboard)
        progressBar = findViewById(R.id.progressBar)

        layoutError = findViewById(R.id.layoutError)
        tvErrorDetail = findViewById(R.id.tvErrorDetail)
        btnRetryLoad = findViewById(R.id.btnRetryLoad)
        btnGoSettings = findViewById(R.id.btnGoSettings)

        tvTopTitle = findViewById(R.id.tvTopTitle)
        tvTopSubtitle = findViewById(R.id.tvTopSubtitle)
        tvObserverIndicator = findViewById(R.id.tvObserverIndicator)

        // Settings
        switchService = findViewById(R.id.switchService)
        tvServiceStatus = findViewById(R.id.tvServiceStatus)
        etServerUrl = findViewById(R.id.etServerUrl)
        btnSaveServerUrl = findViewById(R.id.btnSaveServerUrl)
        btnResetServerUrl = findViewById(R.id.btnResetServerUrl)
        btnScanExisting = findViewById(R.id.btnScanExisting)
        btnTestUpload = findViewById(R.id.btnTestUpload)

        cbPictures = findViewById(R.id.cbPictures)
        cbKPlus = findViewById(R.id.cbKPlus)
        cbKrungthai = findViewById(R.id.cbKrungthai)
        cbKtc = findViewById(R.id.cbKtc)
        cbTtb = findViewById(R.id.cbTtb)
        cbPaoTang = findViewById(R.id.cbPaoTang)
        cbKrungsri = findViewById(R.id.cbKrungsri)
        cbScb = findViewById(R.id.cbScb)
        cbBangkokBank = findViewById(R.id.cbBangkokBank)
        cbTrueMoney = findViewById(R.id.cbTrueMoney)
        cbMyMo = findViewById(R.id.cbMyMo)
        cbBaac = findViewById(R.id.cbBaac)
        cbScreenshots = findViewById(R.id.cbScreenshots)

        btnDetectFolders = findViewById(R.id.btnDetectFolders)
        btnPickFolder = findViewById(R.id.btnPickFolder)
        btnPickMultipleSlips = findViewById(R.id.btnPickMultipleSlips)
        tvCustomFoldersEmpty = findViewById(R.id.tvCustomFoldersEmpty)
        llCustomFoldersList = findViewById(R.id.llCustomFoldersList)

        // Passing null lets the system folder picker choose its own starting location.
        btnPickFolder.setOnClickListener {
            openDocumentTreeLauncher.launch(null)
        }

        btnPickMultipleSlips.setOnClickListener {
            // The MIME filter limits the multi-picker to images.
            pickMultipleSlipsLauncher.launch("image/*")
        }

        // Buttons Actions
        btnRetryLoad.setOnClickListener {
            loadDashboardUrl()
        }

        btnGoSettings.setOnClickListener {
            bottomNavigation.selectedItemId = R.id.nav_settings
        }

        swipeRefresh.setColorSchemeResources(R.color.primary)
        // Pull-to-refresh reloads the current page; the spinner is stopped again in onPageFinished
        // or by a main-frame error.
        swipeRefresh.setOnRefreshListener {
            webViewDashboard.reload()
        }

        // Service Toggle Switch
        switchService.setOnCheckedChangeListener { _, isChecked ->
            prefs.isServiceEnabled = isChecked
            // The choice is saved first and then applied, so the stored flag and the running
            // service follow the same value.
            updateServiceState(isChecked)
        }

        // Monitored Folders Checkboxes
        val folderCheckboxes = mapOf(
            cbPictures to "Pictures", cbKPlus to "K PLUS", cbKrungthai to "Krungthai NEXT",
            cbKtc to "KTC Mobile", cbTtb to "ttb touch", cbPaoTang to "PaoTang",
            cbKrungsri to "Krungsri", cbScb to "SCB EASY", cbBangkokBank to "Bangkok Bank",
            cbTrueMoney to "TrueMoney", cbMyMo to "MyMo", cbBaac to "BAAC",
            cbScreenshots to "Screenshots"
        )

        // Each box's listener rebuilds the stored set from all thirteen boxes rather than toggling
        // one entry, so after any change the saved set holds exactly the labels of the boxes that
        // are checked.
        folderCheckboxes.forEach { (cb, folderId) ->
            cb.setOnCheckedChangeListener { _, _ ->
                val selected = mutableSetOf<String>()
                folderCheckboxes.forEach { (innerCb, innerId) ->
                    if (innerCb.isChecked) selected.add(innerId)
                }
                prefs.monitoredFolders = selected
            }
        }

        // ✨ ระบบตรวจจับโฟลเดอร์ธนาคารอัตโนมัติ
        btnDetectFolders.setOnClickListener {
            // The button stays disabled while the background scan runs, so repeated taps cannot
            // start overlapping scans; it is re-enabled on the UI thread when the result arrives.
            btnDetectFolders.isEnabled = false
            btnDetectFolders.text = "กำลังสแกน..."
            
            // รันการตรวจหาโฟลเดอร์ใน background
            Thread {
                // The observer is made here only to call detectFinancialFolders off the main
                // thread; its Handler is bound to the main looper.
                val observer = SlipContentObserver(this, Handler(Looper.getMainLooper()))
                val detected = observer.detectFinancialFolders()
                
                runOnUiThread {
                    btnDetectFolders.isEnabled = true
                    btnDetectFolders.text = "สแกนหาอัลบั้มการเงินในเครื่องอัตโนมัติ"
                    
                    if (detected.isEmpty()) {
                        Toast.makeText(this, "ไม่พบโฟลเดอร์การเงิน กรุณาเลือกอัลบั้มเอง", Toast.LENGTH_LONG).show()
                        return@runOnUiThread
                    }
                    
                    val activeCheckboxes = mutableSetOf<CheckBox>()
                    
                    // Each detected pair is a folder name and a key; only the name drives
                    // matching, and the key only appears in the fallback message.
                    detected.forEach { (folderName, bankKey) ->
                        val nameLower = folderName.lowercase().replace("_", " ").trim()
                        when {
                            nameLower.contains("kplus") || nameLower.contains("k plus") || nameLower.contains("kbank") || nameLower.contains("kasikorn") -> activeCheckboxes.add(cbKPlus)
                            nameLower.contains("krungthai") || nameLower.contains("ktb") || nameLower.contains("next") -> activeCheckboxes.add(cbKrungthai)
                            nameLower.contains("ktc") -> activeCheckboxes.add(cbKtc)
                            nameLower.contains("ttb") || nameLower.contains("tmb") || nameLower.contains("thanachart") -> activeCheckboxes.add(cbTtb)
                            nameLower.contains("paotang") || nameLower.contains("pao tang") -> activeCheckboxes.add(cbPaoTang)
                            nameLower.contains("krungsri") || nameLower.contains("kma") -> activeCheckboxes.add(cbKrungsri)
                            nameLower.contains("scb") || nameLower.contains("scbeasy") -> activeCheckboxes.add(cbScb)
                            nameLower.contains("bualuang") || nameLower.contains("bangkok bank") -> activeCheckboxes.add(cbBangkokBank)
                            nameLower.contains("truemoney") || nameLower.contains("true money") -> activeCheckboxes.add(cbTrueMoney)
                            nameLower.contains("mymo") || nameLower.contains("gsb") -> activeCheckboxes.add(cbMyMo)
                            nameLower.contains("baac") || nameLower.contains("a-mobile") -> activeCheckboxes.add(cbBaac)
                        }
                    }
                    
                    // The set counts each box once even if several folders match it; setting
                    // isChecked fires each box's listener, which saves the monitored set, while
                    // boxes that were already checked are counted but do not change, and
                    // cbPictures and cbScreenshots are never picked here.
                    if (activeCheckboxes.isNotEmpty()) {
                        Toast.makeText(this, "พบโฟลเดอร์การเงิน ${activeCheckboxes.size} รายการ เปิดการเฝ้าดูให้อัตโนมัติแล้ว", Toast.LENGTH_LONG).show()
                        activeCheckboxes.forEach { it.isChecked = true }
                    } else {
                        // Only reached when folders were found but none matched a branch; each is
                        // listed as "name (key)" so the user can pick boxes by hand.
                        val foldersList = detected.joinToString("\n") { "${it.first} (${it.second})" }
                        Toast.makeText(this, "พบโฟลเดอร์:\n$foldersList\n\nยังไม่ตรงชื่อธนาคารที่รองรับ กรุณาเลือกเอง", Toast.LENGTH_LONG).show()
                    }
                }
            }.start()
        }

        // Server URL
        btnSaveServerUrl.setOnClickListener {
            // Blank input is ignored without any message; a non-blank URL is saved, the dashboard
            // is reloaded and its tab is shown.
            val url = etServerUrl.text.toString().trim()
            if (url.isNotEmpty()) {
                prefs.serverUrl = url
                Toast.makeText(this, "💾 บันทึก URL เรียบร้อย กำลังโหลดแดชบอร์ดใหม่...", Toast.LENGTH_SHORT).show()
                loadDashboardUrl()
                bottomNavigation.selectedItemId = R.id.nav_dashboard
            }
        }

        btnResetServerUrl.setOnClickListener {
            // Restores AppPreferences.DEFAULT_SERVER_URL in the text field and in prefs, then
            // reloads just as a save would.
            val defaultUrl = AppPreferences.DEFAULT_SERVER_URL
            etServerUrl.setText(defaultUrl)
            prefs.serverUrl = defaultUrl
            Toast.makeText(this, "🔄 คืนค่า URL เริ่มต้นเรียบร้อย กำลังโหลดแดชบอร์ดใหม่...", Toast.LENGTH_SHORT).show()
            loadDashboardUrl()
            bottomNavigation.selectedItemId = R.id.nav_dashboard
        }

        // สแกนสลิปที่มีอยู่ในเครื่อง
        btnScanExisting.setOnClickListener {
            Toast.makeText(this, "🔍 กำลังสแกนหาไฟล์สลิปในเครื่องทั้งหมด...", Toast.LENGTH_SHORT).show()
            Thread {
                val observer = SlipContentObserver(this, Handler(Looper.getMainLooper()))
                // The true argument is passed to checkForNewSlips and its returned number picks
                // the message; the scan runs on a background thread and only the toasts go back to
                // the UI thread.
                val found = observer.checkForNewSlips(true)
                runOnUiThread {
                    if (found > 0) {
                        Toast.makeText(this, "🐔 สแกนพบสลิป $found รูป! กำลังทยอยส่งตรวจบนเซิร์ฟเวอร์...", Toast.LENGTH_LONG).show()
                    } else {
                        Toast.makeText(this, "ℹ️ ไม่พบรูปสลิปใหม่ หรือทุกสลิปถูกส่งไปแล้ว", Toast.LENGTH_SHORT).show()
                    }
                }
            }.start()
        }

        btnTestUpload.setOnClickListener {
            pickImageLauncher.launch("image/*")
        }
    }

    private fun setupWebView() {
        // JavaScript and DOM storage are enabled so the dashboard page can run its scripts and
        // keep web storage.
        webViewDashboard.settings.apply {
            javaScriptEnabled = true // เปิดสคริป
            domStorageEnabled = true // รองรับ DOM storage
            databaseEnabled = true
            allowFileAccess = true
            allowContentAccess = true
            useWideViewPort = true
            loadWithOverviewMode = true
            cacheMode = WebSettings.LOAD_DEFAULT
            mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
        }

        webViewDashboard.webViewClient = object : WebViewClient() {
            // Hiding the error overlay whenever a page starts loading means a successful retry or
            // reload removes a previous error.
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                progressBar.visibility = View.VISIBLE
                layoutError.visibility = View.GONE
            }

            // Called after failed loads as well, so the spinners are always stopped here.
            override fun onPageFinished(view: WebView?, url: String?) {
                progressBar.visibility = View.GONE
                swipeRefresh.isRefreshing = false
            }

            // Only main-frame failures show the overlay; failures of images or scripts inside the
            // page are ignored, and the message includes the configured server URL.
            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                if (request?.isForMainFrame == true) {
                    progressBar.visibility = View.GONE
                    swipeRefresh.isRefreshing = false
                    layoutError.visibility = View.VISIBLE
                    tvErrorDetail.text = "ไม่สามารถเชื่อมต่อไปยัง ${prefs.serverUrl}\nกรุณาตรวจดูการเชื่อมต่ออินเทอร์เน็ตหรือแก้ URL ในหน้าตั้งค่า"
                }
            }

            // Links to the configured server, sslip.io hosts and strings starting with "/" stay in
            // the WebView; ".apk" links are blocked with a toast; anything else goes to another
            // app through ACTION_VIEW, and if no app can take it the WebView is left to load it; a
            // null URL also loads in place.
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                val url = request?.url?.toString() ?: return false
                
                // ลิงก์ของเซิร์ฟเวอร์โหลดในแอป ส่วนลิงก์ภายนอกเปิดด้วยแอปอื่น
                if (isServerUrl(url.toUri()) || url.startsWith("/")) {
                    return false // โหลดในตัว WebView
                }

                // ลิงก์ไฟล์ .apk ไม่เปิด แจ้งว่าแอปเป็นเวอร์ชันล่าสุดแล้ว
                if (url.endsWith(".apk")) {
                    Toast.makeText(this@MainActivity, "แอปไก่เขียว อัปเดตพร้อมใช้งานอยู่ในปัจจุบันแล้ว", Toast.LENGTH_SHORT).show()
                    return true
                }

                try {
                    val intent = Intent(Intent.ACTION_VIEW, url.toUri())
                    startActivity(intent)
                    return true
                } catch (e: Exception) {
                    return false
                }
            }
        }

        webViewDashboard.webChromeClient = object : WebChromeClient() {
            // The bar is hidden once progress reaches 90, before onPageFinished, so it does not
            // linger while the last resources load.
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                if (newProgress >= 90) progressBar.visibility = View.GONE
            }

            // An earlier pending callback is answered with null first so WebView is not left
            // waiting on it; null params fall back to an image GET_CONTENT intent; if launching
            // throws, the callback is dropped and false is returned, which by the WebChromeClient
            // contract tells WebView no chooser is showing.
            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams?
            ): Boolean {
                fileUploadCallback?.onReceiveValue(null)
                fileUploadCallback = filePathCallback
                val intent = fileChooserParams?.createIntent() ?: Intent(Intent.ACTION_GET_CONTENT).apply {
                    type = "image/*"
                }
                return try {
                    fileChooserLauncher.launch(intent)
                    true
                } catch (e: Exception) {
                    fileUploadCallback = null
                    false
                }
            }
        }
    }

    private fun isServerUrl(uri: Uri): Boolean {
        val host = uri.host?.lowercase() ?: return false
        val configured = prefs.serverUrl.trim()
        val base = (if (!configured.startsWith("http://") && !configured.startsWith("https://")) {
            "http://$configured"
        } else {
            configured
        }).toUri()
        val serverHost = base.host?.lowercase()
        if (serverHost != null && host == serverHost && uri.port == base.port) {
            return true
        }
        // Hosts equal to sslip.io or ending in ".sslip.io" count as server links whatever the
        // configured URL.
        return host == "sslip.io" || host.endsWith(".sslip.io")
    }

    private fun loadDashboardUrl() {
        val url = prefs.serverUrl.trim()
        val loadUrl = if (!url.startsWith("http://") && !url.startsWith("https://")) {
            "http://$url"
        } else {
            url
        }
        webViewDashboard.loadUrl(loadUrl)
    }

    private fun setupNavigation() {
        // Returning true marks the item as selected; code elsewhere that sets selectedItemId goes
        // through this same listener, which is how it switches tabs and titles.
        bottomNavigation.setOnItemSelectedListener { item ->
            when (item.itemId) {
                R.id.nav_dashboard -> {
                    layoutDashboard.visibility = View.VISIBLE
                    layoutSettings.visibility = View.GONE
                    tvTopTitle.text = "ไก่เขียว (KaiKhia AI)"
                    tvTopSubtitle.text = "แดชบอร์ดรายรับ-รายจ่าย"
                    true
                }
                R.id.nav_settings -> {
                    layoutDashboard.visibility = View.GONE
                    layoutSettings.visibility = View.VISIBLE
                    tvTopTitle.text = "ตั้งค่าระบบตรวจจับสลิป"
                    tvTopSubtitle.text = "การตรวจจับโฟลเดอร์ & เซิร์ฟเวอร์"
                    true
                }
                else -> false
            }
        }
    }

    private fun setupBackNavigation() {
        // The callback is always enabled: from settings, back returns to the dashboard tab; on the
        // dashboard it steps back through WebView history, and finishes the activity only when
        // there is none left.
        onBackPressedDispatcher.addCallback(this, object : androidx.activity.OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (layoutSettings.visibility == View.VISIBLE) {
                    bottomNavigation.selectedItemId = R.id.nav_dashboard
                } else {
                    if (webViewDashboard.canGoBack()) {
                        webViewDashboard.goBack()
                    } else {
                        finish()
                    }
                }
            }
        })
    }

    private fun loadPreferences() {
        // If the stored flag is true, this setChecked fires the switch listener, which writes the
        // flag again and starts the service before checkAndRequestPermissions runs.
        switchService.isChecked = prefs.isServiceEnabled
        updateServiceStatusText(prefs.isServiceEnabled)

        etServerUrl.setText(prefs.serverUrl)

        // The saved set is read once before any box changes; each box that turns checked fires its
        // listener and rewrites the stored set, and the last change leaves it matching all the
        // restored boxes.
        val folders = prefs.monitoredFolders
        cbPictures.isChecked = folders.contains("Pictures")
        cbKPlus.isChecked = folders.contains("K PLUS")
        cbKrungthai.isChecked = folders.contains("Krungthai NEXT")
        cbKtc.isChecked = folders.contains("KTC Mobile")
        cbTtb.isChecked = folders.contains("ttb touch")
        cbPaoTang.isChecked = folders.contains("PaoTang")
        cbKrungsri.isChecked = folders.contains("Krungsri")
        cbScb.isChecked = folders.contains("SCB EASY")
        cbBangkokBank.isChecked = folders.contains("Bangkok Bank")
        cbTrueMoney.isChecked = folders.contains("TrueMoney")
        cbMyMo.isChecked = folders.contains("MyMo")
        cbBaac.isChecked = folders.contains("BAAC")
        cbScreenshots.isChecked = folders.contains("Screenshots")

        renderCustomFolders()
    }

    /**
     * The folder name falls back to a generic label when the tree cannot be opened or has no name.
     */
    private fun askToSyncFolder(treeUri: Uri) {
        val docFile = DocumentFile.fromTreeUri(this, treeUri)
        val folderName = docFile?.name ?: "โฟลเดอร์ที่เลือก"

        AlertDialog.Builder(this)
            .setTitle("🔄 ซิงค์ภาพสลิปทันที?")
            .setMessage("ต้องการสแกนและส่งรูปภาพทั้งหมดใน '$folderName' ไปประมวลผลบนเซิร์ฟเวอร์ทันทีเลยหรือไม่?")
            .setPositiveButton("ซิงค์ทันที") { _, _ ->
                syncFolder(treeUri)
            }
            .setNegativeButton("ไว้ทีหลัง", null)
            .show()
    }

    /**
     * Only direct children of the tree are read; subfolders fail isFile and are skipped. A file
     * counts as an image if its MIME type starts with "image/" or its lowercased name ends in jpg,
     * jpeg, png or webp, so "slip.PNG" passes by name. Each run enqueues every matching image
     * again, since nothing here records earlier uploads, and the count is reported on the UI
     * thread.
     */
    private fun syncFolder(treeUri: Uri) {
        Toast.makeText(this, "🔍 กำลังสแกนรูปภาพในโฟลเดอร์...", Toast.LENGTH_SHORT).show()
        Thread {
            var count = 0
            val docFile = DocumentFile.fromTreeUri(this, treeUri)
            if (docFile != null && docFile.isDirectory) {
                for (file in docFile.listFiles()) {
                    if (file.isFile) {
                        // A missing name becomes "", which fails the extension test, so such a
                        // file is queued only if its MIME type is an image type.
                        val name = file.name ?: ""
                        val mime = file.type ?: ""
                        val isImage = mime.startsWith("image/") || name.lowercase().matches(Regex(".*\\.(jpg|jpeg|png|webp)$"))
                        if (isImage) {
                            val inputData = workDataOf(
                                "image_uri" to file.uri.toString(),
                                "file_name" to name
                            )
                            val uploadRequest = OneTimeWorkRequestBuilder<UploadSlipWorker>()
                                .setInputData(inputData)
                                .build()
                            WorkManager.getInstance(this).enqueue(uploadRequest)
                            count++
                        }
                    }
                }
            }
            runOnUiThread {
                if (count > 0) {
                    Toast.makeText(this, "✅ ส่งภาพสลิปจากโฟลเดอร์เข้าคิวประมวลผล $count รูป", Toast.LENGTH_LONG).show()
                } else {
                    Toast.makeText(this, "ℹ️ ไม่พบไฟล์ภาพในโฟลเดอร์นี้", Toast.LENGTH_SHORT).show()
                }
            }
        }.start()
    }

    /**
     * The list is cleared and rebuilt from prefs on every call, so it always mirrors the stored
     * set; with no stored URIs only the empty-state text is shown.
     */
    private fun renderCustomFolders() {
        val uris = prefs.customFolderUris
        llCustomFoldersList.removeAllViews()

        if (uris.isEmpty()) {
            tvCustomFoldersEmpty.visibility = View.VISIBLE
        } else {
            tvCustomFoldersEmpty.visibility = View.GONE
            for (uriStr in uris) {
                val uri = uriStr.toUri()
                val docFile = DocumentFile.fromTreeUri(this, uri)
                // Display name falls back from the document name to the URI's last path segment
                // and finally to the raw URI string.
                val displayName = docFile?.name ?: uri.lastPathSegment ?: uriStr

                val row = LinearLayout(this).apply {
                    orientation = LinearLayout.HORIZONTAL
                    layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    ).apply { setMargins(0, 6, 0, 6) }
                    setPadding(16, 12, 16, 12)
                    setBackgroundColor(ContextCompat.getColor(this@MainActivity, R.color.surface))
                }

                val titleTv = TextView(this).apply {
                    layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                    text = "📁 $displayName"
                    setTextColor(ContextCompat.getColor(this@MainActivity, R.color.text_white))
                    textSize = 13f
                }

                val syncBtn = Button(this).apply {
                    text = "🔄 ซิงค์"
                    textSize = 11f
                    layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    ).apply { setMargins(8, 0, 8, 0) }
                    setBackgroundColor(ContextCompat.getColor(this@MainActivity, R.color.primary))
                    setTextColor(android.graphics.Color.WHITE)
                    setOnClickListener {
                        // Each row's buttons capture that row's own URI and string, so sync and
                        // delete act on the folder shown in that row.
                        syncFolder(uri)
                    }
                }

                val delBtn = Button(this).apply {
                    text = "🗑️"
                    textSize = 12f
                    setBackgroundColor(android.graphics.Color.parseColor("#ef4444"))
                    setTextColor(android.graphics.Color.WHITE)
                    setOnClickListener {
                        // Removing works on a copy written back whole, then the list is rebuilt so
                        // the row disappears; the persisted read grant is left as it is.
                        val current = prefs.customFolderUris.toMutableSet()
                        current.remove(uriStr)
                        prefs.customFolderUris = current
                        renderCustomFolders()
                        Toast.makeText(this@MainActivity, "นำโฟลเดอร์ออกแล้ว", Toast.LENGTH_SHORT).show()
                    }
                }

                row.addView(titleTv)
                row.addView(syncBtn)
                row.addView(delBtn)
                llCustomFoldersList.addView(row)
            }
        }
    }

    private fun checkAndRequestPermissions() {
        val permissionsToRequest = mutableListOf<String>()

        // On API 33 and above, image reading and notifications need separate runtime permissions;
        // below that, one storage read permission is asked for.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_IMAGES) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                permissionsToRequest.add(Manifest.permission.READ_MEDIA_IMAGES)
            }
            // สำหรับ Android 13+ ต้องระบุอนุญาตแจ้งเตือนด้วย
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                permissionsToRequest.add(Manifest.permission.POST_NOTIFICATIONS)
            }
        } else {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                permissionsToRequest.add(Manifest.permission.READ_EXTERNAL_STORAGE)
            }
        }

        // If anything is missing, the request is launched and the service state is applied only
        // from its result; otherwise the switch state is applied right away.
        if (permissionsToRequest.isNotEmpty()) {
            requestPermissionsLauncher.launch(permissionsToRequest.toTypedArray())
        } else {
            // สิทธิ์ครบอยู่แล้ว ลองเริ่ม/หยุดเซอร์วิสตามค่าที่เก็บไว้
            updateServiceState(switchService.isChecked)
        }
    }

    /**
     * Starts the service as a foreground service when enabled, otherwise stops it, and then
     * refreshes the status views.
     */
    private fun updateServiceState(enabled: Boolean) {
        val serviceIntent = Intent(this, SlipObserverService::class.java)
        if (enabled) {
            startForegroundService(serviceIntent)
        } else {
            stopService(serviceIntent)
        }
        updateServiceStatusText(enabled)
    }

    /**
     * The active badge uses a drawable, while the inactive one sets a plain color that replaces
     * that drawable.
     */
    private fun updateServiceStatusText(enabled: Boolean) {
        if (enabled) {
            tvServiceStatus.text = "🟢 ระบบกำลังทำงาน (เฝ้าดูสลิปในพื้นหลัง)"
            tvServiceStatus.setTextColor(ContextCompat.getColor(this, R.color.accent))
            tvObserverIndicator.text = "🟢 เฝ้าดูสลิป"
            tvObserverIndicator.setBackgroundResource(R.drawable.badge_active)
        } else {
            tvServiceStatus.text = "🔴 ปิดการทำงาน (ระบบไม่ตรวจจับสลิป)"
            tvServiceStatus.setTextColor(ContextCompat.getColor(this, R.color.text_muted))
            tvObserverIndicator.text = "🔴 ปิดตรวจจับ"
            tvObserverIndicator.setBackgroundColor(android.graphics.Color.parseColor("#334155"))
        }
    }
}
