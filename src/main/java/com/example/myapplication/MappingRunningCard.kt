/*
 * Shows the status card for an active mapping session: line name, start mileage, and how many
 * points were captured and how many of them are valid. Four quick-point buttons each pass a fixed
 * category string, null and the current mappingLineName to viewModel.insertQuickPoint. The finish
 * button only sets the shared showEndDialog to true and calls nothing on the view model. Every
 * label reads isEnglish from uiState, so the text changes language when the card recomposes.
 */
package com.example.myapplication

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * showEndDialog is shared with the caller, and this class only ever writes true to it and never
 * resets it.
 */
class MappingRunningCard(
    private val uiState: State<InspectorState>,
    private val viewModel: InspectorViewModel,
    private val showEndDialog: MutableState<Boolean>
) {
    @Composable
    fun Content() {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text("${if(uiState.value.isEnglish) "MAPPING" else "测绘中"}: ${uiState.value.mappingLineName}", color = TechAccent, fontWeight = FontWeight.ExtraBold)
            // The mileage gets a K prefix and is inserted unchanged, so its format comes from the
            // value's own toString.
            Text("${if(uiState.value.isEnglish) "Start" else "起点"}: K${uiState.value.mappingStartMileage}", color = TechTextSecondary, fontSize = 12.sp)
            // validCount scans every point on each recomposition; for example, 5 points with 3
            // valid show "Captured: 5 (3 valid)".
            val validCount = uiState.value.mappingPoints.count { it.isValid }
            Text("${if(uiState.value.isEnglish) "Captured" else "已采集点"}: ${uiState.value.mappingPoints.size} (${validCount} ${if(uiState.value.isEnglish) "valid" else "有效"})", color = TechTextPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold)

            Row(modifier = Modifier.padding(top = 16.dp).fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // The category string stays Chinese even in English mode, and only the button
                // label is translated.
                Button(onClick = { viewModel.insertQuickPoint("桥梁", null, uiState.value.mappingLineName) }, modifier = Modifier.weight(1f)) { BridgeLabel(uiState) }
                Button(onClick = { viewModel.insertQuickPoint("道岔", null, uiState.value.mappingLineName) }, modifier = Modifier.weight(1f)) { TurnoutLabel(uiState) }
            }
            Row(modifier = Modifier.padding(top = 8.dp).fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                Button(onClick = { viewModel.insertQuickPoint("曲线", null, uiState.value.mappingLineName) }, modifier = Modifier.weight(1f)) { CurveLabel(uiState) }
                Button(onClick = { viewModel.insertQuickPoint("隧道", null, uiState.value.mappingLineName) }, modifier = Modifier.weight(1f)) { TunnelLabel(uiState) }
            }

            Spacer(Modifier.height(12.dp))
            // FinishCalibrateLabel is created on each recomposition, and with() enters its
            // RowScope.Content extension, since the Button content lambda supplies RowScope.
            Button(onClick = { showEndDialog.value = true }, modifier = Modifier.fillMaxWidth(), colors = ButtonDefaults.buttonColors(containerColor = TechAlertOrange)) { with(FinishCalibrateLabel(uiState)) { Content() } }
        }
    }
}

/**
 * These private helpers take the State rather than a plain value, so isEnglish is read inside each
 * label.
 */
@Composable
private fun BridgeLabel(uiState: State<InspectorState>) { Text(Trans.bridge(uiState.value.isEnglish)) }

@Composable
private fun TurnoutLabel(uiState: State<InspectorState>) { Text(Trans.turnout(uiState.value.isEnglish)) }

@Composable
private fun CurveLabel(uiState: State<InspectorState>) { Text(Trans.curve(uiState.value.isEnglish)) }

@Composable
private fun TunnelLabel(uiState: State<InspectorState>) { Text(Trans.tunnel(uiState.value.isEnglish)) }
