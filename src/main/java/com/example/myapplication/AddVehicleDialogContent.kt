/*
 * Builds the scrolling body of the add-vehicle dialog: one name field, then three rows, each
 * holding an H field and a V field for levels 1 to 3. Every field reads from and writes to a
 * MutableState that the caller passes in and owns, so the caller reads the entered text
 * afterwards. Values are kept as raw strings and are not checked here. The small label helpers
 * supply the field captions.
 */
package com.example.myapplication

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.material3.Text

/**
 * Each keystroke is written straight back into the caller's state, so every field always shows
 * whatever text the caller last put in that state.
 */
@Composable
private fun AddVehicleDialogContent(
    config: VehicleConfig?,
    name: MutableState<String>,
    isEn: Boolean,
    l1H: MutableState<String>,
    l1V: MutableState<String>,
    l2H: MutableState<String>,
    l2V: MutableState<String>,
    l3H: MutableState<String>,
    l3V: MutableState<String>
) {
    // rememberScrollState keeps the scroll position across recompositions, so the seven fields
    // stay reachable when the dialog is shorter than its content.
    Column(Modifier.verticalScroll(rememberScrollState())) {
        // The name can only be edited while adding a new vehicle
        OutlinedTextField(value = name.value,
            onValueChange = { name.value = it },
            enabled = config == null,
            label = { addVehicleDialogLabel(isEn) },
            colors = techTextFieldColors())
        // Both fields carry weight(1f), so a level's H and V inputs split the row width equally.
        Row {
            OutlinedTextField(
                value = l1H.value,
                onValueChange = { l1H.value = it },
                label = { hLabel(1) },
                modifier = Modifier.weight(1f),
                colors = techTextFieldColors()
            )
            OutlinedTextField(
                value = l1V.value,
                onValueChange = { l1V.value = it },
                label = { vLabel(1) },
                modifier = Modifier.weight(1f),
                colors = techTextFieldColors()
            )
        }

        Row {
            OutlinedTextField(
                value = l2H.value,
                onValueChange = { l2H.value = it },
                label = { hLabel(2) },
                modifier = Modifier.weight(1f),
                colors = techTextFieldColors()
            )
            OutlinedTextField(
                value = l2V.value,
                onValueChange = { l2V.value = it },
                label = { vLabel(2) },
                modifier = Modifier.weight(1f),
                colors = techTextFieldColors()
            )
        }

        Row {
            OutlinedTextField(
                value = l3H.value,
                onValueChange = { l3H.value = it },
                label = { hLabel(3) },
                modifier = Modifier.weight(1f),
                colors = techTextFieldColors()
            )
            OutlinedTextField(
                value = l3V.value,
                onValueChange = { l3V.value = it },
                label = { vLabel(3) },
                modifier = Modifier.weight(1f),
                colors = techTextFieldColors()
            )
        }
    }
}

/**
 * The language switches only on isEn: true gives "Name", false gives the Chinese caption.
 */
@Composable
private fun addVehicleDialogLabel(isEn: Boolean) { Text(if (isEn) "Name" else "车型名称") }

/**
 * The level is put into the caption, so level 1 reads "L1 H"; unlike the name label, these
 * captions are the same in both languages.
 */
@Composable
private fun hLabel(level: Int) { Text("L$level H") }

@Composable
private fun vLabel(level: Int) { Text("L$level V") }
