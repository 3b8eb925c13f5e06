/*
 * Shows the cancel caption in a row, choosing its language from the inspector state's isEnglish
 * flag.
 */
package com.example.myapplication

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

@Composable
fun RowScope.DetailScreenCancelLabel(uiState: State<InspectorState>) {
    val state = uiState.value

    Text(Trans.cancel(state.isEnglish))
}
