/*
 * Renders a small 12sp Text inside a RowScope, worded by Trans.autoClean in the language chosen by
 * the state's isEnglish flag.
 */
package com.example.myapplication

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.unit.sp

class AutoCleanLabel(
    private val uiState: State<InspectorState>
) {
    @Composable
    fun RowScope.Content() {
        Text(Trans.autoClean(uiState.value.isEnglish), fontSize = 12.sp)
    }
}
