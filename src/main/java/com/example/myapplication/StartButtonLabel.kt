/*
 * Shows a START button label, in English or in the alternative literal, tinted with techAccent.
 */
package com.example.myapplication

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

internal class StartButtonLabel(
    private val uiState: State<InspectorState>
) : @Composable (() -> Unit) {
    @Composable
    override fun invoke() {
        // Only the text switches with isEnglish; the techAccent color applies to both.
        Text(if (uiState.value.isEnglish) "START" else "\u5f00\u59cb", color = techAccent)
    }
}
