/*
 * Renders a status label from the shared inspector state, using the same authorized-or-trial test
 * as the icon.
 */
package com.example.myapplication

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

internal class AuthStatusText(private val uiState: State<InspectorState>) {
  @Composable
  operator fun invoke() {
    // Trans supplies the wording in the language given by the isEnglish flag.
    Text(text = if (uiState.value.isAuthorized
        || uiState.value.isTrial) Trans.config(uiState.value.isEnglish)
        else Trans.about(uiState.value.isEnglish))
  }
}
