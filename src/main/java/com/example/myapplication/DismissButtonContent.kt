/*
 * Renders a text button labelled via Trans.cancel that closes a dialog by writing false to the
 * shared showDialog state.
 */
package com.example.myapplication

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

internal class DismissButtonContent(
    private val showDialog: MutableState<Boolean>,
    private val uiState: State<InspectorState>
) : @Composable (() -> Unit) {
    @Composable
    override fun invoke() {
        // remember keeps the same click lambda across recompositions.
        TextButton(onClick = remember { { showDialog.value = false } }) { Text(Trans.cancel(uiState.value.isEnglish)) }
    }
}
