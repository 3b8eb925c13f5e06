/*
 * A text button that sets the caller-owned showExportDialog flag to false and shows the cancel
 * caption.
 */
package com.example.myapplication

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

@Composable
fun DetailScreenDismissButton(
    showExportDialog: MutableState<Boolean>,
    uiState: State<InspectorState>
) {
    TextButton(onClick = { showExportDialog.value = false }) {
        // This call is allowed because the TextButton content runs in a RowScope.
        DetailScreenCancelLabel(uiState)
    }
}
