/*
 * Lays out a column with a note on the exported coordinates and two full-width buttons that call
 * exportRawData for this session. The two buttons differ only in the boolean they pass, their
 * caption and their color.
 */
package com.example.myapplication

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun DetailScreenExportContent(
    uiState: State<InspectorState>,
    viewModel: InspectorViewModel,
    context: Context,
    sessionId: Long,
    showExportDialog: MutableState<Boolean>
) {
    val state = uiState.value

    Column {
        // The language follows isEnglish, but unlike the button captions, both strings are written
        // inline rather than taken from Trans.
        Text(
            if (state.isEnglish) "Includes Coordinates (Lat/Lng) for secondary analysis." else "导出的CSV文件包含经纬度坐标，便于利用电脑地图软件进行病害精准定位。"
        )
        Spacer(Modifier.height(16.dp))
        // This passes false as the last argument, then clears showExportDialog in the same click
        // right after the call.
        Button(
            onClick = { viewModel.exportRawData(context, sessionId, false); showExportDialog.value = false },
            modifier = Modifier.fillMaxWidth()
        ) { DetailScreenExportAllLabel(uiState) }
        Spacer(Modifier.height(8.dp))
        // This makes the same call with true, shown in the alert color under the alerts caption.
        Button(
            onClick = { viewModel.exportRawData(context, sessionId, true); showExportDialog.value = false },
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = TechAlertOrange)
        ) { DetailScreenExportAlertsLabel(uiState) }
    }
}
