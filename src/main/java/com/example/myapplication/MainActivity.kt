/*
 * Hosts the single activity and its Compose UI. The activity binds InspectorService on creation
 * and hands the connected service to InspectorViewModel. MainContainer collects the view model's
 * state flow, and its bottom bar sets the Screen value that MainContainerContent renders. Screens
 * read state snapshots and send user actions back through view-model methods, which update the
 * shared state they observe. The file also defines the dark palette, dialogs, a waveform chart, a
 * gauge, a GPS bar row and the mileage formatting used by these screens.
 */
package com.example.myapplication

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import android.app.Activity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.ui.draw.clip
import androidx.compose.foundation.Image
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.IconButton
import androidx.compose.material3.TextButton
import androidx.compose.ui.graphics.asImageBitmap
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.foundation.Canvas
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.StrokeCap
import kotlin.math.abs
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Stop
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.ui.unit.Dp
import androidx.compose.foundation.combinedClickable
import android.widget.Toast
import androidx.compose.foundation.ExperimentalFoundationApi

/**
 * Owns the service binding for the activity's lifetime. The view model is created before binding,
 * so the connection callback can hand the service straight to it.
 */
class MainActivity : AppCompatActivity() {
    // Compose state, so MainContainer recomposes with the service once the connection arrives.
    private var boundService by mutableStateOf<InspectorService?>(null)
    /**
     * Tracks whether unbindService is still owed in onDestroy. It becomes true on connect and
     * false on disconnect.
     */
    private var isBound = false
    /**
     * It is assigned in onCreate before bindService. The platform delivers onServiceConnected on
     * the main thread only after onCreate returns, so the callback always finds it initialized.
     */
    private lateinit var viewModel: InspectorViewModel

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            // The cast works only for the in-process LocalBinder that InspectorService returns;
            // any other binder type throws ClassCastException here.
            val binder = service as InspectorService.LocalBinder
            boundService = binder.getService()
            isBound = true
            // MainContainer's LaunchedEffect(service) also calls observeService when boundService
            // changes, so each connection reaches observeService from both places.
            viewModel.observeService(boundService!!)
            
            // The service state is copied into the view model only when the service is already
            // recording. A UI that connects during a running recording then shows that session.
            if (boundService!!.serviceState.value.isRecording) {
                viewModel.syncServiceState(boundService!!.serviceState.value)
            }
        }
        override fun onServiceDisconnected(name: ComponentName?) {
            // Clearing boundService recomposes MainContainer with a null service. The connection
            // stays registered, so a restarted service arrives again through onServiceConnected.
            isBound = false
            boundService = null
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // ViewModelProvider scopes the view model to this activity, so the same instance survives
        // configuration changes.
        viewModel = ViewModelProvider(this).get(InspectorViewModel::class.java)
        
        val intent = Intent(this, InspectorService::class.java)
        // BIND_AUTO_CREATE starts the service if needed. The connection arrives asynchronously, so
        // the first composition always receives a null service.
        bindService(intent, connection, Context.BIND_AUTO_CREATE)

        setContent {
            MaterialTheme(colorScheme = darkColorScheme()) { MainContainer(viewModel, boundService) }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // unbindService runs only while isBound is true, because unbinding a connection that is
        // not registered throws IllegalArgumentException.
        if (isBound) { unbindService(connection); isBound = false }
    }
}

/**
 * The fixed dark palette used by the composables in this file. CircularGauge uses the alert
 * colours yellow, orange and red for levels 1, 2 and 3.
 */
val TechDeepBlue = Color(0xFF020817)
val TechCardBg = Color(0xFF0C1425)
val TechAccent = Color(0xFF00F2FF) // Cyber Cyan
val TechTextPrimary = Color(0xFFF8FAFC)
val TechTextSecondary = Color(0xFF94A3B8)
val TechAlertRed = Color(0xFFFF2D55)
val TechAlertOrange = Color(0xFFFF9F0A)
val TechAlertYellow = Color(0xFFFFD60A)
val TechGridColor = Color(0xFF1E293B)
val TechNeonGreen = Color(0xFF00FF9D)
val TechNeonBlue = Color(0xFF00B2FF)
// Second names for colours of the palette, used by the start dialog and the HUD.
val TechBlue = TechNeonBlue
val TechOrange = TechAlertOrange
val TechRed = TechAlertRed
val TechGreen = TechNeonGreen
val TechCyan = TechAccent

/**
 * The root composable. It initializes the view model once, shows the privacy dialog until consent
 * is given, re-observes the service whenever it changes, and wraps MainContainerContent in the
 * bottom navigation.
 */
@Composable
fun MainContainer(model: InspectorViewModel = viewModel(), service: InspectorService? = null) {
    // The MutableState holder itself is kept, not only a delegated var, so MainContainerContent
    // receives the holder and can write the current screen too.
    val currentScreenState = remember { mutableStateOf<Screen>(Screen.Detection) }
    var currentScreen by currentScreenState
    // uiState stays a State so helper composables get the live holder and read the newest value
    // themselves; state is the unwrapped value for this function.
    val uiState = model.state.collectAsState()
    val state by uiState
    val context = LocalContext.current
    // This is null when the context is not an Activity, and then refusing consent does nothing.
    val activity = context as? Activity

    LaunchedEffect(Unit) {
        // Runs each time MainContainer enters composition, not on every recomposition.
        model.init(context)
    }

    // The app cannot be used until the privacy terms are accepted; declining closes it
    if (!state.hasConsented) {
        // Arguments are positional: the first lambda is agree and calls grantConsent, the second
        // is refuse and finishes the activity.
        PrivacyDialog(
            { model.grantConsent(context) },
            { activity?.finish() },
            state.isEnglish
        )
    }

    // Keyed on the service, so it runs again for every new service instance and does nothing while
    // the service is null.
    LaunchedEffect(service) {
        if (service != null) {
            model.observeService(service)
        }
    }

    // The content lambda forwards the Scaffold's inner padding to the content that
    // MainContainerContent returns.
    Scaffold(
        bottomBar = {
            NavigationBar(containerColor = TechCardBg) {
                NavigationBarItem(
                    selected = currentScreen == Screen.Detection,
                    onClick = { currentScreen = Screen.Detection },
                    icon = { Icon(Icons.Default.Search, contentDescription = null) },
                    label = { Text(Trans.monitor(state.isEnglish)) }
                )
                // Any Screen.Detail value, matched with is, also keeps the ledger tab highlighted
                // while a session detail is open.
                NavigationBarItem(
                    selected = currentScreen == Screen.History || currentScreen is Screen.Detail,
                    onClick = { currentScreen = Screen.History },
                    icon = { Icon(Icons.Default.Warning, contentDescription = null) },
                    label = { Text(Trans.ledger(state.isEnglish)) }
                )
                NavigationBarItem(
                    selected = currentScreen == Screen.Library,
                    onClick = { currentScreen = Screen.Library },
                    icon = { Icon(Icons.Default.Place, contentDescription = null) },
                    label = { Text(Trans.mapping(state.isEnglish)) }
                )
                // Config while authorized or on trial, otherwise About.
                NavigationBarItem(
                    selected = currentScreen == Screen.Settings || currentScreen == Screen.About,
                    onClick = { currentScreen = if (state.isAuthorized || state.isTrial) Screen.Settings else Screen.About },
                    icon = { AuthStatusIcon(uiState)() },
                    label = { AuthStatusText(uiState)() }
                )
            }
        },
        content = { MainContainerContent(model, uiState, currentScreenState)(it) }
    )
}

@Composable
fun techTextFieldColors(): TextFieldColors {
    // The shared outlined-field colours for the dark dialogs: cyan when focused, and a
    // half-transparent grey border when not.
    return OutlinedTextFieldDefaults.colors(
        focusedTextColor = TechTextPrimary, unfocusedTextColor = TechTextPrimary,
        focusedBorderColor = TechAccent, unfocusedBorderColor = TechTextSecondary.copy(alpha = 0.5f),
        focusedLabelColor = TechAccent, unfocusedLabelColor = TechTextSecondary,
        cursorColor = TechAccent
    )
}

/**
 * The live monitoring screen. It explains and then requests permissions, starts listening once
 * consent exists, and turns the HUD button into start (through the setup dialog) or stop.
 */
@Composable
fun DetectionScreen(viewModel: InspectorViewModel, onNavigateToAbout: () -> Unit) {
    val state by viewModel.state.collectAsState()
    val context = LocalContext.current
    var showStartDialog by remember { mutableStateOf(false) }
    var showRationale by remember { mutableStateOf(false) }

    // The result callback ignores which permissions were granted; it only asks the view model to
    // check them again.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { viewModel.checkPermissions(context) }

    // 同意前は利用説明を表示し、同意後は計測を開始する
    LaunchedEffect(state.hasConsented) {
        if (!state.hasConsented) {
            // While consent is missing, the rationale appears 500 ms after composition. If consent
            // arrives first, the changed key cancels this coroutine and restarts it, so listening
            // starts instead.
            delay(500)
            showRationale = true
        } else {
            viewModel.startListening()
        }
    }

    // Closing the rationale requests fine and coarse location, plus POST_NOTIFICATIONS on API 33
    // and above, where that permission is granted at runtime. It then calls startListening at
    // once, without waiting for the answer; checkPermissions runs later from the launcher
    // callback.
    if (showRationale) { PermissionRationaleDialog(onDismiss = { showRationale = false; val p = mutableListOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION); if (android.os.Build.VERSION.SDK_INT >= 33) p.add(Manifest.permission.POST_NOTIFICATIONS); launcher.launch(p.toTypedArray()); viewModel.startListening() }, isEnglish = state.isEnglish) }

    if (showStartDialog) {
        // isSimulating is fixed to false here, and the fourth callback value is ignored.
        StartDetectionDialog(
            isSimulating = false,
            configs = state.vehicleConfigs,
            onDismiss = { showStartDialog = false },
            onConfirm = { v, t, d, _ ->
                viewModel.updateSettings(context, state.copy(vehicleType = v, trainNumber = t, lineDirection = d))
                viewModel.toggleRecording(context, v, t, d)
                showStartDialog = false
            }
        )
    }

    Column(modifier = Modifier.fillMaxSize().padding(12.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
        // The upgrade banner is shown only when the user is neither authorized nor on trial;
        // tapping it opens About.
        if (!state.isAuthorized && !state.isTrial) {
            Surface(
                modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp).clickable { onNavigateToAbout() },
                shape = RoundedCornerShape(8.dp), color = TechAlertRed.copy(alpha = 0.2f), border = BorderStroke(1.dp, TechAlertRed.copy(alpha = 0.5f))
            ) { Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Center) { Icon(Icons.Default.Lock, contentDescription = null, tint = TechAlertRed, modifier = Modifier.size(16.dp)); Spacer(modifier = Modifier.width(8.dp)); Text(text = if (state.isEnglish) "STD MODE (Tap for Pro)" else "标准模式 (点击升级)", style = MaterialTheme.typography.labelMedium, color = TechAlertRed, fontWeight = FontWeight.Bold, letterSpacing = 1.sp) } }
        }

        // state.speed comes from Location.speed in metres per second, so multiplying by 3.6 gives
        // km/h: 20 m/s shows as 72.
        TechHudDashboard(
            speedKmh = state.speed * 3.6f, vZ = state.z, hX = state.x, mileage = state.currentMileage, line = state.lineName, dir = state.lineDirection, train = state.trainNumber, vehicle = state.vehicleType, isGpsLost = state.isGpsLost, satCount = state.satelliteCount, isRecording = state.isRecording, isEnglish = state.isEnglish,
            // 録画中はtoggleRecordingで停止し、停止中は開始ダイアログを表示
            onToggle = {
                if (state.isRecording) {
                    viewModel.toggleRecording(context)
                } else {
                    showStartDialog = true
                }
            }
        )

        // The colour comes from the raw alert string before formatting. Exactly NORMAL or 正常 gives
        // green, and any other value gives red.
        Text(Trans.formatAlert(state.currentAlert, state.isEnglish), color = if (state.currentAlert == "NORMAL" || state.currentAlert == "正常") TechNeonGreen else TechAlertRed, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 8.dp))
        // The two spacers together leave 32 dp between the alert text and the charts.
        Spacer(modifier = Modifier.height(20.dp))
        Spacer(modifier = Modifier.height(12.dp))
        TechChartCard(Trans.verticalZ(state.isEnglish), state.zHistory, Color(0xFF00E676), 0f)
        Spacer(Modifier.height(8.dp))
        TechChartCard(Trans.horizontalX(state.isEnglish), state.xHistory, Color(0xFF00B0FF), 0f)
    }
}



/**
 * The mapping screen has three cards: automatic track collection, anchor management, and CSV
 * import and export. Local remembered flags drive its three dialogs, and the view model's pending
 * import refs drive the import confirmation.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun MappingScreen(viewModel: InspectorViewModel) {
    val uiState = viewModel.state.collectAsState()
    val state by uiState
    // A non-null list shows the import confirmation dialog below; clearPendingImport sets it back
    // and the dialog disappears.
    val mileageRefsForImport by viewModel.pendingImportRefs.collectAsState()
    val context = LocalContext.current

    // 对话框状态
    val showStartDialogState = remember { mutableStateOf(false) }
    // The flags are kept as MutableState holders so helpers such as DismissButtonContent,
    // MappingRunningCard and MappingAnchorCard can open or close these dialogs.
    val showEndDialogState = remember { mutableStateOf(false) }
    val showManualDialogState = remember { mutableStateOf(false) }
    var showStartDialog by showStartDialogState
    var showEndDialog by showEndDialogState
    var showManualDialog by showManualDialogState
    
    // 输入状态
    val startLine = remember { mutableStateOf("") }
    // Seeded from the current lineDirection only on first composition. Later direction changes in
    // state do not reset this field, and the same holds for manualDir.
    val startDir = remember { mutableStateOf(state.lineDirection) }
    val startMileage = remember { mutableStateOf("") }
    
    val endMileage = remember { mutableStateOf("") }
    val manualMileage = remember { mutableStateOf("") }
    val manualLat = remember { mutableStateOf("") }
    val manualLng = remember { mutableStateOf("") }
    val useCurrentGps = remember { mutableStateOf(true) }
    val manualDir = remember { mutableStateOf(state.lineDirection) }
    val manualLine = remember { mutableStateOf("") }
    val manualFeatures = remember { mutableStateOf("") }

    // GetContent gives null when the picker is cancelled, which is ignored; a chosen file goes to
    // importMileageLibrary.
    val importLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.GetContent()
    ) { uri -> uri?.let { viewModel.importMileageLibrary(context, it) } }

    mileageRefsForImport?.let { refs ->
        val isEn = state.isEnglish
        // The first matching branch wins. Any 上行 ref gives the up label, then any 下行 ref gives the
        // down label, then any non-empty direction gives the dual label, and otherwise the legacy
        // label.
        val libTypeLabel = when {
            refs.any { it.lineDirection == "上行" } -> if (isEn) "Upbound" else "上行库"
            refs.any { it.lineDirection == "下行" } -> if (isEn) "Downbound" else "下行库"
            refs.any { it.lineDirection.isNotEmpty() } -> if (isEn) "Dual" else "双向库"
            else -> if (isEn) "Legacy" else "旧库"
        }
        AlertDialog(
            onDismissRequest = { viewModel.clearPendingImport() },
            confirmButton = { Row {
                // Both buttons call doImport with a mode string, APPEND or REPLACE, and then clear
                // the pending refs, which closes this dialog.
                TextButton(onClick = { viewModel.doImport(context, refs, "APPEND"); viewModel.clearPendingImport() }, content = { AppendButtonLabel(isEn)(this) })
                TextButton(onClick = { viewModel.doImport(context, refs, "REPLACE"); viewModel.clearPendingImport() }, content = { ReplaceButtonLabel(isEn)(this) })
            } },
            dismissButton = { TextButton(onClick = { viewModel.clearPendingImport() }) { Text(Trans.cancel(isEn)) } },
            title = { Text(Trans.importLib(isEn)) },
            text = { Column { Text(Trans.libType(libTypeLabel, isEn)); Text(Trans.points(refs.size, isEn)); Text(Trans.importMode(isEn)) } },
            containerColor = TechCardBg
        )
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp)
            .verticalScroll(rememberScrollState())
    ) {
        Text(Trans.mappingTitle(state.isEnglish), color = TechAccent, fontSize = 24.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(16.dp))

        // --- 1. 自动采集卡片 ---
        Text(if (state.isEnglish) "AUTO MAPPING" else "1. 线路自动采集", color = TechAccent, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(8.dp))
        
        // While not mapping, the card offers only the start button. Once mapping, it shows the
        // running card and the collected points.
        if (!state.isMapping) {
            Surface(modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)), color = TechCardBg, content = {
                Column(Modifier.padding(16.dp)) {
                    Text(Trans.newMapping(state.isEnglish), color = TechTextPrimary, fontWeight = FontWeight.Bold)
                    Text(Trans.mappingDesc(state.isEnglish), color = TechTextSecondary, fontSize = 12.sp)
                    Button(onClick = { showStartDialog = true }, modifier = Modifier.fillMaxWidth().padding(top = 8.dp)) { Text(Trans.startMapping(state.isEnglish)) }
                }
            })
        } else {
            Surface(modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).border(1.dp, TechAccent, RoundedCornerShape(12.dp)), color = TechCardBg, content = { MappingRunningCard(uiState, viewModel, showEndDialogState).Content() })
            
            // 历史点列表
            if (state.mappingPoints.isNotEmpty()) {
                Spacer(Modifier.height(16.dp))
                Row(modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // The orange button passes 100.0 to autoCleanupAnomalyPoints, and the red
                    // button clears the points marked invalid.
                    Button(onClick = { viewModel.autoCleanupAnomalyPoints(100.0) }, modifier = Modifier.weight(1f), colors = ButtonDefaults.buttonColors(containerColor = TechAlertOrange), content = { with(AutoCleanLabel(uiState)) { Content() } })
                    Button(onClick = { viewModel.clearAllInvalidPoints() }, modifier = Modifier.weight(1f), colors = ButtonDefaults.buttonColors(containerColor = TechAlertRed), content = { Text(Trans.clearInvalid(state.isEnglish), fontSize = 12.sp) })
                }
                Text(Trans.manualPointsTip(state.isEnglish), color = TechTextSecondary, fontSize = 12.sp)
                // Only the newest 20 points are shown, newest first. The index passed to each item
                // counts from the latest point, so it is turned back into the index in mappingPoints.
                val pointsToShow = state.mappingPoints.takeLast(20).reversed()
                // The height is capped because the list sits inside a vertically scrolling Column,
                // where a LazyColumn with unbounded height cannot be measured.
                LazyColumn(modifier = Modifier.heightIn(max = 200.dp)) {
                    itemsIndexed(pointsToShow) { i, p ->
                        val index = state.mappingPoints.size - 1 - i
                        // With 25 points, item 0 is mappingPoints[24] and is labelled #25. A tap
                        // toggles that point's valid flag and a long press removes it; invalid
                        // points are drawn red.
                        Text("#${index + 1}  ${"%.0f".format(Locale.US, p.distFromStart)} m  ${p.features}", color = if (p.isValid) TechTextPrimary else TechAlertRed, fontSize = 12.sp,
                            modifier = Modifier.fillMaxWidth().combinedClickable(onClick = { viewModel.toggleMappingPointValid(index) }, onLongClick = { viewModel.removeMappingPoint(index) }).padding(vertical = 6.dp))
                    }
                }
            }
        }

        Spacer(Modifier.height(24.dp))

        // --- 2. 标杆校准卡片 ---
        Text(if (state.isEnglish) "ANCHOR MANAGEMENT" else "2. 锚点管理 (高精校准)", color = TechAccent, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(8.dp))
        // MappingAnchorCard shares the manual line and direction holders and the manual dialog
        // flag with the dialog defined below.
        Surface(modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)), color = TechCardBg, content = { MappingAnchorCard(uiState, viewModel, manualLine, manualDir, showManualDialogState, context)() })

        Spacer(Modifier.height(24.dp))

        // --- 3. 库管理卡片 ---
        Text(if (state.isEnglish) "LIBRARY OPERATIONS" else "3. 坐标库导入导出", color = TechAccent, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(8.dp))
        Surface(modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)), color = TechCardBg, content = {
            Column(Modifier.padding(16.dp)) {
                Button(onClick = { viewModel.exportMileageLibrary(context) }, modifier = Modifier.fillMaxWidth()) { Text(Trans.exportCsv(state.isEnglish)) }
                // The picker accepts any MIME type; importMileageLibrary alone decides how the
                // content is read.
                OutlinedButton(onClick = { importLauncher.launch("*/*") }, modifier = Modifier.fillMaxWidth()) { ImportCsvButtonContent(uiState)(this) }
            }
        })

        // --- 校准原理说明 ---
        var showCalibrationInfo by remember { mutableStateOf(false) }
        OutlinedButton(
            onClick = { showCalibrationInfo = !showCalibrationInfo },
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
            content = { Text(if (showCalibrationInfo) Trans.hideCali(state.isEnglish) else Trans.showCali(state.isEnglish)) }
        )
        if (showCalibrationInfo) {
            Surface(
                modifier = Modifier.padding(top = 8.dp),
                shape = RoundedCornerShape(8.dp),
                color = TechCardBg,
                content = { Column(Modifier.padding(12.dp)) { listOf(Trans.caliDescTitle(state.isEnglish), Trans.caliStep1(state.isEnglish), Trans.caliStep2(state.isEnglish), Trans.caliStep3(state.isEnglish)).forEach { Text(it, color = TechTextSecondary, fontSize = 12.sp) } } }
            )
        }
    }

    // --- 对话框 ---
    if (showStartDialog) {
        // The three direction values are the same strings that the import label above matches
        // against lineDirection.
        val directions = listOf("上行", "下行", "单线")
        // Confirm starts mapping with the typed line, the start mileage parsed as a Double (blank
        // or non-numeric gives 0.0) and the selected direction, then closes the dialog.
        AlertDialog(
            onDismissRequest = { showStartDialog = false },
            confirmButton = { TextButton(onClick = { viewModel.startMapping(context, startLine.value, startMileage.value.toDoubleOrNull() ?: 0.0, startDir.value); showStartDialog = false }) { StartButtonLabel(uiState)() } },
            dismissButton = { DismissButtonContent(showStartDialogState, uiState)() },
            title = { Text(Trans.newMapping(state.isEnglish)) },
            text = { MappingStartBody(startLine, uiState, startMileage, directions, startDir)() },
            containerColor = TechCardBg
        )
    }

    if (showEndDialog) {
        // This dialog only collects the end-mileage text; MappingEndConfirm receives that text
        // together with the dialog flag.
        AlertDialog(
            onDismissRequest = { showEndDialog = false },
            confirmButton = { MappingEndConfirm(viewModel, context, endMileage, showEndDialogState, uiState)() },
            dismissButton = { DismissButtonContent(showEndDialogState, uiState)() },
            title = { Text(Trans.finishCalibrate(state.isEnglish)) },
            text = { OutlinedTextField(value = endMileage.value, onValueChange = { endMileage.value = it }, label = { Text(Trans.mileage(state.isEnglish)) }, colors = techTextFieldColors()) },
            containerColor = TechCardBg
        )
    }

    if (showManualDialog) {
        val directions = listOf("上行", "下行", "单线")
        // Confirm needs a non-blank line and a numeric mileage; otherwise a toast appears and the
        // dialog stays open. With useCurrentGps on, lat and lng are passed as null, and unparsable
        // typed coordinates also become null.
        AlertDialog(
            onDismissRequest = { showManualDialog = false },
            confirmButton = { TextButton(onClick = {
                val km = manualMileage.value.toDoubleOrNull()
                if (manualLine.value.isBlank() || km == null) { Toast.makeText(context, Trans.kmValueMust(state.isEnglish), Toast.LENGTH_SHORT).show(); return@TextButton }
                viewModel.insertQuickPoint(manualFeatures.value, km, manualLine.value, if (useCurrentGps.value) null else manualLat.value.toDoubleOrNull(), if (useCurrentGps.value) null else manualLng.value.toDoubleOrNull(), manualDir.value)
                showManualDialog = false
            }) { Text(Trans.insertAnchor(state.isEnglish)) } },
            dismissButton = { DismissButtonContent(showManualDialogState, uiState)() },
            title = { Text(Trans.manualAnchor(state.isEnglish)) },
            text = { MappingManualBody(manualLine, uiState, manualMileage, manualFeatures, directions, manualDir, useCurrentGps, manualLat, manualLng) },
            containerColor = TechCardBg
        )
    }
}


/**
 * The ledger list shows one HistoryItem per session timestamp from historySessions, or a centred
 * no-data message when the list is empty.
 */
@Composable
fun HistoryScreen(
    viewModel: InspectorViewModel,
    onNavigateToDetail: (Long) -> Unit
) {
    val state by viewModel.state.collectAsState()
    val sessions by viewModel.historySessions.collectAsState()

    Column(modifier = Modifier.fillMaxSize().padding(16.dp)) {
        Text(Trans.ledgerTitle(state.isEnglish), color = TechAccent, fontSize = 24.sp, fontWeight = FontWeight.Bold)
        Spacer(modifier = Modifier.height(16.dp))

        if (sessions.isEmpty()) {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text(Trans.noData(state.isEnglish), color = TechTextSecondary)
            }
        } else {
            LazyColumn {
                // Items have no key, so rows are matched by position. Each HistoryItem reloads its
                // own data through LaunchedEffect(timestamp).
                items(sessions) { timestamp ->
                    HistoryItem(timestamp, viewModel, onNavigateToDetail)
                }
            }
        }
    }
}

/**
 * One session row. It loads the summary counts and the first record asynchronously, formats the
 * start time, and offers deletion through a confirm dialog.
 */
@Composable
fun HistoryItem(timestamp: Long, viewModel: InspectorViewModel, onClick: (Long) -> Unit) {
    val uiState = viewModel.state.collectAsState()
    val state by uiState

    // Both holders stay null until the effect below finishes. HistoryItemContent receives the
    // holders, so it sees the values once they load.
    val stats = remember { mutableStateOf<Pair<Int, Int>?>(null) }
    val firstRec = remember { mutableStateOf<DetectionRecord?>(null) }
    val showDeleteDialogState = remember { mutableStateOf(false) }
    var showDeleteDialog by showDeleteDialogState

    // Load the session's summary counts and its first record for the row preview
    LaunchedEffect(timestamp) {
        // Keyed on timestamp: if the row is given another session, the old load is cancelled and
        // both values are fetched again, one after the other.
        stats.value = viewModel.getSessionSummary(timestamp)
        firstRec.value = viewModel.getFirstRecord(timestamp)
    }

    // Shows month-day and hour:minute in the device's default time zone; the formatter is rebuilt
    // on each recomposition.
    val dateStr = SimpleDateFormat("MM-dd HH:mm", Locale.US).format(Date(timestamp))

    if (showDeleteDialog) {
        // Confirm deletes the session by its timestamp and closes the dialog; cancel and outside
        // taps only close it.
        AlertDialog(
            onDismissRequest = { showDeleteDialog = false },
            confirmButton = {
                TextButton(onClick = {
                    viewModel.deleteSession(timestamp)
                    showDeleteDialog = false
                }) {
                    Text(Trans.delete(state.isEnglish), color = Color.Red)
                }
            },
            dismissButton = {
                TextButton(onClick = { showDeleteDialog = false }) {
                    Text(if (state.isEnglish) "Cancel" else "取消", color = Color.LightGray)
                }
            },
            title = { Text(if(state.isEnglish) "Delete Session?" else "刪除紀錄？") },
            text = {
                Text(if (state.isEnglish) "This document will be lost in the fog of war forever." else "這份文書將永遠消失在戰爭迷霧中。")
            },
            containerColor = TechCardBg,
        )
    }

    // Keyed on the callback and the timestamp, so the same lambda instance is reused across
    // recompositions as long as neither changes.
    val onItemClick = remember(onClick, timestamp) { { onClick(timestamp) } }

    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 6.dp)
            .clip(RoundedCornerShape(12.dp))
            .clickable(onClick = onItemClick),
        color = TechCardBg
    ) {
        HistoryItemContent(dateStr, firstRec, uiState, stats, showDeleteDialogState)()
    }
}


/**
 * Thin accessors that read or write a state holder without property delegation.
 */
private fun isDialogShown(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setDialogShown(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun editedVehicle(state: MutableState<VehicleConfig?>): VehicleConfig? {
    return state.value
}

/**
 * Writes a copy of the current state with only selectedVehicleIndex changed. The state is read
 * when the call runs, not when the UI was composed.
 */
private fun selectVehicle(
    viewModel: InspectorViewModel,
    context: Context,
    selectedIndex: Int,
    uiState: State<InspectorState>
) {
    viewModel.updateSettings(context, inspectorState(uiState).copy(selectedVehicleIndex = selectedIndex))
}

/**
 * If several configs share the name, all of them are replaced. If none matches, the list stays the
 * same, but the edit dialog still closes.
 */
private fun saveEditedVehicle(
    viewModel: InspectorViewModel,
    context: Context,
    uiState: State<InspectorState>,
    config: VehicleConfig,
    editedVehicleState: MutableState<VehicleConfig?>,
    updatedConfig: VehicleConfig
) {
    // Replace the edited vehicle (matched by name) and close the edit dialog
    val newConfigs = inspectorState(uiState).vehicleConfigs.map {
        if (it.name == config.name) updatedConfig else it
    }
    viewModel.updateSettings(context, inspectorState(uiState).copy(vehicleConfigs = newConfigs))
    setEditedVehicle(editedVehicleState, null)
}

/**
 * The add or edit form for one VehicleConfig. Its six threshold fields are held as text and parsed
 * to Float only on save.
 */
@Composable
fun AddVehicleDialog(
    isDarkTheme: Boolean = false,
    config: VehicleConfig? = null,
    onDismiss: () -> Unit,
    onConfirm: (VehicleConfig) -> Unit
) {
    var name by remember { mutableStateOf(config?.name ?: "") }
    // Fields hold strings so partial input such as 0. can be typed. remember has no key, so the
    // fields keep their first values if config changes while the dialog is open.
    var l1h by remember { mutableStateOf(config?.l1H?.toString() ?: "0.06") }
    var l1v by remember { mutableStateOf(config?.l1V?.toString() ?: "0.08") }
    var l2h by remember { mutableStateOf(config?.l2H?.toString() ?: "0.10") }
    var l2v by remember { mutableStateOf(config?.l2V?.toString() ?: "0.12") }
    var l3h by remember { mutableStateOf(config?.l3H?.toString() ?: "0.15") }
    var l3v by remember { mutableStateOf(config?.l3V?.toString() ?: "0.20") }

    // On save, any field that does not parse falls back to its default: typing abc into L1 H saves
    // 0.06.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            val textColor = if (isDarkTheme) Color.White else Color.Black
            TextButton(onClick = {
                onConfirm(
                    VehicleConfig(
                        name = name,
                        l1H = l1h.toFloatOrNull() ?: 0.06f,
                        l1V = l1v.toFloatOrNull() ?: 0.08f,
                        l2H = l2h.toFloatOrNull() ?: 0.10f,
                        l2V = l2v.toFloatOrNull() ?: 0.12f,
                        l3H = l3h.toFloatOrNull() ?: 0.15f,
                        l3V = l3v.toFloatOrNull() ?: 0.20f
                    )
                )
            }) {
                // Save does not close the dialog itself. The onConfirm caller must dismiss it, as
                // SettingsScreen does by clearing showAddVehicle or editingVehicle.
                Text("Save", color = textColor)
            }
        },
        dismissButton = {
            val textColor = if (isDarkTheme) Color.White else Color.Black
            TextButton(onClick = onDismiss) {
                Text("Cancel", color = textColor)
            }
        },
        title = {
            val textColor = if (isDarkTheme) Color.White else Color.Black
            Text(if (config == null) "Add Vehicle" else "Edit Vehicle", color = textColor)
        },
        text = {
            val textColor = if (isDarkTheme) Color.White else Color.Black
            Column {
                // The name identifies the vehicle, so it stays fixed while editing
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it },
                    label = { Text("Name", color = textColor) },
                    enabled = config == null
                )
                // The threshold fields accept free text and are checked only by toFloatOrNull at
                // save time.
                OutlinedTextField(value = l1h, onValueChange = { l1h = it }, label = { Text("L1 H", color = textColor) })
                OutlinedTextField(value = l1v, onValueChange = { l1v = it }, label = { Text("L1 V", color = textColor) })
                OutlinedTextField(value = l2h, onValueChange = { l2h = it }, label = { Text("L2 H", color = textColor) })
                OutlinedTextField(value = l2v, onValueChange = { l2v = it }, label = { Text("L2 V", color = textColor) })
                OutlinedTextField(value = l3h, onValueChange = { l3h = it }, label = { Text("L3 H", color = textColor) })
                OutlinedTextField(value = l3v, onValueChange = { l3v = it }, label = { Text("L3 V", color = textColor) })
            }
        },
        containerColor = TechCardBg
    )
}

/**
 * Plain readers of a String holder, one for each vehicle form field.
 */
private fun nameText(state: MutableState<String>): String {
    return state.value
}

private fun l1hText(state: MutableState<String>): String {
    return state.value
}

private fun l1vText(state: MutableState<String>): String {
    return state.value
}

private fun l2hText(state: MutableState<String>): String {
    return state.value
}

private fun l2vText(state: MutableState<String>): String {
    return state.value
}

private fun l3hText(state: MutableState<String>): String {
    return state.value
}

private fun l3vText(state: MutableState<String>): String {
    return state.value
}


/**
 * Static four-section help text, chosen by the language flag.
 */
@Composable
fun ManualContent(isEn: Boolean) {
    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        ManualSection(if(isEn) "1. Real-time Monitoring (Home)" else "1. 实时监测 (首页)", if(isEn) "View real-time speed, acceleration (H/V), and mileage. Click START to begin a detection mission. Ensure GPS array lights are green for best accuracy." else "查看实时车速、加速度（水加/垂加）和推算里程。点击“开始检测”记录数据。请确保顶部15阶卫星灯尽可能点亮以获得最佳精度。")
        ManualSection(if(isEn) "2. Line Data (Collection)" else "2. 线路数据 (核心采集)", if(isEn) "This module builds the coordinate library. \n• Auto Sample: System records points every 100m. \n• Anchor: The 'Golden Point'. Manually enter accurate mileage at markers to 'nail' the coordinates. \n• Optimize: Click 'OPTIMIZE PRECISION' to align all raw data to your anchors." else "该模块用于建立坐标库。\n• 自动采集：每100米记录一个参考点。\n• 插入锚点：核心功能！在确定的公里标下录入准确里程。锚点是高精度的基础，请勿在不确定的位置录入。\n• 精密校准：录入多个锚点后，点击“一键精密校准”，系统会自动纠正全线误差。")
        ManualSection(if(isEn) "3. Detection Ledger (Records)" else "3. 检测记录 (历史台账)", if(isEn) "Review history sessions, view waveforms, and export reports to CSV for WeChat/WhatsApp sharing." else "回顾历史检测任务，查看加速度波形，并将分析报告导出为 CSV 文件分享给好友。")
        ManualSection(if(isEn) "4. Config (System)" else "4. 参数配置 (设置)", if(isEn) "Switch language, set detection thresholds (L1/L2/L3), and manage vehicle profiles." else "切换中英文语言，设置超限报警门限（一级/二级/三级），以及管理不同车型的配置信息。")
    }
}

@Composable fun ManualSection(title: String, content: String) { Column(modifier = Modifier.padding(bottom=16.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) { Text(title, color = TechAccent, fontSize = 14.sp, fontWeight = FontWeight.Bold); Spacer(Modifier.height(4.dp)); Text(content, color = TechTextSecondary, fontSize = 12.sp, lineHeight = 18.sp) } }

/**
 * Draws the samples as a connected line across the padded width, scaled symmetrically around the
 * vertical centre.
 */
@Composable
fun RealTimeChart(data: List<Float>, color: Color, strokeWidth: Float, modifier: Modifier = Modifier) {
    Canvas(modifier = modifier.fillMaxSize()) {
        // Fewer than two samples draw nothing, which also keeps step below from dividing by zero.
        if (data.size < 2) return@Canvas
        val pad = 20.dp.toPx()
        val w = size.width - pad * 2
        val h = size.height - pad * 2
        
        // The scale is the largest absolute sample, but at least 5, so small signals are not
        // stretched: for data [1, -2], a value of ±5 would reach the padded edges.
        val max = (data.maxOfOrNull { abs(it) } ?: 5f).coerceAtLeast(5f)
        // 0 lies on the centre line, +max lands at y = pad, and −max lands at height − pad.
        fun getY(v: Float): Float = (size.height / 2) - ((v / max) * (h / 2))
        
        // 水平基准线
        drawLine(Color.DarkGray, Offset(pad, size.height/2), Offset(size.width-pad, size.height/2), 1.dp.toPx())
        
        // For example, 11 samples on a 300 px band give a step of 30 px.
        val step = w / (data.size - 1)
        for (i in 0 until data.size - 1) {
            drawLine(color, 
                Offset(pad + i * step, getY(data[i])), 
                Offset(pad + (i+1) * step, getY(data[i+1])), 
                strokeWidth, 
                cap = StrokeCap.Round)
            
            // 拐点圆点
            drawCircle(color, 2.dp.toPx(), Offset(pad + i * step, getY(data[i])))
        }
        if (data.isNotEmpty()) {
            // The last sample gets a larger dot, since the loop dots only the start of each
            // segment.
            drawCircle(color, 3.dp.toPx(), Offset(pad + (data.size-1) * step, getY(data.last())))
        }
    }
}


/**
 * The consent dialog cannot be dismissed: the back key is ignored as well, so the user must agree
 * or refuse.
 */
@Composable
fun PrivacyDialog(
    onAgree: () -> Unit,
    onRefuse: () -> Unit,
    isEnglish: Boolean
) {
    AlertDialog(
        onDismissRequest = { /* 点击外部不取消 */ },
        confirmButton = { PrivacyDialogConfirm(onAgree, isEnglish) },
        dismissButton = { PrivacyDialogDismiss(onRefuse, isEnglish) },
        title = { PrivacyDialogTitle(isEnglish) },
        text = { PrivacyDialogText(isEnglish) },
        shape = RoundedCornerShape(16.dp),
        containerColor = TechCardBg
    )
}

@Composable
fun PermissionRationaleDialog(
    onDismiss: () -> Unit,
    isEnglish: Boolean
) {
    // Every way out, including back and outside taps, runs onDismiss, which in DetectionScreen
    // launches the permission request.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { PermissionRationaleConfirm(onDismiss, isEnglish) },
        title = { PermissionRationaleTitle(isEnglish) },
        text = { PermissionRationaleText(isEnglish) },
        shape = RoundedCornerShape(16.dp),
        containerColor = TechCardBg
    )
}

/**
 * A round toggle: red with a stop icon while recording, cyan with a play icon otherwise. The
 * caller decides what a tap does.
 */
@Composable
fun ArcStartButton(
    isRecording: Boolean,
    onClick: () -> Unit,
    isEnglish: Boolean,
    modifier: Modifier = Modifier
) {
    Box(
        modifier = modifier
            .size(56.dp)
            .clip(CircleShape)
            .background(if (isRecording) TechAlertRed else TechAccent)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Icon(
            imageVector = if (isRecording) Icons.Filled.Stop else Icons.Filled.PlayArrow,
            contentDescription = null,
            modifier = Modifier.size(32.dp),
            tint = if (isRecording) Color.White else TechDeepBlue
        )
    }
}

fun formatMileageForDisplay(mileage: String): String {
    // Both unknown-mileage strings map to the zero display.
    if (mileage == "未知里程" || mileage == "Unknown") return "K0000+000"
    var cleanMileage = mileage.replace("K", "").replace(" ", "")
    return when {
        // Example: K12+345 becomes 12+345 and then K0012+345; a side that is not a number becomes
        // 0.
        cleanMileage.contains("+") -> {
            val integerPart = cleanMileage.substringBefore("+").toIntOrNull() ?: 0
            val decimalPart = cleanMileage.substringAfter("+").toIntOrNull() ?: 0
            // %04d is only a minimum width, so 12345 prints in full as K12345.
            String.format("K%04d+%03d", integerPart, decimalPart)
        }
        // Digits after the point are padded or cut to three: 12.3 gives K0012+300, and 12.3456
        // gives K0012+345.
        cleanMileage.contains(".") -> {
            val integerPart = cleanMileage.substringBefore(".").toIntOrNull() ?: 0
            val decimalPart = cleanMileage.substringAfter(".").padEnd(3, '0').take(3).toIntOrNull() ?: 0
            String.format("K%04d+%03d", integerPart, decimalPart)
        }
        else -> {
            // A plain integer such as 12 gives K0012+000, and anything unparsable gives K0000+000.
            val integerPart = cleanMileage.toIntOrNull() ?: 0
            String.format("K%04d+%03d", integerPart, 0)
        }
    }
}

/**
 * Shows the mileage in K####+### form, in cyan monospace inside an outlined card.
 */
@Composable
fun TechMileageDisplay(
    mileage: String,
    modifier: Modifier = Modifier,
    isRoadSurface: Boolean = false
) {
    val formattedMileage = if (mileage == "未知里程" || mileage == "Unknown") {
        "K0000+000"
    } else {
        formatMileageForDisplay(mileage)
    }

    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(8.dp),
        color = TechCardBg.copy(alpha = 0.8f),
        border = BorderStroke(2.dp, TechAccent.copy(alpha = 0.6f))
    ) {
        Column(modifier = Modifier.padding(6.dp)) {
            Text(
                text = formattedMileage,
                style = MaterialTheme.typography.displayMedium,
                fontFamily = FontFamily.Monospace,
                color = Color.Cyan
            )
        }
    }
}

// A labelled report row and a circular gauge with a level indicator.

@Composable
fun ReportRow(label: String, value: String) {
    // The label and the value are pushed to opposite ends of the full-width row.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top
    ) {
        Text(
            text = label,
            color = TechTextSecondary,
            fontSize = 12.sp
        )
        Text(
            text = value,
            color = TechTextPrimary,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold
        )
    }
}

// ============== CIRCULAR GAUGE COMPONENT ==============
@Composable
fun CircularGauge(
    label: String,
    value: Float,
    max: Float,
    level: Int,
    size: Dp = 85.dp
) {
    // The fill fraction is clamped to 0..1: a value of 0.09 with max 0.15 fills 60%, and anything
    // above max shows a full ring.
    val progress = (value / max).coerceIn(0f, 1f)

    // Levels 1 to 3 pick yellow, orange and red. Any other level, such as 0 or 4, shows cyan with
    // OK.
    val levelColor = when (level) {
        1 -> TechAlertYellow
        2 -> TechAlertOrange
        3 -> TechAlertRed
        else -> TechAccent
    }

    val levelText = when (level) {
        1 -> "L1"
        2 -> "L2"
        3 -> "L3"
        else -> "OK"
    }

    Column(
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Box(
            modifier = Modifier.size(size),
            contentAlignment = Alignment.Center
        ) {
            CircularProgressIndicator(
                progress = { progress },
                modifier = Modifier.fillMaxSize(),
                color = levelColor,
                strokeWidth = 5.dp,
                trackColor = TechGridColor
            )

            Column(
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Locale.US keeps a dot as the decimal mark whatever the device locale is.
                Text(
                    text = String.format(Locale.US, "%.2f", value),
                    color = TechTextPrimary,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold
                )
                Text(
                    text = label,
                    color = TechTextSecondary,
                    fontSize = 10.sp
                )
            }
        }

        Spacer(modifier = Modifier.height(4.dp))

        Text(
            text = levelText,
            color = levelColor,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold
        )
    }
}



// Signal bar row: 15 bars, lit and coloured by satellite count, all red when GPS is lost.
@Composable
fun GpsIndicatorLight(isLost: Boolean, satCount: Int, isEnglish: Boolean) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            Row(horizontalArrangement = Arrangement.spacedBy(1.dp), verticalAlignment = Alignment.Top) {
                // Bar i lights when i < satCount. With 7 satellites, bars 0 to 6 are yellow and
                // the other 8 are dim. 10 or more satellites light green, 1 to 4 light red, and
                // more than 15 light every bar.
                for (i in 0 until 15) {
                    val barColor = if (isLost) TechAlertRed else {
                        // Zero satellites paints every bar red, the same as a lost fix.
                        if (satCount == 0) TechAlertRed
                        else if (i < satCount) {
                            if (satCount >= 10) TechNeonGreen else if (satCount >= 5) TechAlertYellow else TechAlertRed
                        } else TechGridColor.copy(alpha = 0.5f)
                    }
                    Box(modifier = Modifier.size(width = 4.dp, height = 10.dp).clip(RoundedCornerShape(1.dp)).background(barColor))
                }
            }
            Spacer(modifier = Modifier.width(8.dp))
            Text(
                text = if (isLost) Trans.gpsLostMsg(isEnglish) else Trans.systemOnline(isEnglish),
                color = TechTextSecondary,
                fontSize = 9.sp, fontWeight = FontWeight.Bold, letterSpacing = 0.5.sp,
                maxLines = 1
            )
        }
        Text(Trans.satellites(satCount, isEnglish), color = TechTextSecondary.copy(alpha = 0.8f), fontSize = 8.sp, modifier = Modifier.padding(top = 2.dp))
    }
}

/**
 * Agree is the filled accent button and refuse a plain text button, so the accept action stands
 * out.
 */
@Composable
fun PrivacyDialogConfirm(onAgree: () -> Unit, isEnglish: Boolean) {
    Button(onClick = onAgree, colors = ButtonDefaults.buttonColors(containerColor = TechAccent)) { Text(Trans.agree(isEnglish), color = TechDeepBlue) }
}

@Composable
fun PrivacyDialogDismiss(onRefuse: () -> Unit, isEnglish: Boolean) {
    TextButton(onClick = onRefuse) { Text(Trans.refuse(isEnglish), color = TechTextSecondary) }
}

@Composable
fun PrivacyDialogTitle(isEnglish: Boolean) { Text(Trans.privacyTitle(isEnglish), color = TechTextPrimary) }

@Composable
fun PrivacyDialogText(isEnglish: Boolean) {
    Text(Trans.privacyMsg(isEnglish), color = TechTextSecondary, modifier = Modifier.verticalScroll(rememberScrollState()))
}

@Composable
fun PermissionRationaleConfirm(onDismiss: () -> Unit, isEnglish: Boolean) {
    TextButton(onClick = onDismiss) { Text(Trans.gotIt(isEnglish), color = TechAccent) }
}

@Composable
fun PermissionRationaleTitle(isEnglish: Boolean) { Text(Trans.permissionTitle(isEnglish), color = TechTextPrimary) }

@Composable
fun PermissionRationaleText(isEnglish: Boolean) { Text(Trans.locationRationale(isEnglish), color = TechTextSecondary) }

/**
 * Reads the holder's current value, so callbacks see the state as it is when they run.
 */
private fun inspectorState(state: State<InspectorState>): InspectorState = state.value

/**
 * saveEditedVehicle passes null here to close the vehicle edit dialog.
 */
private fun setEditedVehicle(state: MutableState<VehicleConfig?>, value: VehicleConfig?) {
    state.value = value
}
