/*
 * Saves imported mileage references through the detection DAO, clearing the first reference's line
 * and direction beforehand in the checked mode.
 */
package com.example.myapplication

suspend fun InspectorViewModel.doImportMileageRefs(mode: String, refs: List<MileageReference>) {
    if (mode == "" && refs.isNotEmpty()) {
        database?.detectionDao()?.deletePointsByLine(refs.first().lineName, refs.first().lineDirection)
    }
    if (refs.isNotEmpty()) {
        database?.detectionDao()?.insertMileageRefs(refs)
    }
}
