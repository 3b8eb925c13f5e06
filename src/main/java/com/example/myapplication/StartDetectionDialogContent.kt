/*
 * Renders the body of a start-detection dialog that collects a train number, a direction and a
 * vehicle configuration. Every MutableState is owned by the caller, and this composable only
 * writes the user's choices into it, so the caller reads the final values once the dialog closes.
 * Labels switch language through isEn, either via the local t helper or via Trans.direction.
 */
package com.example.myapplication

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun StartDetectionDialogContent(
    isEn: Boolean,
    trainNumber: MutableState<String>,
    dirs: List<String>,
    selectedDir: MutableState<String>,
    expanded: MutableState<Boolean>,
    selectedConfig: MutableState<VehicleConfig>,
    configs: List<VehicleConfig>
) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Each keystroke replaces trainNumber outright, with no trimming or validation here, so an
        // empty string reaches the caller unchanged.
        OutlinedTextField(
            value = trainNumber.value,
            onValueChange = { trainNumber.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(t("Номер состава", "Train number", isEn)) },
            colors = techTextFieldColors()
        )

        Spacer(modifier = Modifier.height(16.dp))

        Text(
            text = Trans.direction(isEn),
            color = techTextSecondary,
            fontSize = 12.sp
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // The chips act as a single-choice group chosen by an equality check. If selectedDir
            // holds a value not in dirs, no chip looks selected, and duplicate entries in dirs
            // would highlight together.
            dirs.forEach { dir ->
                FilterChip(
                    selected = selectedDir.value == dir,
                    onClick = { selectedDir.value = dir },
                    label = { Text(dir) }
                )
            }
        }

        Spacer(modifier = Modifier.height(16.dp))

        // The whole bordered box is the tap target that opens the menu, and the DropdownMenu
        // placed inside it anchors to this box.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .border(1.dp, techAccent.copy(0.5f), RoundedCornerShape(8.dp))
                .clickable { expanded.value = true }
                .padding(12.dp)
        ) {
            Text(selectedConfig.value.name, color = techAccent)
            DropdownMenu(
                expanded = expanded.value,
                onDismissRequest = { expanded.value = false },
                modifier = Modifier.background(techCardBg)
            ) {
                // Choosing an item both stores the config and closes the menu. If configs is
                // empty, the menu opens empty and can only be dismissed.
                configs.forEach { config ->
                    DropdownMenuItem(
                        text = { Text(config.name) },
                        onClick = {
                            selectedConfig.value = config
                            expanded.value = false
                        }
                    )
                }
            }
        }
    }
}

/**
 * Returns en when isEn is true and the first argument otherwise, so t("Номер состава", "Train
 * number", true) yields "Train number".
 */
private fun t(other: String, en: String, isEn: Boolean) = if (isEn) en else other
