/*
 * Builds the manual-entry form for a mapping record as a Compose layout, with fields for a line
 * name, a kilometre value, features, a direction and a position. The form keeps no state of its
 * own. Every input reads from and writes back to a MutableState passed in by the caller, which
 * also reads the entered values. InspectorState is only read, for its isEnglish flag and for the
 * current latitude and longitude. The bottom of the form switches between two manual coordinate
 * fields and a read-only current-position line, depending on the useCurrentGps flag.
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
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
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

/**
 * Each recomposition redraws the form from the current values of the passed states, so a keystroke
 * writes to its MutableState and the field shows the new text on the next pass. The caller must
 * keep these states alive, for example with remember, or typed text is lost. The label language
 * comes from state.value.isEnglish and is read again on every recomposition.
 */
@Composable
internal fun MappingManualBody(manualLine: MutableState<String>, state: State<InspectorState>, manualM: MutableState<String>, manualFeat: MutableState<String>, dirs: List<String>, manualDir: MutableState<String>, useCurrentGps: MutableState<Boolean>, manualLat: MutableState<String>, manualLng: MutableState<String>) {   
                                                                    // The column scrolls vertically so the lower fields
                                                                    // can still be reached when the window is shorter
                                                                    // than the form.
                                                                    Column(
                                                        modifier = Modifier.verticalScroll(rememberScrollState()),
                                                        verticalArrangement = Arrangement.Top,
                                                        horizontalAlignment = Alignment.Start
                                                    ) {
                                                        // The line name field takes any free text. Its label
                                                        // marks it as required, but nothing here checks that
                                                        // it is filled in.
                                                        OutlinedTextField(
                                                            value = manualLine.value,
                                                            onValueChange = { manualLine.value = it },
                                                            label = { Text(manualLineLabel(state)) },
                                                            modifier = Modifier.fillMaxWidth(),
                                                            colors = techTextFieldColors()
                                                        )

                                                        // KeyboardType.Decimal only asks for a numeric soft
                                                        // keyboard and does not filter input. The value
                                                        // stays a raw String, so both "12.5" and pasted text
                                                        // such as "abc" are stored as typed, and the reader
                                                        // must parse it.
                                                        OutlinedTextField(
                                                            value = manualM.value,
                                                            onValueChange = { manualM.value = it },
                                                            label = { Text(manualKmLabel(state)) },
                                                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                                                            modifier = Modifier.fillMaxWidth(),
                                                            colors = techTextFieldColors()
                                                        )

                                                        // Feature
                                                        OutlinedTextField(
                                                            value = manualFeat.value,
                                                            onValueChange = { manualFeat.value = it },
                                                            label = { Text(manualFeaturesLabel(state)) },
                                                            modifier = Modifier.fillMaxWidth(),
                                                            colors = techTextFieldColors()
                                                        )

                                                        // Separates the three text fields from the direction
                                                        // chips.
                                                        Spacer(modifier = Modifier.height(16.dp))

                                                        // Direction selection
                                                        Text(
                                                            text = Trans.direction(state.value.isEnglish),
                                                            fontSize = 12.sp,
                                                            color = techTextSecondary
                                                        )
                                                        // Lays out one chip per entry in dirs, 8dp apart. An
                                                        // empty dirs list gives an empty row.
                                                        Row(
                                                            modifier = Modifier.fillMaxWidth(),
                                                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                                                            verticalAlignment = Alignment.Top
                                                        ) {
                                                            // Selection works by string equality with
                                                            // manualDir.value, so only one choice applies at a
                                                            // time. Clicking a chip sets that direction, and
                                                            // clicking it again keeps it selected because there
                                                            // is no way to deselect. If manualDir holds a value
                                                            // not found in dirs, no chip shows as selected. Each
                                                            // chip label is drawn by invoking the result of
                                                            // DirectionLabel(dir, state).
                                                            dirs.forEach { dir ->
                                                                FilterChip(
                                                                    selected = manualDir.value == dir,
                                                                    onClick = { manualDir.value = dir },
                                                                    label = { DirectionLabel(dir, state)() }
                                                                )
                                                            }
                                                        }

                                                        // Separates the direction chips from the position
                                                        // section.
                                                        Spacer(modifier = Modifier.height(16.dp))

                                                        // Current GPS option
                                                        Row(
                                                            verticalAlignment = Alignment.CenterVertically,
                                                            horizontalArrangement = Arrangement.Start
                                                        ) {
                                                            // Only the checkbox toggles the flag. Hiding the
                                                            // manual fields does not clear manualLat or
                                                            // manualLng, so values typed earlier come back when
                                                            // the box is unchecked.
                                                            Checkbox(checked = useCurrentGps.value, onCheckedChange = { useCurrentGps.value = it }, modifier = Modifier)
                                                            // This label is plain text with no click handler, so
                                                            // tapping it does not change the checkbox.
                                                            Text(Trans.useCurrentGps(state.value.isEnglish), color = techTextPrimary, fontSize = 12.sp)
                                                        }

                                                        // The branch is read from useCurrentGps on each
                                                        // recomposition, so ticking the box immediately
                                                        // swaps the coordinate inputs for the
                                                        // current-position line.
                                                        if (!useCurrentGps.value) {
                                                            // Lat/Lng manual input
                                                            Row(
                                                                modifier = Modifier.fillMaxWidth(),
                                                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                                                verticalAlignment = Alignment.Top
                                                            ) {
                                                                // Modifier.weight(1f) here, and on the longitude
                                                                // field below, splits the row width equally between
                                                                // the two fields. The weight modifier is available
                                                                // because both fields sit inside the Row's scope.
                                                                OutlinedTextField(
                                                                    value = manualLat.value,
                                                                    onValueChange = { manualLat.value = it },
                                                                    label = { Text(latitudeLabel(state)) },
                                                                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                                                                    modifier = Modifier.weight(1f),
                                                                    colors = techTextFieldColors()
                                                                )
                                                                // Like latitude, this is stored as an unparsed
                                                                // String. A blank or non-numeric entry reaches the
                                                                // caller unchanged.
                                                                OutlinedTextField(
                                                                    value = manualLng.value,
                                                                    onValueChange = { manualLng.value = it },
                                                                    label = { Text(longitudeLabel(state)) },
                                                                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                                                                    modifier = Modifier.weight(1f),
                                                                    colors = techTextFieldColors()
                                                                )
                                                            }
                                                        } else {
                                                            // Shows the position held in InspectorState rather
                                                            // than manualLat or manualLng, by interpolating the
                                                            // two values directly. For example, latitude 31.2
                                                            // and longitude 121.5 display as "Current: 31.2,
                                                            // 121.5". Any value that is not English selects the
                                                            // Chinese prefix instead.
                                                            Text(
                                                                text = if (state.value.isEnglish) "Current: ${state.value.latitude}, ${state.value.longitude}"
                                                                       else "当前位置: ${state.value.latitude}, ${state.value.longitude}",
                                                                color = techTextSecondary,
                                                                fontSize = 10.sp
                                                            )
                                                        }
                                                    }
}

/**
 * These label helpers read isEnglish when they are called inside each label lambda, so the labels
 * follow language changes at the next recomposition.
 */
private fun manualLineLabel(state: State<InspectorState>) = Trans.lineNameMust(state.value.isEnglish)
private fun manualKmLabel(state: State<InspectorState>) = Trans.kmValueMust(state.value.isEnglish)
private fun manualFeaturesLabel(state: State<InspectorState>) = Trans.features(state.value.isEnglish)
/**
 * Unlike the Trans-based labels above, the coordinate labels hard-code their English and Chinese
 * text, so any change in wording has to be made here.
 */
private fun latitudeLabel(state: State<InspectorState>) = if (state.value.isEnglish) "Latitude" else "纬度"
private fun longitudeLabel(state: State<InspectorState>) = if (state.value.isEnglish) "Longitude" else "经度"
