/*
 * Renders the anchor panel for the current line and direction. The add button copies the line name
 * and direction from uiState into manualLine and manualDir, then sets showManualDialog. The export
 * button passes the context and current line to viewModel.shareAnchors. A LaunchedEffect keyed on
 * line name and direction calls loadAnchors whenever either changes, and the list below is redrawn
 * from the collected currentAnchors flow. Each row shows calibratedMileage when it is set,
 * otherwise mileageValue, and opens an edit dialog that sends a parsed value back through
 * updateAnchorMileage.
 */
package com.example.myapplication

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Anchor panel of MappingScreen: add/share buttons and the list of existing anchors.
internal class MappingAnchorCard(
    private val uiState: State<InspectorState>,
    private val viewModel: InspectorViewModel,
    private val manualLine: MutableState<String>,
    private val manualDir: MutableState<String>,
    private val showManualDialog: MutableState<Boolean>,
    private val context: Context,
) {
    /**
     * Called as card() from composition; every read of uiState.value inside it subscribes this
     * content to recomposition when the state changes.
     */
    @Composable
    operator fun invoke() {
        Column(modifier = Modifier.padding(16.dp)) {
            // --- 操作按钮：加点/导出 ---
            Button(
                onClick = {
                    manualLine.value = uiState.value.lineName; manualDir.value =
                        uiState.value.lineDirection; showManualDialog.value = true
                },
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = TechAccent)
            )
            { Text(if (uiState.value.isEnglish) "Add anchor" else "添加锚点") }
            Spacer(modifier = Modifier.height(8.dp))
            // The lambda reads uiState.value when it is clicked, so the export uses the line and
            // direction current at that moment, not at composition time.
            OutlinedButton(
                onClick = {
                    viewModel.shareAnchors(
                        context,
                        uiState.value.lineName,
                        uiState.value.lineDirection
                    )
                },
                modifier = Modifier.fillMaxWidth(),
                border = BorderStroke(1.dp, TechNeonGreen)
            )
            { Text(if (uiState.value.isEnglish) "Export anchors" else "导出锚点") }

            // --- 里程锚点状态订阅 ---
            val anchors by viewModel.currentAnchors.collectAsState()

            // 切换线路/方向时自动刷新锚点
            LaunchedEffect(uiState.value.lineName, uiState.value.lineDirection) {
                // Runs on first composition and again whenever lineName or lineDirection differs
                // from the previous keys; a key change cancels the previous effect coroutine
                // before the new one starts.
                viewModel.loadAnchors(
                    uiState.value.lineName,
                    uiState.value.lineDirection
                )
            }

            // --- 已建锚点列表 ---
            if (anchors.isNotEmpty()) {
                // The header and list appear only when the collected list is non-empty; with zero
                // anchors only the two buttons show.
                Spacer(modifier = Modifier.height(16.dp))
                Text(
                    text = Trans.anchorsList(uiState.value.isEnglish),
                    color = TechAccent,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold
                )
                Spacer(modifier = Modifier.height(8.dp))
                Column {
                    // Each anchor gets its own remembered dialog flag and edit text, keyed on its id,
                    // so opening one dialog does not affect the others and a switch of line or
                    // direction does not hand one anchor's text to another.
                    anchors.forEach { anchor ->
                        var showEditDialog by remember(anchor.id) { mutableStateOf(false) };
                        // The starting text prefers calibratedMileage: calibrated 12.5 with raw
                        // 12.0 starts as "12.5", and a null calibration starts as "12.0". Because
                        // the text is keyed only on id, a later change to the same anchor's
                        // mileage does not reset text already held.
                        var mileageText by remember(anchor.id) {
                            mutableStateOf(
                                anchor.calibratedMileage?.toString() ?: anchor.mileageValue.toString()
                            )
                        }
                        // The dialog is composed only for anchors whose own flag is true, so
                        // closing it removes it from composition on the next pass.
                        if (showEditDialog) {
                            AlertDialog(
                                onDismissRequest = { showEditDialog = false },
                                confirmButton = {
                                    TextButton(onClick = {
                                        mileageText.toDoubleOrNull()?.let {
                                            // Text that does not parse as a Double, such as "" or
                                            // "12,5", skips the update but still closes the
                                            // dialog. The anchor's own lineName and lineDirection
                                            // are passed, not the screen's current ones.
                                            viewModel.updateAnchorMileage(anchor.id, it, anchor.lineName, anchor.lineDirection)
                                        }
                                        showEditDialog = false
                                    }) { Text(if (uiState.value.isEnglish) "Save" else "保存") }
                                },
                                dismissButton = {
                                    TextButton(onClick = { showEditDialog = false }) {
                                        Text(if (uiState.value.isEnglish) "Cancel" else "取消")
                                    }
                                },
                                title = { Text(if (uiState.value.isEnglish) "Edit mileage" else "修改里程") },
                                text = {
                                    OutlinedTextField(
                                        value = mileageText,
                                        onValueChange = { mileageText = it },
                                        label = { Text(if (uiState.value.isEnglish) "Mileage" else "里程") }
                                    )
                                },
                                containerColor = TechCardBg
                            )
                        }
                        Surface(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(vertical = 4.dp)
                                .clip(RoundedCornerShape(8.dp)),
                            color = TechDeepBlue.copy(alpha = 0.5f),
                            border = BorderStroke(1.dp, TechGridColor)
                        )
                        {
                            Row(
                                modifier = Modifier.padding(12.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // weight(1f) gives the mileage the leftover row width and pushes
                                // Edit to the end. The value uses the same calibrated-first rule
                                // as the edit field's starting text.
                                Text(
                                    text = (anchor.calibratedMileage ?: anchor.mileageValue).toString(),
                                    modifier = Modifier.weight(1f)
                                )
                                // This sets only this anchor's flag, and its dialog appears on the
                                // next recomposition.
                                TextButton(onClick = { showEditDialog = true }) {
                                    Text(if (uiState.value.isEnglish) "Edit" else "编辑")
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
