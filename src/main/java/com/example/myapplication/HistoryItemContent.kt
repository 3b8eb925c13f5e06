/*
 * Lays out one history row from state that the caller owns. The left column holds the date and a
 * direction, vehicle and train line, followed by an overload count when it is positive and then a
 * delete button. The row only reads the record, summary and language state. Its one write sets
 * showDeleteDialog to true, so showing the dialog and deleting the entry fall to whatever observes
 * that flag.
 */
package com.example.myapplication

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Content of a history entry: date, direction / vehicle / train line,
 * overload count and a button that asks for deletion.
 */
internal class HistoryItemContent(
    private val dateStr: String?,
    private val firstRec: MutableState<DetectionRecord?>,
    private val uiState: State<InspectorState>,
    private val summary: MutableState<Pair<Int, Int>?>,
    private val showDeleteDialog: MutableState<Boolean>,
) {
  @Composable
  operator fun invoke() {
    Row(
      modifier = Modifier.padding(all = 16.dp),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      Column(modifier = Modifier.weight(weight = 1.0f)) {
        // dateStr must be non-null when the row composes, because the !! throws otherwise.
        Text(
          text = dateStr!!,
          color = techTextPrimary,
          fontWeight = FontWeight.Bold,
        )
        // Missing record fields become empty strings, so a null record still shows both separators
        // with blank fields beside them.
        Text(
          text =
            Trans.formatDirection(
              firstRec.value?.lineDirection ?: "",
              uiState.value.isEnglish,
            ) +
            " | " +
            (firstRec.value?.vehicleType ?: "") +
            " | " +
            (firstRec.value?.trainNumber ?: ""),
          color = techAccent,
          fontSize = 11.sp,
        )
      }

      // The second element of the summary pair is taken as the overload count. A null summary
      // counts as zero, which hides the label below.
      val ovlCount: Int = summary.value?.second ?: 0

      if (ovlCount > 0) {
        Text(
          text =
            (if (uiState.value.isEnglish) {
                "Ovl:"
              } else {
                "\u8d85\u9650:"
              }) +
            ovlCount,
          color = techAlertOrange,
          fontSize = 12.sp,
          fontWeight = FontWeight.Bold,
        )
      }

      IconButton(
        onClick = {
          showDeleteDialog.value = true
        },
        content = {
          Icon(imageVector = Icons.Default.Delete, contentDescription = null)
        },
      )
    }
  }
}
