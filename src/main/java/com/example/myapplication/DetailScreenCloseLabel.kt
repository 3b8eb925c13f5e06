/*
 * Shows the close caption in a row, choosing its language from the inspector state's isEnglish
 * flag.
 */
package com.example.myapplication

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

@Composable
fun RowScope.DetailScreenCloseLabel(uiState: State<InspectorState>) {
    val state = uiState.value

    Text(Trans.close(state.isEnglish))
}
