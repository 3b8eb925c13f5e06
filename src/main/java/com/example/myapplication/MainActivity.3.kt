package com.example.myapplication

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

// カラー定義
private val TechAlertRed = Color(0xFFFF2D55)

@Composable
fun DetectionScreen(viewModel: InspectorViewModel, onNavigateToAbout: () -> Unit) {
    // Each emission of the view model state recomposes this screen.
    val state by viewModel.state.collectAsState()
    val context = LocalContext.current
    var showStartDialog by remember { mutableStateOf(false) }
    var showRationale by remember { mutableStateOf(false) }

    // The result callback ignores which permissions were granted and re-reads the actual
    // permission state through the view model instead.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { viewModel.checkPermissions(context) }

    // 同意前は利用説明を表示し、同意後は計測を開始する
    LaunchedEffect(state.hasConsented) {
        if (!state.hasConsented) {
            // Keyed on hasConsented, so if consent arrives during this wait, the coroutine is
            // cancelled and the rationale never appears.
            delay(500)
            showRationale = true
        } else {
            viewModel.startListening()
        }
    }

    // POST_NOTIFICATIONS only exists from API 33, so it is added conditionally. Fine and coarse
    // location are requested together. startListening runs right after launch, without waiting for
    // the permission result.
    if (showRationale) { PermissionRationaleDialog(onDismiss = { showRationale = false; val p = mutableListOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION); if (android.os.Build.VERSION.SDK_INT >= 33) p.add(Manifest.permission.POST_NOTIFICATIONS); launcher.launch(p.toTypedArray()); viewModel.startListening() }, isEnglish = state.isEnglish) }

    if (showStartDialog) {
        StartDetectionDialog(
            isEnglish = state.isEnglish,
            configs = state.vehicleConfigs,
            onDismiss = { showStartDialog = false },
            onConfirm = { v, t, d, _ ->
                viewModel.updateSettings(context, state.copy(vehicleNumber = v, trainNumber = t, direction = d))
                viewModel.toggleRecording(context, v, t, d)
                showStartDialog = false
            }
        )
    }

    Column(modifier = Modifier.fillMaxSize().padding(12.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
        // The upgrade banner shows only when the user is neither authorized nor in trial, and
        // tapping it opens the about screen.
        if (!state.isAuthorized && !state.isTrial) {
            Surface(
                modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp).clickable { onNavigateToAbout() },
                shape = RoundedCornerShape(8.dp), color = TechAlertRed.copy(alpha = 0.2f), border = BorderStroke(1.dp, TechAlertRed.copy(alpha = 0.5f))
            ) { Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Center) { Icon(Icons.Default.Lock, contentDescription = null, tint = TechAlertRed, modifier = Modifier.size(16.dp)); Spacer(modifier = Modifier.width(8.dp)); Text(text = if (state.isEnglish) "STD MODE (Tap for Pro)" else "通常モード (タップで解除)", style = MaterialTheme.typography.labelMedium, color = TechAlertRed, fontWeight = FontWeight.Bold, letterSpacing = 1.sp) } }
        }

        // Speed is multiplied by 3.6 for the km/h display, so 10 m/s shows as 36 km/h.
        TechHudDashboard(
            speedKmh = state.speed * 3.6f, vZ = state.x, hX = state.z, progress = state.currentMileage, line = state.lineName, dir = state.lineDirection, train = state.trainNumber, vehicle = state.vehicleType, isGpsLost = state.isGpsLost, satCount = state.satelliteCount, isRecording = state.isRecording, isEnglish = state.isEnglish,
            // 録画中はtoggleRecordingで停止し、停止中は開始ダイアログを表示
            onToggle = {
                if (state.isRecording) {
                    // Stopping needs no vehicle details, so the dialog is skipped.
                    viewModel.toggleRecording(context)
                } else {
                    showStartDialog = true
                }
            }
        )

        Spacer(modifier = Modifier.height(20.dp))
        Spacer(modifier = Modifier.height(12.dp))
        TechChartCard(Trans.verticalZ(state.isEnglish), state.zHistory, Color(0xFF00E676), 0f)
        Spacer(Modifier.height(8.dp))
        TechChartCard(Trans.horizontalX(state.isEnglish), state.xHistory, Color(0xFF00B0FF), 0f)
    }
}
