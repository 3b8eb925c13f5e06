/*
 * Shows the export title text in the accent color, in English or Chinese depending on isEnglish.
 */
package com.example.myapplication

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

@Composable
fun DetailScreenExportTitle(uiState: State<InspectorState>) {
    val state = uiState.value

    Text(
        if (state.isEnglish) "PC Analysis Data" else "导出电脑分析数据",
        color = TechAccent
    )
}
