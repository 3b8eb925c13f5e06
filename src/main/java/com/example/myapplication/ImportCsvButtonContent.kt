/*
 * Draws the inside of the CSV import button as a row of an 18 dp upload icon, an 8 dp gap and a
 * label. The label is read from uiState on each recomposition, so it follows the language flag.
 */
package com.example.myapplication

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FileUpload
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Content of the CSV import button.
internal class ImportCsvButtonContent(
    private val uiState: State<InspectorState>,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // contentDescription is null, so the icon gives screen readers no label of its own, and
        // the Text beside it names the button.
        androidx.compose.material3.Icon(
            Icons.Default.FileUpload,
            contentDescription = null,
            modifier = Modifier.size(18.dp)
        );
        Spacer(modifier = Modifier.width(8.dp));
        Text(text = Trans.importCsv(uiState.value.isEnglish))
    }
}
