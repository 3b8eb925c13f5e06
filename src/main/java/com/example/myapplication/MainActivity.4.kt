package com.example.myapplication

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val TechCardBg = Color(0xFF0C1425)
private val TechAccent = Color(0xFF00F2FF)
private val TechTextSecondary = Color(0xFF94A3B8)
private val TechAlertRed = Color(0xFFFF2D55)
private val TechAlertOrange = Color(0xFFFF9F0A)


@Composable
fun MappingScreen(viewModel: InspectorViewModel) {
    val state by viewModel.state.collectAsState()
    val mileageRefsForImport by viewModel.pendingImportRefs.collectAsState()
    val context = LocalContext.current

    // 对话框状态
    var showStartDialog by remember { mutableStateOf(false) }
    var showEndDialog by remember { mutableStateOf(false) }
    var showManualDialog by remember { mutableStateOf(false) }
    
    // 输入状态
    val startKm = remember { mutableStateOf("") }
    // These inputs are remembered at screen level, so typed values survive closing a dialog and
    // reappear when it reopens. The direction is taken from state.lineDirection only on first
    // composition, and later changes to it do not reset the field.
    val startDir = remember { mutableStateOf(state.lineDirection) }
    val startName = remember { mutableStateOf("") }
    
    val endKm = remember { mutableStateOf("") }
    val manualName = remember { mutableStateOf("") }
    val residualMargin = remember { mutableStateOf("") }
    val residualName = remember { mutableStateOf("") }
    val isResidual = remember { mutableStateOf(true) }
    val manualDir = remember { mutableStateOf(state.lineDirection) }
    val manualKm = remember { mutableStateOf("") }
    val manualMargin = remember { mutableStateOf("") }

    // GetContent yields null when the picker is cancelled, and nothing is imported then.
    val importLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.GetContent()
    ) { uri -> uri?.let { viewModel.importMileageLibrary(context, it) } }

    // The import dialog stays up as long as pending refs are non-null. Dismissing it has to clear
    // them, or it remains on screen.
    mileageRefsForImport?.let { refs ->
        val isEn = state.isEnglish
        // Branch order decides the label. Any 上行 ref makes it Upbound even if 下行 refs are also
        // present. Dual applies only when directions are set but none is 上行 or 下行. Legacy applies
        // when every direction is empty.
        val libTypeLabel = when {
            refs.any { it.lineDirection == "上行" } -> if (isEn) "Upbound" else "上行库"
            refs.any { it.lineDirection == "下行" } -> if (isEn) "Downbound" else "下行库"
            refs.any { it.lineDirection.isNotEmpty() } -> if (isEn) "Dual" else "双向库"
            else -> if (isEn) "Legacy" else "旧库"
        }
        AlertDialog(
            onDismissRequest = { viewModel.clearPendingImport() },
            confirmButton = MappingImportConfirm(viewModel, context, refs, isEn),
            dismissButton = MappingDialogDismiss(viewModel, isEn),
            title = MappingDialogTitle(isEn),
            text = MappingDialogBody(libTypeLabel, isEn, refs),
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
        
        // The point list and cleanup buttons exist only while mapping runs. Stopping mapping hides
        // them without touching mappingPoints here.
        if (!state.isMapping) {
            Surface(modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)), color = TechCardBg, content = MappingIdleCard(state) { showStartDialog = true })
        } else {
            Surface(modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).border(1.dp, TechAccent, RoundedCornerShape(12.dp)), color = TechCardBg, content = MappingRunningCard(
                state,
                viewModel
            ) { showEndDialog = true })
            
            // 历史点列表
            if (state.mappingPoints.isNotEmpty()) {
                Spacer(Modifier.height(16.dp))
                Row(modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // The cleanup threshold is fixed at 100.0 and cannot be set from this screen.
                    Button(onClick = { viewModel.autoCleanupAnomalyPoints(100.0) }, modifier = Modifier.weight(1f), colors = ButtonDefaults.buttonColors(containerColor = TechAlertOrange), content = MappingAutoCleanupLabel(state))
                    Button(onClick = { viewModel.clearAllInvalidPoints() }, modifier = Modifier.weight(1f), colors = ButtonDefaults.buttonColors(containerColor = TechAlertRed), content = MappingClearLabel(state))
                }
                Text(Trans.manualPointsTip(state.isEnglish), color = TechTextSecondary, fontSize = 12.sp)
                // Only the newest 20 points are shown, newest first. The index passed to each item
                // therefore counts from the latest point, not from the start of mappingPoints.
                val pointsToShow = state.mappingPoints.takeLast(20).reversed()
                // A LazyColumn inside the verticalScroll Column needs a bounded height. Without
                // heightIn(max), Compose throws on the infinite height constraint.
                LazyColumn(modifier = Modifier.heightIn(max = 200.dp)) {
                    itemsIndexed(pointsToShow, itemContent = MappingPointItem(state, viewModel))
                }
            }
        }

        Spacer(Modifier.height(24.dp))

        // --- 2. 标杆校准卡片 ---
        Text(if (state.isEnglish) "ANCHOR MANAGEMENT" else "2. 锚点管理 (高精校准)", color = TechAccent, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(8.dp))
        Surface(modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)), color = TechCardBg, content = MappingAnchorCard(state, viewModel, manualKm, manualDir, { showManualDialog = true }, context))

        Spacer(Modifier.height(24.dp))

        // --- 3. 库管理卡片 ---
        Text(if (state.isEnglish) "LIBRARY OPERATIONS" else "3. 坐标库导入导出", color = TechAccent, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(8.dp))
        Surface(modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)), color = TechCardBg, content = MappingLibraryCard(importLauncher, state, viewModel, context))

        // --- 校准原理说明 ---
        var showCalibrationInfo by remember { mutableStateOf(false) }
        OutlinedButton(
            onClick = { showCalibrationInfo = !showCalibrationInfo },
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
            content = MappingCalibrationLabel(state, showCalibrationInfo)
        )
        if (showCalibrationInfo) {
            Surface(
                modifier = Modifier.padding(top = 8.dp),
                shape = RoundedCornerShape(8.dp),
                color = TechCardBg,
                content = MappingCalibrationInfo(state)
            )
        }
    }

    // --- 对话框 ---
    if (showStartDialog) {
        // These strings must match the lineDirection values checked when labelling an import.
        val directions = listOf("上行", "下行", "单线")
        AlertDialog(
            onDismissRequest = { showStartDialog = false },
            confirmButton = MappingStartConfirm(viewModel, context, startKm, startDir, startName, { showStartDialog = false }, state),
            dismissButton = MappingStartDismiss({ showStartDialog = false }, state),
            title = MappingStartTitle(state),
            text = MappingStartBody(startKm, state, startName, directions, startDir),
            containerColor = TechCardBg
        )
    }

    if (showEndDialog) {
        AlertDialog(
            onDismissRequest = { showEndDialog = false },
            confirmButton = MappingEndConfirm(viewModel, context, endKm, { showEndDialog = false }, state),
            dismissButton = MappingEndDismiss({ showEndDialog = false }, state),
            title = MappingEndTitle(state),
            text = MappingEndBody(endKm, state),
            containerColor = TechCardBg
        )
    }

    if (showManualDialog) {
        val directions = listOf("上行", "下行", "单线")
        AlertDialog(
            onDismissRequest = { showManualDialog = false },
            confirmButton = MappingManualConfirm(context, viewModel, manualKm, state, isResidual, residualMargin, residualName, manualDir, manualName, manualMargin, { showManualDialog = false }),
            dismissButton = MappingManualDismiss({ showManualDialog = false }, state),
            title = MappingManualTitle(state),
            text = MappingManualBody(manualKm, state, manualName, manualMargin, directions, manualDir, isResidual, residualMargin, residualName),
            containerColor = TechCardBg
        )
    }
}
