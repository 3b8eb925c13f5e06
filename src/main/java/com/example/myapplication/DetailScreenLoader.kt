package com.example.myapplication


/**
 * The three loads run one after another in this coroutine, so the count and first record are set
 * before the list.
 */
internal suspend fun loadDetailScreenData(
    viewModel: InspectorViewModel,
    sessionId: Long,
    totalRecords: (Int) -> Unit,
    firstRec: (DetectionRecord?) -> Unit,
    records: (List<DetectionRecord>) -> Unit
) {
    totalRecords(viewModel.getRecordCount(sessionId).toInt())
    firstRec(viewModel.getFirstRecord(sessionId))
    // The DAO returns newest first; the strips and the alert scroll need time order.
    records(viewModel.getSessionRecords(sessionId).sortedBy { it.timestamp })
}
