/*
 * Shows the calibration prompt before a run starts: a tip, a full-width button that calls
 * runCalibration on the view model, and the stored X and Z offsets. Every value is read from
 * uiState.value during composition. The button's label, color and enabled flag follow
 * isCalibrating as the state changes, and every Trans text follows isEnglish.
 */
package com.example.myapplication

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun CalibrationIdleContent(uiState: State<InspectorState>, viewModel: InspectorViewModel) {
    Column(modifier = Modifier.padding(12.dp)) {
        Text(
            Trans.calibrateTip(uiState.value.isEnglish),
            color = techTextSecondary,
            fontSize = 11.sp
        )
        Spacer(modifier = Modifier.height(12.dp))
        // The button is disabled while isCalibrating is true, so a second tap cannot start another
        // run. The grid color and the secondary text color mark that disabled state.
        Button(
            onClick = { viewModel.runCalibration() },
            modifier = Modifier.fillMaxWidth(),
            enabled = !uiState.value.isCalibrating,
            colors = ButtonDefaults.buttonColors(containerColor = if (uiState.value.isCalibrating) techGridColor else techAccent)
        ) {
            Text(
                if (uiState.value.isCalibrating) Trans.calibrating(uiState.value.isEnglish) else Trans.calibrate(
                    uiState.value.isEnglish
                ), color = if (uiState.value.isCalibrating) techTextSecondary else techDeepBlue
            )
        }
        // The offsets stay hidden only when both are exactly 0f, so a result of zero on both axes
        // shows nothing. Each offset prints with four decimals, for example 0.01234f as 0.0123.
        if (uiState.value.offsetX != 0f || uiState.value.offsetZ != 0f) {
            Text(
                "Current Offset: X:${"%.4f".format(uiState.value.offsetX)} Z:${"%.4f".format(uiState.value.offsetZ)}",
                modifier = Modifier.padding(top = 8.dp),
                color = techNeonGreen,
                fontSize = 10.sp
            )
        }
    }
}
