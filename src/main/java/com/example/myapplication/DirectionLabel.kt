/*
 * Renders a direction value as small text, replacing three recognized literal values with Trans
 * lookups that receive the state's isEnglish flag.
 */
package com.example.myapplication

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.unit.sp

internal class DirectionLabel(
    private val dir: String,
    private val uiState: State<InspectorState>
) : @Composable (() -> Unit) {
    @Composable
    override fun invoke() {
        // Any other value, including an empty string, is shown unchanged.
        val dirText = when (dir) {
            "上行" -> Trans.upbound(uiState.value.isEnglish)
            "下行" -> Trans.downbound(uiState.value.isEnglish)
            "单线" -> Trans.singleline(uiState.value.isEnglish)
            else -> dir
        }
        Text(dirText, fontSize = 12.sp)
    }
}
