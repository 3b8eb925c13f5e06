/*
 * Draws a confirm button that ends mapping with the typed end value, then closes the end dialog;
 * its label comes from SaveButtonLabel built on the current state.
 */
package com.example.myapplication

import android.content.Context
import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlin.text.toDoubleOrNull

internal class MappingEndConfirm(
    private val viewModel: InspectorViewModel,
    private val context: Context,
    private val endM: MutableState<String>,
    private val showEndDialog: MutableState<Boolean>,
    private val uiState: State<InspectorState>
) {
    @Composable
    operator fun invoke() {
        // Text that fails to parse, such as "abc" or an empty field, is sent as 0.0, while "12.5"
        // goes as 12.5.
        Button(onClick = {
            viewModel.finishMapping(context, endM.value.toDoubleOrNull() ?: 0.0)
            showEndDialog.value = false
        }, content = { SaveButtonLabel(uiState)(this) })
    }
}
