/*
 * Renders a status icon from the shared inspector state, reading it again on each recomposition.
 */
package com.example.myapplication

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

internal class AuthStatusIcon(private val uiState: State<InspectorState>) {
  @Composable
  operator fun invoke() {
    // An authorized or trial state shows the settings icon, and any other state shows the info
    // icon; the icon has no content description.
    Icon(imageVector = if (uiState.value.isAuthorized
        || uiState.value.isTrial) Icons.Default.Settings else Icons.Default.Info,
        contentDescription = null)
  }
}
