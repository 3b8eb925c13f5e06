/*
 * Shows the label for a line-name field in English or in the alternative literal.
 */
package com.example.myapplication

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

internal class LineNameLabel(
    private val uiState: State<InspectorState>
) : @Composable (() -> Unit) {
    @Composable
    override fun invoke() {
        // Reading uiState.value here makes the label recompose when isEnglish changes.
        Text(if (uiState.value.isEnglish) "Line Name" else "\u7ebf\u8def\u540d\u79f0")
    }
}
