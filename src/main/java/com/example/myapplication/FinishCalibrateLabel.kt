/*
 * Supplies button text from Trans.finishCalibrate, reading isEnglish from the observed
 * InspectorState so the wording follows recomposition.
 */
package com.example.myapplication

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

class FinishCalibrateLabel(
    private val uiState: State<InspectorState>
) {
    @Composable
    fun RowScope.Content() {
        Text(Trans.finishCalibrate(uiState.value.isEnglish))
    }
}
