/*
 * Renders the start-of-mapping form as a scrolling column: a route name field, a start node field
 * and a row of direction chips. Each control reads and writes a MutableState passed in by the
 * caller, so the typed values are held outside this class and stay the same when it recomposes.
 * Labels switch between English and Chinese text based on uiState.value.isEnglish, read each time
 * the content is drawn.
 */
package com.example.myapplication

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class MappingStartBody(
    private val lineName: MutableState<String>,
    private val uiState: State<InspectorState>,
    private val startM: MutableState<String>,
    private val dirs: List<String>,
    private val lineDirection: MutableState<String>
) {
    @Composable
    operator fun invoke() {
        // Vertical scrolling keeps the lower controls reachable when the available height is
        // short.
        Column(
            modifier = Modifier
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Every keystroke writes straight into lineName; nothing here trims or checks the
            // name.
            OutlinedTextField(
                value = lineName.value,
                onValueChange = { lineName.value = it },
                label = { Text(text = if (uiState.value.isEnglish) "Route Name" else "线路名称") },
                colors = techTextFieldColors()
            )

            // The decimal keyboard is only a hint, so any text still goes into startM unchecked
            // and has to be parsed wherever it is read.
            OutlinedTextField(
                value = startM.value,
                onValueChange = { startM.value = it },
                label = { Text(text = if (uiState.value.isEnglish) "Start Node ID" else "起始节点 ID") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                colors = techTextFieldColors()
            )

            Spacer(modifier = Modifier.height(12.dp))
            // Caption for the chip row below, drawn smaller and in the secondary text color.
            Text(text = if (uiState.value.isEnglish) "Direction" else "行别", color = techTextSecondary, fontSize = 12.sp)
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // One chip per entry in dirs, marked selected when its text equals
                // lineDirection.value, and tapping it sets that text. Only one chip is selected at
                // a time unless dirs holds duplicates, in which case every copy matches. An empty
                // dirs leaves an empty row, and a lineDirection value not found in dirs selects no
                // chip.
                dirs.forEach { dir ->
                    FilterChip(
                        selected = lineDirection.value == dir,
                        onClick = { lineDirection.value = dir },
                        label = { Text(text = dir) },
                        colors = FilterChipDefaults.filterChipColors(
                            containerColor = techCardBg,
                            labelColor = techTextSecondary,
                            selectedContainerColor = techAccent,
                            selectedLabelColor = techDeepBlue
                        )
                    )
                }
            }
        }
    }
}
