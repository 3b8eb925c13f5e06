/*
 * Builds the Compose screens and widgets for settings, session detail, help and the live
 * dashboard, all driven by InspectorViewModel. SettingsScreen and DetailScreen collect
 * viewModel.state and send every change back through view-model calls: updateSettings with a
 * one-field copy of the state, setActiveVehicle, updateAlertStatus and exportToCsv. DetailScreen
 * loads one session per sessionId and thins the rows. It then draws two ContourStrip bar charts
 * that share one horizontal ScrollState, so tapping an alert card scrolls both charts to that
 * moment. RealTimeChart draws a rolling window of up to 100 samples around a baseline, and
 * TechChartCard frames it. Two TechHudDashboard overloads render the live speed and status panel,
 * and small read and set helpers wrap plain MutableState access.
 */
package com.example.myapplication

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.FileDownload
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalDensity
import kotlinx.coroutines.launch
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource
import android.graphics.Paint
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.BluetoothDisabled
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.CompareArrows
import androidx.compose.material.icons.filled.DirectionsBus
import androidx.compose.material.icons.filled.Map
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material.icons.filled.Timeline
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import java.util.Locale
import androidx.compose.material.icons.filled.Add
import android.content.Context
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.ui.unit.Dp
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.horizontalScroll
import kotlin.math.abs
import java.text.SimpleDateFormat
import java.util.Date
import androidx.compose.ui.unit.times

// Lower-case names for the palette in MainActivity.kt.
val techDeepBlue = TechDeepBlue
val techCardBg = TechCardBg
val techAccent = TechAccent
val techTextPrimary = TechTextPrimary
val techTextSecondary = TechTextSecondary
val techAlertRed = TechAlertRed
val techAlertOrange = TechAlertOrange
val techAlertYellow = TechAlertYellow
val techGridColor = TechGridColor
val techNeonGreen = TechNeonGreen

/**
 * Renders every setting from one state snapshot. Each control writes back by calling
 * viewModel.updateSettings with a copy of that snapshot that changes a single field, so it relies
 * on the snapshot being current at the moment of the click. The add and edit dialogs are composed
 * after the Column, which places them over the scrolling content rather than inside it.
 */
@Composable
fun SettingsScreen(viewModel: InspectorViewModel, onNavigateToAbout: () -> Unit) {
    // The State object is kept as well as its delegated value, because the calibration sections
    // take the State itself and so read the latest value on their own recomposition.
    val uiState = viewModel.state.collectAsState()
    val state: InspectorState by uiState
    val context = LocalContext.current

    // The add dialog is open exactly while this flag is true; the plus button sets it, and
    // dismissing or confirming the dialog clears it.
    var showAddVehicle by remember { mutableStateOf(false) }
    // A non-null value opens the edit dialog pre-filled with that config; setting it back to null
    // closes the dialog.
    var editingVehicle by remember { mutableStateOf<VehicleConfig?>(null) }

    Column(modifier = Modifier.fillMaxSize().padding(16.dp).verticalScroll(rememberScrollState())) {

        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Text(text = Trans.languageSwitchLabel(state.isEnglish), color = TechAccent, fontSize = 24.sp, fontWeight = FontWeight.Bold)
            // Toggling writes isEnglish through updateSettings, and every Trans label on this
            // screen re-reads it on the next recomposition.
            Switch(checked = state.isEnglish, onCheckedChange = { viewModel.updateSettings(context, state.copy(isEnglish = it)) })
        }
        Spacer(Modifier.height(24.dp))

        Text(Trans.filterLabel(state.isEnglish), color = TechAccent, fontWeight = FontWeight.Bold)
        Row(modifier = Modifier.fillMaxWidth().padding(top=8.dp), horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
            // Levels 1 to 3 map to their Trans labels, and a chip is selected when
            // state.recordingFilter equals its level. For example, tapping the level 2 chip while
            // the filter is 1 sends copy(recordingFilter = 2), and the level 1 chip then shows
            // unselected.
            listOf(1, 2, 3).forEach { it ->
                val labelStr = if (it == 1) { Trans.filterL1(state.isEnglish) } else if (it == 2) { Trans.filterL2(state.isEnglish) } else { Trans.filterL3(state.isEnglish) }
                FilterChip(selected = state.recordingFilter == it, onClick = { viewModel.updateSettings(context, state.copy(recordingFilter = it)) }, label = { FilterChipLabel(labelStr) }, colors = FilterChipDefaults.filterChipColors(containerColor = TechCardBg, labelColor = TechTextSecondary, selectedContainerColor = TechAccent, selectedLabelColor = TechDeepBlue))
            }
        }

        Spacer(Modifier.height(24.dp))
        Text(Trans.sensorSensitivity(state.isEnglish), color = TechAccent, fontWeight = FontWeight.Bold)
        Text(Trans.sensitivityDesc(state.isEnglish), color = TechTextSecondary, fontSize = 11.sp)
        // With steps = 15 the slider has 17 stops, 0.046875 apart across 0.05 to 0.8. Every
        // onValueChange during a drag calls updateSettings, so the settings are written once per
        // change, not once on release.
        Slider(
            value = state.filterAlpha,
            onValueChange = { viewModel.updateSettings(context, state.copy(filterAlpha = it)) },
            modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
            valueRange = 0.05f..0.8f,
            steps = 15,
            colors = SliderDefaults.colors(
                thumbColor = TechAccent,
                activeTrackColor = TechAccent,
                inactiveTrackColor = TechGridColor
            )
        )
        // Shows the alpha rounded to two places; the first stop above the minimum, 0.096875,
        // displays as 0.10.
        Text(text = "Alpha: ${"%.2f".format(state.filterAlpha)}", color = TechAccent, fontSize = 12.sp, fontWeight = FontWeight.Bold)

        Spacer(Modifier.height(24.dp))
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Text(Trans.vehicles(state.isEnglish), color = TechAccent, fontWeight = FontWeight.Bold)
            // Only raises the flag; the dialog itself is composed at the end of SettingsScreen.
            IconButton(onClick = { showAddVehicle = true }) { AddVehicleIcon() }
        }
        // Draws one card per config in list order. The edit callback stores the tapped config in
        // editingVehicle, which opens the edit dialog.
        state.vehicleConfigs.forEach { config ->
            Surface(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp).clip(RoundedCornerShape(8.dp)), color = TechCardBg) {
                VehicleCard(config, { editingVehicle = it }, viewModel, context, state)
            }
        }

        Spacer(Modifier.height(32.dp))
        Text(Trans.cali9(state.isEnglish), color = TechAccent, fontWeight = FontWeight.Bold)
        // The State wrapper is passed rather than state, so this section sees calibration updates
        // without SettingsScreen reading them first.
        Surface(modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp).clip(RoundedCornerShape(8.dp)), color = TechCardBg) { CalibrationStepContent(uiState, viewModel) }

        Spacer(Modifier.height(32.dp))
        Text(Trans.calibrate(state.isEnglish), color = TechAccent, fontWeight = FontWeight.Bold)
        // Receives the same State wrapper as the step section above it.
        Surface(modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp).clip(RoundedCornerShape(8.dp)), color = TechCardBg) { CalibrationIdleContent(uiState, viewModel) }

        // About button at the bottom
        Spacer(Modifier.height(32.dp))
        TextButton(
            onClick = onNavigateToAbout,
            modifier = Modifier.fillMaxWidth()
        ) {
            // The label follows the current language flag of the snapshot.
            AboutButtonContent(state)
        }
    }

    // Confirming appends newConfig to the end of vehicleConfigs exactly as the dialog built it,
    // then closes the dialog.
    if (showAddVehicle) { AddVehicleDialog(isDarkTheme = true, onDismiss = { showAddVehicle = false }, onConfirm = { newConfig -> viewModel.updateSettings(context, state.copy(vehicleConfigs = state.vehicleConfigs + newConfig)); showAddVehicle = false }) }
    // Editing replaces, by mapping, every config whose id matches updatedConfig.id; for example,
    // [A, B] edited with B' sharing B's id becomes [A, B']. If the edited config is the active
    // one, setActiveVehicle is also called so the active copy carries the new thresholds. Clearing
    // editingVehicle last closes the dialog.
    editingVehicle?.let { configToEdit -> AddVehicleDialog(isDarkTheme = true, config = configToEdit, onDismiss = { editingVehicle = null }, onConfirm = { updatedConfig -> val newList = state.vehicleConfigs.map { if (it.id == updatedConfig.id) updatedConfig else it }; viewModel.updateSettings(context, state.copy(vehicleConfigs = newList)); if (state.activeVehicleConfig?.id == updatedConfig.id) viewModel.setActiveVehicle(context, updatedConfig); editingVehicle = null }) }
}


/**
 * Shows one session: a header, level filter chips, two bar charts for Z and X that scroll
 * together, and a list of alerts. Tapping an alert scrolls both charts to the alert's time, and
 * its check button marks the alert confirmed.
 */
@Composable
fun DetailScreen(sessionId: Long, viewModel: InspectorViewModel, onBack: () -> Unit) {
    val uiStateValue = viewModel.state.collectAsState()
    val uiState by uiStateValue
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    
    // 状态管理
    var records by remember { mutableStateOf(listOf<DetectionRecord>()) }
    // Supplies the train number and direction for the header; it stays null until loading sets it.
    var trainRecord by remember { mutableStateOf<DetectionRecord?>(null) }
    // Set only through the loader's callback; the header shows it as the record count.
    var totalPoints by remember { mutableIntStateOf(0) }
    var alertFilter by remember { mutableIntStateOf(1) } // 默认显示 L1 及以上
    // Kept as a MutableState object, not only as a delegate, so that DetailScreenExportContent can
    // read and close the same flag the dialog checks.
    val showExportDialogState = remember { mutableStateOf(false) }
    var showExportDialog by showExportDialogState
    var selectedAlert by remember { mutableStateOf<DetectionRecord?>(null) }

    // Keyed on sessionId, so opening another session reloads all the data.
    LaunchedEffect(sessionId) {
        // After loading, the raw rows are thinned to about 2000 or fewer by keeping every step-th
        // index. For example, 5000 rows give step 2 and keep 2500 rows (indices 0, 2, 4 and so
        // on), while 1500 rows give step 1 and keep them all.
        loadDetailScreenData(viewModel, sessionId, { totalPoints = it }, { trainRecord = it }) { raw ->
            val step = (raw.size / 2000).coerceAtLeast(1)
            records = raw.filterIndexed { i, _ -> i % step == 0 }
        }
    }

    Column(modifier = Modifier.fillMaxSize().padding(16.dp)) {
        // --- 顶部导航栏 ---
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            // The header title follows the language flag of the current state.
            Text(Trans.missionReport(uiState.isEnglish), color = TechAccent, fontWeight = FontWeight.Bold, fontSize = 20.sp)
            Row {
                // 导出平台选择对话框
                if (showExportDialog) {
                    // The platform dialog lives inside the header Row and is composed only while
                    // the flag is true. Each platform button calls exportToCsv with true or false
                    // and then closes the dialog.
                    AlertDialog(
                        onDismissRequest = { showExportDialog = false },
                        title = { Text(if(uiState.isEnglish) "Select Platform" else "选择导出平台") },
                        text = {
                            Column {
                                // Receives the live State and the dialog flag, so anything it
                                // changes is seen by this dialog.
                                DetailScreenExportContent(uiStateValue, viewModel, context, sessionId, showExportDialogState)
                                TextButton(onClick = { 
                                    viewModel.exportToCsv(sessionId, true, context)
                                    showExportDialog = false
                                }) { Text(if (uiState.isEnglish) "Platform A" else "平台 A") }
                                TextButton(onClick = { 
                                    viewModel.exportToCsv(sessionId, false, context)
                                    showExportDialog = false
                                }) { Text(if (uiState.isEnglish) "Platform B" else "平台 B") }
                            }
                        },
                        dismissButton = {
                            TextButton(onClick = { showExportDialog = false }) { Text(if (uiState.isEnglish) "Cancel" else "取消") }
                        },
                        confirmButton = {},
                        containerColor = TechCardBg
                    )
                }

                // Only opens the platform dialog; the export itself starts from a button inside
                // that dialog.
                IconButton(onClick = { showExportDialog = true }) {
                    Icon(Icons.Default.FileDownload, null, tint = TechAccent)
                }
                TextButton(onClick = onBack) { Text(if (uiState.isEnglish) "Back" else "返回") }
            }
        }

        // Before trainRecord loads, the direction falls back to an empty string before it is
        // formatted.
        Text("${Trans.train(uiState.isEnglish)}: ${trainRecord?.trainNumber} | ${Trans.formatDirection(trainRecord?.lineDirection ?: "", uiState.isEnglish)}", color = TechTextSecondary)
        Text(Trans.recordsCount(totalPoints, uiState.isEnglish), color = TechTextSecondary, fontSize = 10.sp)
        
        // --- 告警等级筛选 ---
        Spacer(modifier = Modifier.height(8.dp))
        // The chips change only the local alertFilter, which narrows the alert list below; the two
        // charts are not affected.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            listOf(
                1 to Trans.filterL1(uiState.isEnglish),
                2 to Trans.filterL2(uiState.isEnglish),
                3 to Trans.filterL3(uiState.isEnglish)
            ).forEach { (level, label) ->
                FilterChip(
                    selected = alertFilter == level,
                    onClick = { alertFilter = level },
                    label = { Text(label) },
                    colors = FilterChipDefaults.filterChipColors(
                        selectedContainerColor = TechAccent,
                        selectedLabelColor = TechDeepBlue
                    )
                )
            }
        }

        Spacer(modifier = Modifier.height(16.dp))

        // --- N-VIEW 渲染模块 ---
        if (records.isEmpty()) {
            // records is empty both while loading and when thinning leaves nothing, and in both
            // cases the bar is shown in place of the charts.
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        } else {
            // One ScrollState is shared by both strips, so they scroll in step, and a tapped alert
            // card can move them with a single scrollTo.
            val hScrollState = rememberScrollState()
            val pointSpacingDp = 5.dp
            val density = LocalDensity.current
            // 超过 500 点时按步长抽样用于绘图
            val displayRecords = if (records.size <= 500) {
                records
            } else {
                val step = records.size / 500
                records.filterIndexed { i, _ -> i % step == 0 }
            }

            Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                // 垂直 Z 分量
                Text(Trans.verticalZ(uiState.isEnglish), color = TechAccent, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                Surface(modifier = Modifier.fillMaxWidth().height(160.dp), color = TechCardBg) {
                    // Axis 1 selects the record's z value for the vertical strip.
                    ContourStrip(displayRecords, { record -> axisValue(record, 1) }, "Magma", Color.Red, pointSpacingDp, hScrollState)
                }

                Spacer(modifier = Modifier.height(16.dp))
                Text(Trans.horizontalX(uiState.isEnglish), color = TechAccent, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                Surface(modifier = Modifier.fillMaxWidth().height(160.dp), color = TechCardBg) {
                    // Axis 2 selects the record's x value for the horizontal strip.
                    ContourStrip(displayRecords, { record -> axisValue(record, 2) }, "Inferno", Color.Red, pointSpacingDp, hScrollState)
                }

                Spacer(modifier = Modifier.height(24.dp))
                Text(Trans.alertList(uiState.isEnglish), color = TechAccent, fontWeight = FontWeight.Bold, fontSize = 14.sp)
                Spacer(modifier = Modifier.height(8.dp))
                
                // Alerts come from records, not displayRecords, so an alert dropped by chart
                // thinning still appears in the list. The level is taken from the first digit
                // found in alertLevel, checked in the order 3, 2, 1. For example, a level
                // containing 2 passes when the filter is 1 or 2, and a level with no such digit
                // becomes 0 and never passes.
                val filteredAlerts = records.filter { r -> 
                    if (r.alertLevel != "NORMAL" && r.alertLevel != "正常") {
                        val level = when {
                            r.alertLevel.contains("3") -> 3
                            r.alertLevel.contains("2") -> 2
                            r.alertLevel.contains("1") -> 1
                            else -> 0
                        }
                        level >= alertFilter
                    } else false
                }

                filteredAlerts.forEach { alert ->
                    val timeIdx = displayRecords.indexOfFirst { p -> p.timestamp >= alert.timestamp }
                    // Converts the bar index to pixels; index 40 at 5.dp on a density of 2 gives
                    // 400 px.
                    val targetX = with(density) { (timeIdx * pointSpacingDp).toPx() }
                    
                    Card(
                        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp).clickable { 
                            // scrollTo is a suspend function, so it runs in the composition's
                            // coroutine scope and not in the click handler itself.
                            scope.launch { hScrollState.scrollTo(targetX.toInt()) }
                        },
                        colors = CardDefaults.cardColors(TechCardBg),
                        border = BorderStroke(1.dp, TechGridColor)
                    ) {
                        Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                            // The same digit parse as the filter above, repeated here to choose
                            // the card's label.
                            val level = when {
                                alert.alertLevel.contains("3") -> 3
                                alert.alertLevel.contains("2") -> 2
                                alert.alertLevel.contains("1") -> 1
                                else -> 0
                            }
                            // A level that parses to 0 shows its raw alertLevel text.
                            val labelText = when(level) {
                                3 -> Trans.alertL3(uiState.isEnglish)
                                2 -> Trans.alertL2(uiState.isEnglish)
                                1 -> Trans.alertL1(uiState.isEnglish)
                                else -> alert.alertLevel
                            }
                            Column(modifier = Modifier.weight(1f)) {
                                Text(text = labelText, color = Color.Red, fontWeight = FontWeight.Bold, fontSize = 13.sp)
                                Text(text = "${alert.timestamp.formatTs()} | X:${alert.x.round4()} Z:${alert.z.round4()}", color = TechTextSecondary, fontSize = 11.sp)
                            }

                            // Sends CONFIRMED with a remark built from the localised format and
                            // the label. The local records list is then updated, so the icon turns
                            // green without reloading the session.
                            IconButton(onClick = { 
                                val remarkFormat = if(uiState.isEnglish) "Audit: %s" else "审计: %s"
                                viewModel.updateAlertStatus(alert.id, "CONFIRMED", String.format(remarkFormat, labelText))
                                records = records.map { if (it.id == alert.id) it.copy(reviewStatus = "CONFIRMED") else it }
                            }) {
                                // Green marks an alert already confirmed, either from loaded data
                                // or from the local update above.
                                Icon(Icons.Default.CheckCircle, contentDescription = null, tint = if(alert.reviewStatus == "CONFIRMED") Color.Green else Color.Gray)
                            }
                        }
                    }
                }
            }
        }
    }
}



/**
 * Returns the state's current value as it stands; like the readers below it, it adds no default
 * and no copy.
 */
private fun readRecords(state: MutableState<List<DetectionRecord>>): List<DetectionRecord> {
    return state.value
}

private fun readTrainRecord(state: MutableState<DetectionRecord>): DetectionRecord {
    return state.value
}

/**
 * Reads intValue directly, avoiding the boxed value accessor.
 */
private fun readTotalPoints(state: MutableIntState): Int {
    return state.intValue
}

private fun readAlertFilter(state: MutableIntState): Int {
    return state.intValue
}

private fun readExportDialogShown(state: MutableState<Boolean>): Boolean {
    return state.value
}

/**
 * Writing false to the flag DetailScreen owns hides its export dialog on the next recomposition,
 * and writing true shows it.
 */
internal fun setExportDialogShown(state: MutableState<Boolean>, shown: Boolean) {
    state.value = shown
}

private fun readSelectedAlert(state: MutableState<DetectionRecord>): DetectionRecord {
    return state.value
}

/**
 * Passes the chosen level to setAlertFilter together with the alert filter state.
 */
private fun selectAlertFilter(level: Int, alertFilter: MutableIntState) {
    setAlertFilter(alertFilter, level)
}

/**
 * Builds the help screen: a back row, a collapsible manual and a section composed by
 * AboutScreenContent. The screen owns the three text states and the manual's expanded flag, and
 * passes them down so the child code can read and change them.
 */
@Composable
fun AboutScreen(onBack: () -> Unit, viewModel: InspectorViewModel) {

    val uiState = viewModel.state.collectAsState()
    val context = LocalContext.current
    // These three strings start empty and are handed as MutableState objects to
    // AboutScreenContent, which can read and change them.
    val activationCode = remember { mutableStateOf("") }
    val adminTargetId = remember { mutableStateOf("") }
    val generatedResult = remember { mutableStateOf("") }
    // Starts false and is handed to AboutGuideContent, which toggles it.
    val manualExpanded = remember { mutableStateOf(false) }
    // Read from resources during composition and passed down as a plain string.
    val privacyPolicyUrl = stringResource(R.string.privacy_policy_url)

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp)
            .verticalScroll(rememberScrollState())
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
            }
            // The title is chosen from the language flag of the current state.
            Text(
                text = if (uiState.value.isEnglish) "Support & Manual" else "\u5e2e\u52a9\u4e0e\u8bf4\u660e",
                color = TechAccent,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold
            )
        }

        Spacer(Modifier.height(16.dp))

        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp)),
            color = TechCardBg,
            border = BorderStroke(1.dp, TechAccent.copy(alpha = 0.2f))
        ) {
            // Passes the expanded flag and the live State, so toggling inside AboutGuideContent
            // recomposes only that section.
            AboutGuideContent(manualExpanded, uiState)
        }

        Spacer(Modifier.height(16.dp))

        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(16.dp)),
            color = TechCardBg
        ) {
            // AboutScreenContent returns a function, and the trailing () calls it at once inside
            // this Surface's content.
            AboutScreenContent(uiState, activationCode, viewModel, context, adminTargetId, generatedResult, privacyPolicyUrl)()
        }
    }
}

/**
 * Gives the current activation text as a plain string.
 */
internal fun readActivationCode(state: MutableState<String>): String {
    return state.value
}

internal fun readAdminTargetId(state: MutableState<String>): String {
    return state.value
}

internal fun readGeneratedResult(state: MutableState<String>): String {
    return state.value
}



// --- REAL-TIME CHART COMPONENT (Standard Vertical Line Chart) ---
@Composable
fun RealTimeChart(
    data: List<Float>,
    baseline: Float,
    color: Color,
    modifier: Modifier = Modifier
) {
    // The chart always spans 100 slots, however many samples arrive, so horizontal spacing depends
    // only on the width.
    val maxDataPoints = 100
    // With 0.8 G across the full height, plus or minus 0.4 G around the baseline fits on screen.
    // At a height of 400 px this gives 500 px per G, and the 0.2 G grid lines sit 100 px above and
    // below the centre.
    val rangeY = 0.8f // Visual vertical scale: 0.8G across the full height
    
    Canvas(modifier = modifier.fillMaxSize()) {
        val width = size.width
        val height = size.height
        
        // Skips drawing at zero size, before the step and scale divisions below.
        if (width <= 0 || height <= 0) return@Canvas
        
        // Dividing by 99 puts slot 0 at x = 0 and slot 99 at x = width; a width of 990 px gives 10
        // px per slot.
        val stepX = width / (maxDataPoints - 1)
        val centerY = height / 2f
        
        // Y scale: How many pixels per 1G
        val pixelsPerG = height / rangeY
        
        // 1. Draw Grid Lines & Labels (Left Aligned)
        val gridLevels = listOf(0.2f, 0f, -0.2f) // Relative offsets from baseline
        // The native Paint needs 0 to 255 channels. Alpha is scaled by 180 instead of 255, so
        // labels are at most 180 out of 255 opaque.
        val textPaint = Paint().apply {
            this.color = android.graphics.Color.argb(
                (TechTextSecondary.alpha * 180).toInt(),
                (TechTextSecondary.red * 255).toInt(),
                (TechTextSecondary.green * 255).toInt(),
                (TechTextSecondary.blue * 255).toInt()
            )
            textSize = 24f
            isAntiAlias = true
            textAlign = Paint.Align.LEFT
        }
        
        // The grid offsets are relative to the baseline, which always sits at the vertical centre.
        // Labels use Locale.US and a forced sign, so 0 prints as +0.0G.
        gridLevels.forEach { offset ->
            val yPos = centerY - (offset * pixelsPerG)
            
            // Line
            drawLine(
                color = TechGridColor.copy(alpha = 0.3f),
                start = Offset(0f, yPos),
                end = Offset(width, yPos),
                strokeWidth = 1.dp.toPx()
            )
            
            // Label (Always left)
            drawContext.canvas.nativeCanvas.drawText(
                String.format(Locale.US, "%+.1fG", offset),
                10f, // Padding from left
                yPos - 5f,
                textPaint
            )
        }

        // The grid is already drawn, so an empty data list still shows the axes.
        if (data.isEmpty()) return@Canvas

        // 2. Prepare Data
        val safeData = if (data.size < maxDataPoints) {
            List(maxDataPoints - data.size) { baseline } + data
        } else {
            data.takeLast(maxDataPoints)
        }

        // 3. Draw Gradient Fill (Area under curve) - Standard Chart Look
        val fillPath = Path().apply {
            // The fill runs from the left centre, through every point, and back to the right
            // centre before closing, so it shades the area between the curve and the baseline.
            moveTo(0f, centerY) // Start from baseline (0) on left
            safeData.forEachIndexed { index, value ->
                val x = index * stepX
                // Calculate Y based on deviation from baseline
                val deviation = value - baseline
                // Points beyond plus or minus 0.4 G are clamped to the canvas edge. A deviation of
                // 0.5 G at a height of 400 px gives 200 - 250 = -50, which becomes 0.
                val y = (centerY - (deviation * pixelsPerG)).coerceIn(0f, height)
                lineTo(x, y)
            }
            lineTo(width, centerY) // Close to baseline on right
            close()
        }
        
        // The gradient runs from 20 percent alpha at the top to transparent at the bottom,
        // measured over the full height.
        drawPath(
            path = fillPath,
            brush = Brush.verticalGradient(
                colors = listOf(color.copy(alpha = 0.2f), Color.Transparent),
                startY = 0f,
                endY = height
            )
        )

        // 4. Draw Line
        val linePath = Path()
        // The first point starts the line with moveTo, so it does not join back to the fill's
        // starting corner.
        safeData.forEachIndexed { index, value ->
            val deviation = value - baseline
            val y = (centerY - (deviation * pixelsPerG)).coerceIn(0f, height)
            val x = index * stepX
            
            if (index == 0) linePath.moveTo(x, y) else linePath.lineTo(x, y)
        }

        drawPath(
            path = linePath,
            color = color,
            style = Stroke(width = 2.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round)
        )
        
        // 5. Draw End Point Dot (Glow effect)
        val lastY = (centerY - ((safeData.last() - baseline) * pixelsPerG)).coerceIn(0f, height)
        drawCircle(color = color, radius = 3.dp.toPx(), center = Offset(width, lastY))
        drawCircle(color = color.copy(alpha = 0.4f), radius = 6.dp.toPx(), center = Offset(width, lastY))
    }
}

@Composable
fun TechChartCard(
    title: String,
    data: List<Float>,
    // ⭐ 支持动态颜色
    chartColor: Color,
    currentBaseline: Float
) {
    // The Box stacks the title on top of the chart because the title is declared after it, and the
    // title is aligned to the top end.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .height(150.dp)
            .clip(RoundedCornerShape(16.dp))
            .border(1.dp, TechGridColor.copy(alpha = 0.5f), RoundedCornerShape(16.dp)),
        color = TechCardBg
    ) {
        Box(modifier = Modifier.padding(4.dp)) {
            RealTimeChart(
                data = data,
                baseline = currentBaseline,
                color = chartColor, // 使用传入的颜色
                modifier = Modifier.fillMaxSize()
            )
            Text(
                text = title,
                color = TechTextSecondary,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.align(Alignment.TopEnd).padding(8.dp)
            )
        }
    }
}


// 启动检测对话框
@Composable
fun StartDetectionDialog(
    isSimulating: Boolean,
    configs: List<VehicleConfig>,
    onDismiss: () -> Unit,
    onConfirm: (String, String, String, VehicleConfig) -> Unit
) {
    // All fields are remembered without keys, so they survive recomposition but are not reset if
    // configs changes while the dialog is open. The vehicle starts as the first config, or as a
    // DEFAULT config built from fixed thresholds when the list is empty.
    var lineName by remember { mutableStateOf("") }
    var lineDirection by remember { mutableStateOf("下行") }
    
    // ⭐ 选中的车型状态
    var selectedVehicle by remember { mutableStateOf(configs.firstOrNull() ?: VehicleConfig("DEFAULT", 0.06f, 0.08f, 0.1f, 0.12f, 0.15f, 0.2f)) }
    
    var vehicleTypeExpanded by remember { mutableStateOf(false) } // 车型下拉框状态
    // The initial direction above equals the second entry of this list.
    val directions = listOf("上行", "下行", "单线")

    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Column {
                Text(if (isSimulating) "开始检测会话 (模拟)" else "开始检测会话 (在线)", fontWeight = FontWeight.Bold, fontSize = 20.sp, color = TechTextPrimary)
                Text("检测将开始计时与上传", fontSize = 12.sp, color = TechTextSecondary)
            }
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(16.dp), modifier = Modifier.padding(top = 8.dp)) {

                // 1. ⭐ 车型选择器 (下拉框)
                Box {
                    // The Surface opens the menu on click; the DropdownMenu, declared in the same
                    // Box, is anchored to it.
                    Surface(
                        onClick = { vehicleTypeExpanded = true },
                        shape = RoundedCornerShape(4.dp),
                        border = BorderStroke(1.dp, TechGridColor),
                        color = TechCardBg,
                        modifier = Modifier.fillMaxWidth().height(56.dp)
                    ) {
                        Row(
                            modifier = Modifier.padding(horizontal = 12.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Icon(Icons.Default.DirectionsBus, null, tint = TechBlue, modifier = Modifier.padding(end=8.dp))
                            // Shows the name of the config currently held in selectedVehicle.
                            Text("适配车型: ${selectedVehicle.name}", color = TechTextPrimary, fontSize = 16.sp)
                            Spacer(Modifier.weight(1f))
                            Icon(Icons.Default.ArrowDropDown, null, tint = TechTextPrimary)
                        }
                    }
                    
                    // Choosing an item both stores the config and closes the menu.
                    DropdownMenu(
                        expanded = vehicleTypeExpanded,
                        onDismissRequest = { vehicleTypeExpanded = false },
                        modifier = Modifier.background(TechCardBg).fillMaxWidth(0.8f)
                    ) {
                        // 动态显示手机里可用的车型
                        configs.forEach { vehicle ->
                            DropdownMenuItem(
                                text = { 
                                    Column {
                                        Text(vehicle.name, color = TechTextPrimary, fontWeight = FontWeight.Bold)
                                        // Shows each config's g1 and g8 values under its name.
                                        Text("G1:${vehicle.g1} G8:${vehicle.g8}", color = TechTextSecondary, fontSize = 10.sp)
                                    }
                                },
                                onClick = {
                                    selectedVehicle = vehicle
                                    vehicleTypeExpanded = false
                                }
                            )
                        }
                    }
                }

                // 2. 线路名输入
                OutlinedTextField(
                    value = lineName,
                    onValueChange = { lineName = it },
                    label = { Text("线路编号", color = TechTextSecondary) },
                    leadingIcon = { Icon(Icons.Default.Map, null, tint = TechOrange) },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = TechTextPrimary,
                        unfocusedTextColor = TechTextPrimary,
                        focusedBorderColor = TechOrange,
                        unfocusedBorderColor = TechGridColor,
                        cursorColor = TechOrange,
                        focusedContainerColor = TechCardBg,
                        unfocusedContainerColor = TechCardBg
                    )
                )
                
                // 3. 方向选择器
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // The chip whose text equals lineDirection gets the tinted background; tapping
                    // another chip selects it instead.
                    Text("行驶方向:", color = TechTextPrimary, fontSize = 16.sp)
                    directions.forEach { direction ->
                        Surface(
                            onClick = { lineDirection = direction },
                            shape = RoundedCornerShape(4.dp),
                            border = BorderStroke(1.dp, TechGridColor),
                            color = if(lineDirection == direction) TechBlue.copy(alpha=0.2f) else TechCardBg
                        ) {
                            Text(
                                direction,
                                color = TechTextPrimary,
                                modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp)
                            )
                        }
                    }
                }

                // The hint appears only in simulation mode; the rest of the dialog is the same in
                // both modes.
                if (isSimulating) {
                    Text("提示: 当前为模拟模式，数据仅本地生成", color = TechOrange, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                }
            }
        },
        confirmButton = {
            Button(
                onClick = { 
                    // ⭐ 回调第四个参数，将选中的车型传回去
                    onConfirm(selectedVehicle.name, lineName, lineDirection, selectedVehicle) 
                },
                colors = ButtonDefaults.buttonColors(containerColor = TechGreen)
            ) {
                // The confirm button's click passes the vehicle name, the line text, the direction
                // and the chosen config itself. The line text is sent even when blank, since the
                // button has no checks.
                Icon(Icons.Default.Check, null, modifier = Modifier.size(18.dp))
                Spacer(Modifier.width(8.dp))
                Text("开始记录", fontWeight = FontWeight.Bold, color = TechTextPrimary)
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                // The cancel text turns orange in simulation mode to match the hint.
                Text("取消", color = if (isSimulating) TechOrange else TechTextSecondary)
            }
        },
        containerColor = TechCardBg
    )
}

@Composable
fun TechHudDashboard(
    speed: Float,
    currentLimit: Float,
    deviation: Float,
    mileage: String,
    lineName: String,
    lineDirection: String,
    trainNumber: String,
    vehicleType: String,
    isActive: Boolean,
    trainCount: Int,
    isRecording: Boolean,
    isConnected: Boolean,
    onStartClick: () -> Unit
) {
    // The displayed speed animates toward each new value instead of jumping to it.
    val animatedSpeed by animateFloatAsState(targetValue = speed, label = "speed")

    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .height(300.dp)
            .padding(vertical = 4.dp),
        shape = RoundedCornerShape(16.dp),
        color = TechCardBg.copy(alpha = 0.3f),
        border = BorderStroke(1.dp, TechGridColor.copy(alpha = 0.5f))
    ) {
        Row(modifier = Modifier.fillMaxSize()) {
            
            // --- 左侧：速度 ---
            Box(
                modifier = Modifier
                    .weight(4f)
                    .fillMaxHeight()
                    .background(
                        Brush.verticalGradient(
                            colors = listOf(TechBlue.copy(alpha = 0.15f), Color.Transparent)
                        )
                    ),
                contentAlignment = Alignment.Center
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(
                        text = "CURRENT",
                        color = TechBlue.copy(alpha = 0.8f),
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Black,
                        letterSpacing = 2.sp
                    )
                    Spacer(Modifier.height(8.dp))
                    // The speed is formatted to one decimal place; softWrap is off and overflow is
                    // Visible, so large numbers draw past the box instead of wrapping.
                    Text(
                        text = String.format("%.1f", animatedSpeed),
                        fontSize = 110.sp,
                        fontWeight = FontWeight.ExtraBold,
                        color = TechTextPrimary,
                        style = TextStyle(
                            shadow = androidx.compose.ui.graphics.Shadow(
                                color = TechBlue,
                                blurRadius = 30f 
                            )
                        ),
                        maxLines = 1,
                        softWrap = false,
                        overflow = TextOverflow.Visible
                    )
                    Text(
                        text = "km/h",
                        color = TechTextSecondary,
                        fontSize = 18.sp,
                        fontFamily = FontFamily.Monospace
                    )
                }
            }

            Box(modifier = Modifier.width(1.dp).fillMaxHeight().background(TechGridColor))

            // --- 右侧 ---
            Column(
                modifier = Modifier
                    .weight(6f)
                    .fillMaxHeight()
                    .padding(16.dp),
                verticalArrangement = Arrangement.SpaceEvenly
            ) {
                // 限速状态
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(
                        imageVector = Icons.Default.Speed,
                        contentDescription = null,
                        tint = if (currentLimit > 0) TechOrange else TechTextSecondary,
                        modifier = Modifier.size(24.dp)
                    )
                    Spacer(Modifier.width(8.dp))
                    
                    // ⭐ 限速数值颜色跟随状态
                    val limitColor = if (currentLimit > 0) TechOrange else TechTextSecondary
                    
                    Text(
                        text = if (currentLimit > 0) "LIMIT" else "FREE",
                        color = limitColor,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold
                    )
                    Spacer(Modifier.weight(1f))
                    Text(
                        text = if (currentLimit > 0) "${currentLimit.toInt()}" else "---",
                        color = limitColor,
                        fontSize = 36.sp,
                        fontFamily = FontFamily.Monospace,
                        fontWeight = FontWeight.Bold
                    )
                }
                
                // 偏差
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(
                        imageVector = Icons.Default.CompareArrows,
                        contentDescription = null,
                        tint = if (deviation > 5) TechRed else TechGreen,
                        modifier = Modifier.size(24.dp)
                    )
                    Spacer(Modifier.width(8.dp))
                    Text(
                        text = "DEV",
                        color = TechTextSecondary,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold
                    )
                    Spacer(Modifier.weight(1f))
                    // The plus sign is added only for positive values, since a negative value
                    // already has a minus sign after toInt. toInt truncates toward zero, so 0.7
                    // shows +0 and -3.6 shows -3.
                    val devSign = if(deviation > 0) "+" else ""
                    Text(
                        text = "$devSign${deviation.toInt()}",
                        color = if (deviation > 5) TechRed else TechGreen,
                        fontSize = 24.sp,
                        fontFamily = FontFamily.Monospace,
                        fontWeight = FontWeight.Bold
                    )
                }
                
                // 里程
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(
                        imageVector = Icons.Default.Timeline,
                        contentDescription = null,
                        tint = TechTextSecondary,
                        modifier = Modifier.size(24.dp)
                    )
                    Spacer(Modifier.width(8.dp))
                    Text(
                        text = "KM",
                        color = TechTextSecondary,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold
                    )
                    Spacer(Modifier.weight(1f))
                    Text(
                        text = mileage,
                        color = TechTextPrimary,
                        fontSize = 24.sp,
                        fontFamily = FontFamily.Monospace
                    )
                }

                // 【状态显示】
                val statusText = if (!isConnected) "断开" else if(isRecording) "记录中" else "待机"
                val statusColor = if (!isConnected) TechRed else if(isRecording) TechGreen else Color.Gray

                Column(modifier = Modifier.fillMaxWidth()) {
                    HorizontalDivider(color = TechGridColor, modifier = Modifier.padding(vertical = 4.dp))
                    
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        Text(
                            text = "状态:",
                            color = TechTextSecondary,
                            fontSize = 14.sp,
                            modifier = Modifier.padding(end = 8.dp)
                        )
                        
                        Surface(
                            color = statusColor.copy(alpha = 0.2f),
                            shape = RoundedCornerShape(4.dp),
                            border = androidx.compose.foundation.BorderStroke(1.dp, statusColor),
                            modifier = Modifier.padding(end = 8.dp)
                        ) {
                            Text(
                                text = statusText,
                                color = statusColor,
                                modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
                                fontSize = 12.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }

                        Text(
                            text = "线路:",
                            color = TechTextSecondary,
                            fontSize = 12.sp
                        )
                        Spacer(Modifier.width(4.dp))
                        Text(
                            text = lineName.ifBlank { "未设置" },
                            color = TechTextPrimary,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Bold
                        )
                        Spacer(Modifier.width(4.dp))
                        Text(
                            text = "($lineDirection)",
                            color = TechTextSecondary,
                            fontSize = 12.sp
                        )
                    }
                    
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        Text(
                            text = "车次:",
                            color = TechTextSecondary,
                            fontSize = 12.sp
                        )
                        Spacer(Modifier.width(4.dp))
                        Text(
                            text = trainNumber.ifBlank { "未设置" },
                            color = TechTextPrimary,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Medium
                        )
                    }

                    // The carriage tag appears only while connected and only when trainCount is
                    // positive.
                    if (isConnected && trainCount > 0) {
                        Spacer(Modifier.height(4.dp))
                        Text(
                            text = "场景标签: 车厢 $trainCount",
                            color = TechOrange,
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                    
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        Text(
                            text = "车型:",
                            color = TechTextSecondary,
                            fontSize = 12.sp
                        )
                        Spacer(Modifier.width(4.dp))
                        Text(
                            text = vehicleType.ifBlank { "默认车型" },
                            color = TechCyan,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Medium
                        )
                    }
                }

                // 【动态按钮逻辑】
                if (!isConnected) {
                    // 1. 断开状态：显示灰色不可用按钮
                    Button(
                        onClick = {},
                        modifier = Modifier.fillMaxWidth().height(40.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = Color.Gray.copy(alpha = 0.2f),
                            contentColor = Color.Gray
                        ),
                        shape = RoundedCornerShape(4.dp),
                        enabled = false
                    ) {
                        // The disconnected branch shows a disabled button, so taps have no effect.
                        Icon(Icons.Default.BluetoothDisabled, null, modifier = Modifier.size(16.dp))
                        Spacer(Modifier.width(8.dp))
                        Text("蓝牙断开", fontSize = 12.sp)
                    }
                } else if (isRecording) {
                    // 2. 记录中：显示绿色运行中按钮
                    Button(
                        onClick = {
                            // 点击尝试停止 (配合主页面的全屏警告)
                        },
                        modifier = Modifier.fillMaxWidth().height(40.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = TechGreen.copy(alpha = 0.2f),
                            contentColor = TechGreen
                        ),
                        shape = RoundedCornerShape(4.dp),
                        // 记录中启用，以便触发全屏警告
                        enabled = true
                    ) {
                        // In the recording branch the button stays enabled, but its own click
                        // handler is empty.
                        Icon(Icons.Default.Check, null, modifier = Modifier.size(16.dp))
                        Spacer(Modifier.width(8.dp))
                        Text("检测进行中...", fontSize = 12.sp)
                    }
                } else {
                    // 3. 待机状态：开始检测 (支持模拟)
                    Button(
                        onClick = onStartClick,
                        modifier = Modifier.fillMaxWidth().height(40.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = TechBlue.copy(alpha = 0.2f), contentColor = TechBlue),
                        shape = RoundedCornerShape(4.dp),
                        enabled = true 
                    ) {
                        // Only the idle branch calls onStartClick.
                        Icon(Icons.Default.PlayArrow, null, modifier = Modifier.size(16.dp))
                        Spacer(Modifier.width(8.dp))
                        Text("开始检测 (含模拟)", fontSize = 12.sp)
                    }
                }
            }
        }
    }
}

@Composable
fun FilterChipLabel(text: String) { Text(text) }

@Composable
fun AddVehicleIcon() { Icon(Icons.Default.Add, contentDescription = Trans.newVehicle(true), tint = TechAccent) }

@Composable
fun AboutButtonContent(state: InspectorState) { Text(Trans.aboutHelp(state.isEnglish), color = TechAccent, fontWeight = FontWeight.Bold) }

/**
 * Shows one vehicle's thresholds. The card is marked active when its id matches the active config.
 * Tapping the name column makes this config active, and the edit button hands it to onEdit.
 */
@Composable
fun VehicleCard(config: VehicleConfig, onEdit: (VehicleConfig) -> Unit, viewModel: InspectorViewModel, context: Context, state: InspectorState) {
    val isActive = state.activeVehicleConfig?.id == config.id
    Row(modifier = Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(modifier = Modifier.weight(1f).clickable { viewModel.setActiveVehicle(context, config) }) {
            // The active card gets a check mark and the neon colour.
            Text(config.name + if (isActive) " ✓" else "", color = if (isActive) TechNeonGreen else TechTextPrimary, fontWeight = FontWeight.Bold)
            Text("H ${config.l1H}/${config.l2H}/${config.l3H}  V ${config.l1V}/${config.l2V}/${config.l3V}", color = TechTextSecondary, fontSize = 11.sp)
        }
        TextButton(onClick = { onEdit(config) }) { Text(Trans.editVehicle(state.isEnglish), color = TechAccent) }
    }
}

/**
 * Writes intValue directly; selectAlertFilter above is its only caller here.
 */
private fun setAlertFilter(state: MutableIntState, value: Int) {
    state.intValue = value
}

/**
 * Flips the shared expanded flag when the header row is tapped. ManualContent is composed only
 * while the flag is true, so it adds no cost when collapsed.
 */
@Composable
fun AboutGuideContent(expanded: MutableState<Boolean>, uiState: State<InspectorState>) {
    Column(modifier = Modifier.padding(16.dp)) {
        Row(modifier = Modifier.fillMaxWidth().clickable { expanded.value = !expanded.value }, verticalAlignment = Alignment.CenterVertically) {
            Text(if (uiState.value.isEnglish) "User Manual" else "使用说明", color = TechAccent, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            Icon(if (expanded.value) Icons.Default.ExpandLess else Icons.Default.ExpandMore, contentDescription = null, tint = TechAccent)
        }
        if (expanded.value) {
            Spacer(Modifier.height(12.dp))
            ManualContent(uiState.value.isEnglish)
        }
    }
}

/** Vertical (axis 1, Z) or horizontal (axis 2, X) acceleration of a record. */
fun axisValue(record: DetectionRecord, axis: Int): Float = if (axis == 1) record.z else record.x

/** One bar a record at the given spacing, centred on zero, in the shared horizontal scroll. */
@Composable
fun ContourStrip(records: List<DetectionRecord>, valueOf: (DetectionRecord) -> Float, palette: String, color: Color, spacing: Dp, scroll: ScrollState) {
    // The Canvas is as wide as spacing times the record count, which gives the shared scroll its
    // range: 500 records at 5.dp make 2500 dp.
    Box(modifier = Modifier.fillMaxSize().horizontalScroll(scroll)) {
        Canvas(modifier = Modifier.width(spacing * records.size).fillMaxHeight()) {
            val values = records.map(valueOf)
            // Bars scale to the largest absolute value, with a floor of 0.05. The floor keeps tiny
            // signals from filling the height and avoids dividing by zero when every value is 0.
            // For example, with values 0.02 and -0.01, max is 0.05, and the 0.02 bar reaches 40
            // percent of the half-height upward.
            val max = (values.maxOfOrNull { abs(it) } ?: 0f).coerceAtLeast(0.05f)
            val mid = size.height / 2
            values.forEachIndexed { i, v ->
                val x = (i + 0.5f) * spacing.toPx()
                // Opacity is 0.3 plus 0.7 times the share of the maximum, so 0.02 out of 0.05
                // gives 0.58. Positive values draw upward from the middle, and the stroke fills 80
                // percent of the slot, leaving gaps between bars.
                drawLine(color.copy(alpha = (0.3f + 0.7f * abs(v) / max).coerceAtMost(1f)), Offset(x, mid), Offset(x, mid - v / max * mid), spacing.toPx() * 0.8f)
            }
        }
    }
}

/**
 * A new formatter is made on each call; it prints 24-hour time in the device's default time zone.
 */
fun Long.formatTs(): String = SimpleDateFormat("HH:mm:ss", Locale.US).format(Date(this))

/**
 * Locale.US keeps a dot as the decimal separator, and the value always has four places.
 */
fun Float.round4(): String = String.format(Locale.US, "%.4f", this)

/**
 * This overload has a different parameter list from the one above, so each call site picks its
 * version by its arguments. It stacks the GPS light, the speed with the start button, the mileage,
 * the line, train and vehicle text, and finally Z and X to three decimals.
 */
@Composable
fun TechHudDashboard(speedKmh: Float, vZ: Float, hX: Float, mileage: String, line: String, dir: String, train: String, vehicle: String, isGpsLost: Boolean, satCount: Int, isRecording: Boolean, isEnglish: Boolean, onToggle: () -> Unit, modifier: Modifier = Modifier) {
    Surface(modifier = modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp), color = TechCardBg, border = BorderStroke(1.dp, TechGridColor)) {
        Column(modifier = Modifier.padding(16.dp)) {
            GpsIndicatorLight(isGpsLost, satCount, isEnglish)
            Row(modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                // Formats with Locale.US, unlike the other overload, which uses the default
                // locale.
                Text(String.format(Locale.US, "%.1f", speedKmh), color = TechTextPrimary, fontSize = 40.sp, fontWeight = FontWeight.ExtraBold)
                Text(" km/h", color = TechTextSecondary, fontSize = 14.sp, modifier = Modifier.weight(1f))
                ArcStartButton(isRecording, onToggle, isEnglish)
            }
            TechMileageDisplay(mileage)
            Text("${Trans.lineName(isEnglish)}: $line (${Trans.formatDirection(dir, isEnglish)})", color = TechTextSecondary, fontSize = 12.sp, modifier = Modifier.padding(top = 8.dp))
            Text("${Trans.train(isEnglish)}: $train | ${Trans.vehicleType(isEnglish)}: $vehicle", color = TechTextSecondary, fontSize = 12.sp)
            Text(String.format(Locale.US, "Z %.3f g   X %.3f g", vZ, hX), color = TechAccent, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        }
    }
}
