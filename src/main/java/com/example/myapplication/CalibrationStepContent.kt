/*
 * Shows the stepped calibration panel, choosing between two layouts by calibrationStep in uiState.
 * While the step is above zero, it shows that step's title and tip, with Next and Cancel buttons
 * that call nextCalibrationStep and cancelCalibration on the view model. Otherwise it shows an
 * introduction and a button that starts a stepped run through runCalibration. The layout depends
 * only on the step value held in the state, so it changes on recomposition once the view model
 * updates that value. Small private composables supply the button labels in the language set by
 * isEnglish.
 */
package com.example.myapplication

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun CalibrationStepContent(uiState: State<InspectorState>, viewModel: InspectorViewModel) {
    Column(modifier = Modifier.padding(12.dp)) {
        // Any value of zero or less, including a negative one, falls to the start layout. The step
        // must therefore stay positive for as long as the Next and Cancel buttons should remain
        // visible.
        if (uiState.value.calibrationStep > 0) {
            Text(
                Trans.caliStepTitle(uiState.value.calibrationStep, uiState.value.isEnglish),
                color = techAccent,
                fontWeight = FontWeight.Bold
            )
            Text(
                Trans.caliStepTip(uiState.value.calibrationStep, uiState.value.isEnglish),
                color = techTextPrimary,
                fontSize = 12.sp
            )
            // Both buttons use weight(1f), so they split the width left after the 8 dp gap and
            // each gets half.
            Row(
                Modifier.fillMaxWidth().padding(top = 8.dp),
                Arrangement.spacedBy(8.dp),
                Alignment.Top
            ) {
                Button(
                    onClick = { viewModel.nextCalibrationStep() },
                    modifier = Modifier.weight(1f)
                ) { nextStepLabel(uiState) }
                OutlinedButton(
                    onClick = { viewModel.cancelCalibration() },
                    modifier = Modifier.weight(1f)
                ) { cancelLabel(uiState) }
            }
        } else {
            Text(Trans.cali9Tip(uiState.value.isEnglish), color = techTextSecondary, fontSize = 11.sp)
            // This button starts the run through runCalibration, as the idle screen's button does,
            // but stepped: the run then waits for the steps instead of ending after 100 samples.
            Button(
                onClick = { viewModel.runCalibration(stepped = true) },
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp)
            ) { calibrateLabel(uiState) }
        }
    }
}

/**
 * Each label helper only reads isEnglish from the state and shows the matching Trans text. This
 * keeps the button bodies above to a single call.
 */
@Composable
private fun nextStepLabel(uiState: State<InspectorState>) { Text(Trans.next(uiState.value.isEnglish)) }

@Composable
private fun cancelLabel(uiState: State<InspectorState>) { Text(Trans.cancel(uiState.value.isEnglish)) }

@Composable
private fun calibrateLabel(uiState: State<InspectorState>) { Text(Trans.startCali9(uiState.value.isEnglish)) }
