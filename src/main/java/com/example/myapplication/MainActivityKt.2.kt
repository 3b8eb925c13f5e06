package com.example.myapplication

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.FileDownload
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

private val TechDeepBlue = Color(0xFF020817)
private val TechCardBg = Color(0xFF0C1425)
private val TechAccent = Color(0xFF00F2FF)
private val TechTextSecondary = Color(0xFF94A3B8)
private val TechGridColor = Color(0xFF1E293B)

@Composable
fun DetailScreen(recordId: Long, viewModel: InspectorViewModel, onBack: () -> Unit) {
    val uiState by viewModel.state.collectAsState()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    
    // 状态管理
    var records by remember { mutableStateOf(listOf<DetectionRecord>()) }
    var trainRecord by remember { mutableStateOf<DetectionRecord?>(null) }
    var totalPoints by remember { mutableIntStateOf(0) }
    // 1 is the lowest chip, so by default every alert of level 1 to 3 is listed.
    var alertFilter by remember { mutableIntStateOf(1) } // 默认显示 L1 及以上
    var showExportDialog by remember { mutableStateOf(false) }
    var selectedAlert by remember { mutableStateOf<DetectionRecord?>(null) }

    // Keyed on recordId, so opening another record reloads all the data.
    LaunchedEffect(recordId) {
        loadDetail(viewModel, recordId, { totalPoints = it }, { trainRecord = it }) { raw ->
            val step = (raw.size / 2000).coerceAtLeast(1)
            // Loading keeps every step-th point so that roughly 2000 to 4000 remain: 5000 points
            // give step 2 and 2500 kept, while 3999 give step 1 and all 3999 kept.
            records = raw.filterIndexed { i, _ -> i % step == 0 }
        }
    }

    Column(modifier = Modifier.fillMaxSize().padding(16.dp)) {
        // --- 顶部导航栏 ---
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Text(Trans.missionReport(uiState.isEnglish), color = TechAccent, fontWeight = FontWeight.Bold, fontSize = 20.sp)
            Row {
                // 导出平台选择对话框
                if (showExportDialog) {
                    AlertDialog(
                        onDismissRequest = { showExportDialog = false },
                        title = { Text(if(uiState.isEnglish) "Select Platform" else "选择导出平台") },
                        text = {
                            Column {
                                // The boolean picks the export format: true for platform A and
                                // false for platform B. The dialog closes after either choice.
                                TextButton(onClick = { 
                                    viewModel.exportToCsv(recordId, true, context)
                                    showExportDialog = false
                                }) { Text(if (uiState.isEnglish) "Platform A" else "平台 A") }
                                TextButton(onClick = { 
                                    viewModel.exportToCsv(recordId, false, context)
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

                IconButton(onClick = { showExportDialog = true }) {
                    Icon(Icons.Default.FileDownload, null, tint = TechAccent)
                }
                TextButton(onClick = onBack) { Text(if (uiState.isEnglish) "Back" else "返回") }
            }
        }

        Text("${Trans.train(uiState.isEnglish)}: ${trainRecord?.trainNumber} | ${Trans.formatDirection(trainRecord?.lineDirection ?: "", uiState.isEnglish)}", color = TechTextSecondary)
        Text("${Trans.recordsCount(totalPoints, uiState.isEnglish)}", color = TechTextSecondary, fontSize = 10.sp)
        
        // --- 告警等级筛选 ---
        Spacer(modifier = Modifier.height(8.dp))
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
            // An empty list shows the progress bar; this is also the state before loading
            // finishes.
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        } else {
            // Both strips share this scroll state, so they move together, and tapping an alert
            // card scrolls both to the same spot.
            val hScrollState = rememberScrollState()
            val pointSpacingDp = 5.dp
            val density = LocalDensity.current
            // 超过 500 点时按步长抽样用于绘图
            val displayRecords = if (records.size <= 500) {
                records
            } else {
                // This branch needs more than 500 records, so step is at least 1. For example,
                // 1200 records give step 2 and 600 drawn points, but 999 give step 1 and all are
                // drawn.
                val step = records.size / 500
                records.filterIndexed { i, _ -> i % step == 0 }
            }

            Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                // 垂直 Z 分量
                Text(Trans.verticalZ(uiState.isEnglish), color = TechAccent, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                Surface(modifier = Modifier.fillMaxWidth().height(160.dp), color = TechCardBg) {
                    ContourStrip(displayRecords, { v -> interpolateNPoint(v, 1) }, "Magma", Color.Red, pointSpacingDp, hScrollState)
                }

                Spacer(modifier = Modifier.height(16.dp))
                Text(Trans.horizontalX(uiState.isEnglish), color = TechAccent, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                Surface(modifier = Modifier.fillMaxWidth().height(160.dp), color = TechCardBg) {
                    ContourStrip(displayRecords, { v -> interpolateNPoint(v, 2) }, "Inferno", Color.Red, pointSpacingDp, hScrollState)
                }

                Spacer(modifier = Modifier.height(24.dp))
                Text(Trans.alertList(uiState.isEnglish), color = TechAccent, fontWeight = FontWeight.Bold, fontSize = 14.sp)
                Spacer(modifier = Modifier.height(8.dp))
                
                // Alerts come from the full loaded list, not the thinned drawing list. The level
                // is read from the first digit found, checking 3, then 2, then 1, so a label
                // holding both "3" and "1" counts as level 3. A label that is not normal but has
                // none of these digits gets level 0, which is below every chip value, so it is
                // never listed.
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
                    // The offset uses the same 5 dp spacing passed to both strips. An alert
                    // matched to drawn index 40 scrolls to 200 dp in pixels. If no drawn point is
                    // at or after the alert time, the index is -1.
                    val targetX = with(density) { (timeIdx * pointSpacingDp).toPx() }
                    
                    Card(
                        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp).clickable { 
                            scope.launch { hScrollState.scrollTo(targetX.toInt()) }
                        },
                        colors = CardDefaults.cardColors(TechCardBg),
                        border = BorderStroke(1.dp, TechGridColor)
                    ) {
                        Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                            // This must parse the level the same way as the filter above, or the
                            // card label could disagree with the level that let it through.
                            val level = when {
                                alert.alertLevel.contains("3") -> 3
                                alert.alertLevel.contains("2") -> 2
                                alert.alertLevel.contains("1") -> 1
                                else -> 0
                            }
                            val labelText = when(level) {
                                3 -> Trans.alertL3(uiState.isEnglish)
                                2 -> Trans.alertL2(uiState.isEnglish)
                                1 -> Trans.alertL1(uiState.isEnglish)
                                else -> alert.alertLevel
                            }
                            Column(modifier = Modifier.weight(1f)) {
                                Text(text = labelText, color = Color.Red, fontWeight = FontWeight.Bold, fontSize = 13.sp)
                                Text(text = "${alert.timestamp.formatTs()} | X:${alert.xValue.round4()} Z:${alert.magneticFieldZ.round4()}", color = TechTextSecondary, fontSize = 11.sp)
                            }

                            // This marks the alert CONFIRMED and saves the shown level label as
                            // the audit remark, in the current language.
                            IconButton(onClick = { 
                                val remarkFormat = if(uiState.isEnglish) "Audit: %s" else "审计: %s"
                                viewModel.updateAlertStatus(alert.id, "CONFIRMED", String.format(remarkFormat, labelText))
                            }) {
                                // The icon turns green only once the record's reviewStatus reads
                                // CONFIRMED.
                                Icon(Icons.Default.CheckCircle, contentDescription = null, tint = if(alert.reviewStatus == "CONFIRMED") Color.Green else Color.Gray)
                            }
                        }
                    }
                }
            }
        }
    }
}
