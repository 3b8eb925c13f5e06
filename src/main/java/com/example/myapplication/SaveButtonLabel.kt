/*
 * Renders a save button label, reading isEnglish from the state holder so the word follows the
 * language on recomposition.
 */
package com.example.myapplication

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

internal class SaveButtonLabel(
    private val uiState: State<InspectorState>
) {
    @Composable
    operator fun invoke(buttonScope: RowScope) {
        Text(
            text = if (uiState.value.isEnglish) "SAVE" else "保存"
        )
    }
}
