/*
 * Shows the export-all caption in a row, in the language picked by the inspector state's isEnglish
 * flag.
 */
package com.example.myapplication

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

@Composable
fun RowScope.DetailScreenExportAllLabel(uiState: State<InspectorState>) {
    val state = uiState.value

    Text(Trans.exportAll(state.isEnglish))
}
