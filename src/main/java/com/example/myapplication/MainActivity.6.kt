package com.example.myapplication

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color

private val TechCardBg = Color(0xFF0C1425)

private fun settingsScreenLambda117(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun settingsScreenLambda118(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun settingsScreenLambda120(state: MutableState<VehicleConfig?>): VehicleConfig? {
    return state.value
}

private fun settingsScreenLambda124(
    viewModel: InspectorViewModel,
    context: Context,
    selectedIndex: Int,
    uiStateDelegate: State<InspectorState>
) {
    // Only selectedVehicleIndex changes. Every other setting is copied from the current state.
    viewModel.updateSettings(context, settingsScreenLambda115(uiStateDelegate).copy(selectedVehicleIndex = selectedIndex))
}

private fun settingsScreenLambda139(
    viewModel: InspectorViewModel,
    context: Context,
    uiStateDelegate: State<InspectorState>,
    config: VehicleConfig,
    showEditVehicleDelegate: MutableState<VehicleConfig?>,
    updatedConfig: VehicleConfig
) {
    // Replace the edited vehicle (matched by name) and close the edit dialog
    val newConfigs = settingsScreenLambda115(uiStateDelegate).vehicleConfigs.map {
        // Vehicles are matched by name, so every entry sharing that name is replaced. This relies
        // on the name field being locked while editing.
        if (it.name == config.name) updatedConfig else it
    }
    viewModel.updateSettings(context, settingsScreenLambda115(uiStateDelegate).copy(vehicleConfigs = newConfigs))
    // The dialog is cleared only after the new settings are submitted, so it never closes without
    // saving.
    settingsScreenLambda121(showEditVehicleDelegate, null)
}

@Composable
fun AddVehicleDialog(
    isDarkTheme: Boolean = false,
    config: VehicleConfig? = null,
    onDismiss: () -> Unit,
    onConfirm: (VehicleConfig) -> Unit
) {
    // remember has no key, so these fields are seeded once per dialog composition. A different
    // config passed later will not refresh them.
    var name by remember { mutableStateOf(config?.name ?: "") }
    // When editing, fields start from the config's Float values via toString, so 0.06f shows as
    // "0.06". Otherwise they start from the same defaults Save falls back to.
    var l1h by remember { mutableStateOf(config?.l1H?.toString() ?: "0.06") }
    var l1v by remember { mutableStateOf(config?.l1V?.toString() ?: "0.08") }
    var l2h by remember { mutableStateOf(config?.l2H?.toString() ?: "0.10") }
    var l2v by remember { mutableStateOf(config?.l2V?.toString() ?: "0.12") }
    var l3h by remember { mutableStateOf(config?.l3H?.toString() ?: "0.15") }
    var l3v by remember { mutableStateOf(config?.l3V?.toString() ?: "0.20") }

    // On Save, any field that does not parse as a Float falls back to the default shown for a new
    // vehicle. For example, a blank or "abc" L1 H becomes 0.06.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            val textColor = if (isDarkTheme) Color.White else Color.Black
            TextButton(onClick = {
                onConfirm(
                    VehicleConfig(
                        name = name,
                        l1H = l1h.toFloatOrNull() ?: 0.06f,
                        l1V = l1v.toFloatOrNull() ?: 0.08f,
                        l2H = l2h.toFloatOrNull() ?: 0.10f,
                        l2V = l2v.toFloatOrNull() ?: 0.12f,
                        l3H = l3h.toFloatOrNull() ?: 0.15f,
                        l3V = l3v.toFloatOrNull() ?: 0.20f
                    )
                )
            }) {
                // Save does not close the dialog itself. The onConfirm caller must dismiss it, as
                // settingsScreenLambda139 does by clearing the edit state.
                Text("Save", color = textColor)
            }
        },
        dismissButton = {
            val textColor = if (isDarkTheme) Color.White else Color.Black
            TextButton(onClick = onDismiss) {
                Text("Cancel", color = textColor)
            }
        },
        title = {
            val textColor = if (isDarkTheme) Color.White else Color.Black
            Text(if (config == null) "Add Vehicle" else "Edit Vehicle", color = textColor)
        },
        text = {
            val textColor = if (isDarkTheme) Color.White else Color.Black
            Column {
                // The name identifies the vehicle, so it stays fixed while editing
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it },
                    label = { Text("Name", color = textColor) },
                    enabled = config == null
                )
                OutlinedTextField(value = l1h, onValueChange = { l1h = it }, label = { Text("L1 H", color = textColor) })
                OutlinedTextField(value = l1v, onValueChange = { l1v = it }, label = { Text("L1 V", color = textColor) })
                OutlinedTextField(value = l2h, onValueChange = { l2h = it }, label = { Text("L2 H", color = textColor) })
                OutlinedTextField(value = l2v, onValueChange = { l2v = it }, label = { Text("L2 V", color = textColor) })
                OutlinedTextField(value = l3h, onValueChange = { l3h = it }, label = { Text("L3 H", color = textColor) })
                OutlinedTextField(value = l3v, onValueChange = { l3v = it }, label = { Text("L3 V", color = textColor) })
            }
        },
        containerColor = TechCardBg
    )
}

private fun addVehicleDialogLambda143(state: MutableState<String>): String {
    return state.value
}

private fun addVehicleDialogLambda146(state: MutableState<String>): String {
    return state.value
}

private fun addVehicleDialogLambda149(state: MutableState<String>): String {
    return state.value
}

private fun addVehicleDialogLambda152(state: MutableState<String>): String {
    return state.value
}

private fun addVehicleDialogLambda155(state: MutableState<String>): String {
    return state.value
}

private fun addVehicleDialogLambda158(state: MutableState<String>): String {
    return state.value
}

private fun addVehicleDialogLambda161(state: MutableState<String>): String {
    return state.value
}
