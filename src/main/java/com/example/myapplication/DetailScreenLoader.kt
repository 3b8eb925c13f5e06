package com.example.myapplication

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/**
 * The three loads run one after another in this coroutine, so the count and first record are set
 * before the list.
 */
internal suspend fun loadDetailScreenData(
    viewModel: InspectorViewModel,
    sessionId: Long,
    totalRecords: MutableIntState,
    firstRec: MutableState<DetectionRecord?>,
    records: MutableState<List<DetectionRecord>>
) {
    totalRecords.intValue = viewModel.getRecordCount(sessionId).toInt()
    firstRec.value = viewModel.getFirstRecord(sessionId)
    records.value = viewModel.getSessionRecords(sessionId)
}
