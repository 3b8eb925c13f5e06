package com.example.myapplication

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The leading FF in these ARGB values makes every color fully opaque.
 */
val TechDeepBlue = Color(0xFF020817)
val TechCardBg = Color(0xFF0C1425)
val TechAccent = Color(0xFF00F2FF)
val TechTextSecondary = Color(0xFF94A3B8)
val TechGridColor = Color(0xFF1E293B)

@Composable
fun SettingsScreen(viewModel: InspectorViewModel, onNavigateToAbout: () -> Unit) {
    // Every update goes through copy() of this collected state, so the fields that were not
    // changed keep their current values.
    val state: InspectorState by viewModel.state.collectAsState()
    val context = LocalContext.current

    // Dialog flags live in remember and not in the view model, so they last through recomposition
    // but not through activity recreation.
    var showAddVehicle by remember { mutableStateOf(false) }
    // A non-null value means the edit dialog is open for that config.
    var showEditVehicle by remember { mutableStateOf<VehicleConfig?>(null) }

    Column(modifier = Modifier.fillMaxSize().padding(16.dp).verticalScroll(rememberScrollState())) {

        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Text(text = Trans.systemConfig(state.isEnglish), color = TechAccent, fontSize = 24.sp, fontWeight = FontWeight.Bold)
            // Switching language rebuilds every Trans label, because each one reads isEnglish.
            Switch(checked = state.isEnglish, onCheckedChange = { viewModel.updateSettings(context, state.copy(isEnglish = it)) })
        }
        Spacer(Modifier.height(24.dp))

        Text(Trans.filterLabel(state.isEnglish), color = TechAccent, fontWeight = FontWeight.Bold)
        Row(modifier = Modifier.fillMaxWidth().padding(top=8.dp), horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
            // Levels 1 to 3 are stored directly as recordingFilter. The else branch covers 3, and
            // a chip is selected only on an exact match.
            listOf(1, 2, 3).forEach { it ->
                val labelStr = if (it == 1) { Trans.filterL1(state.isEnglish) } else if (it == 2) { Trans.filterL2(state.isEnglish) } else { Trans.filterL3(state.isEnglish) }
                FilterChip(selected = state.recordingFilter == it, onClick = { viewModel.updateSettings(context, state.copy(recordingFilter = it)) }, label = { FilterChipLabel(labelStr) }, colors = FilterChipDefaults.filterChipColors(containerColor = TechCardBg, labelColor = TechTextSecondary, selectedContainerColor = TechAccent, selectedLabelColor = TechDeepBlue))
            }
        }

        Spacer(Modifier.height(24.dp))
        Text(Trans.sensorSensitivity(state.isEnglish), color = TechAccent, fontWeight = FontWeight.Bold)
        Text(Trans.sensitivityDesc(state.isEnglish), color = TechTextSecondary, fontSize = 11.sp)
        // Setting steps to 15 gives 17 stops across 0.05..0.8, spaced (0.8 - 0.05) / 16 = 0.046875
        // apart, so the second stop is 0.096875. Each drag tick sends a new settings update.
        Slider(
            value = state.filterAlpha,
            onValueChange = { viewModel.updateSettings(context, state.copy(filterAlpha = it)) },
            modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
            valueRange = 0.05f..0.8f,
            steps = 15,
            colors = SliderDefaults.colors(
                thumbColor = TechAccent,
                activeTrackColor = TechAccent,
                inactiveTrackColor = TechGridColor
            )
        )
        // Two decimals hide the step spacing, so 0.096875 shows as 0.10.
        Text(text = "Alpha: ${"%.2f".format(state.filterAlpha)}", color = TechAccent, fontSize = 12.sp, fontWeight = FontWeight.Bold)

        Spacer(Modifier.height(24.dp))
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Text(Trans.vehicles(state.isEnglish), color = TechAccent, fontWeight = FontWeight.Bold)
            IconButton(onClick = { showAddVehicle = true }) { AddVehicleIcon() }
        }
        state.vehicleConfigs.forEach { config ->
            Surface(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp).clip(RoundedCornerShape(8.dp)), color = TechCardBg) {
                VehicleCard(config, { showEditVehicle = it }, viewModel, context, state)
            }
        }

        Spacer(Modifier.height(32.dp))
        Text(Trans.cali9(state.isEnglish), color = TechAccent, fontWeight = FontWeight.Bold)
        Surface(modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp).clip(RoundedCornerShape(8.dp)), color = TechCardBg) { CalibrateCard(state, viewModel) }

        Spacer(Modifier.height(32.dp))
        Text(Trans.calibrate(state.isEnglish), color = TechAccent, fontWeight = FontWeight.Bold)
        Surface(modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp).clip(RoundedCornerShape(8.dp)), color = TechCardBg) { CalibrateActions(state, viewModel) }

        // About button at the bottom
        Spacer(Modifier.height(32.dp))
        TextButton(
            onClick = onNavigateToAbout,
            modifier = Modifier.fillMaxWidth()
        ) {
            AboutButtonContent(state)
        }
    }

    // The new config is appended to the end of the list, and the dialog closes only after the
    // update has been sent.
    if (showAddVehicle) { AddVehicleDialog(isEnglish = state.isEnglish, onDismiss = { showAddVehicle = false }, onSave = { newConfig -> viewModel.updateSettings(context, state.copy(vehicleConfigs = state.vehicleConfigs + newConfig)); showAddVehicle = false }) }
    // Saving an edit replaces the entry with the same id and keeps list order. If that vehicle is
    // the active one, it is also passed to setActiveVehicle, so the active copy does not keep the
    // old values.
    showEditVehicle?.let { configToEdit -> AddVehicleDialog(isEnglish = state.isEnglish, existingConfig = configToEdit, onDismiss = { showEditVehicle = null }, onSave = { updatedConfig -> val newList = state.vehicleConfigs.map { if (it.id == updatedConfig.id) updatedConfig else it }; viewModel.updateSettings(context, state.copy(vehicleConfigs = newList)); if (state.activeVehicleConfig?.id == updatedConfig.id) viewModel.setActiveVehicle(context, updatedConfig); showEditVehicle = null }) }
}
