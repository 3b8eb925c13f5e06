/*
 * Shows the label for a starting-kilometre field, chosen by the state's isEnglish flag.
 */
package com.example.myapplication

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

internal class StartKmLabel(
    private val uiState: State<InspectorState>
) : @Composable (() -> Unit) {
    @Composable
    override fun invoke() {
        // The escaped literal is used whenever isEnglish is false.
        Text(if (uiState.value.isEnglish) "Start KM" else "\u8d77\u59cb\u91cc\u7a0b")
    }
}
