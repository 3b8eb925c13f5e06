/*
 * Stores one calibrated anchor at the given coordinates. Its mileage comes from the manual entry
 * when one is supplied, and otherwise from the state's current mileage. After storing it, the code
 * recalibrates the line and reloads its anchors. Both branches build the same kind of record, and
 * in each one calibration and the anchor reload come after the insert.
 */
package com.example.myapplication

// 作用：插入快速锚点后重新校准线路并刷新锚点列表
internal suspend fun insertQuickPoint(
    manualMileage: Double?,
    state: InspectorState,
    model: InspectorViewModel,
    effectiveLineName: String,
    effectiveDirection: String,
    lat: Double,
    lng: Double,
    features: String
) {
    // This branch is taken only while mapping with no manual entry; the anchor records the live
    // state.mileageValue.
    if (manualMileage == null && state.isMapping) {
        if (state.isMapping) {
            val refs = mutableListOf<MileageReference>()
            refs.add(
                MileageReference(
                    lineName = effectiveLineName,
                    lineDirection = effectiveDirection,
                    latitude = lat,
                    longitude = lng,
                    mileageValue = state.mileageValue,
                    mileageText = model.formatMileage(state.mileageValue),
                    features = features,
                    isCalibrated = true,
                    calibratedMileageValue = state.mileageValue
                )
            )
            // If the database or DAO is null the insert is skipped, yet calibration and the anchor
            // reload still run.
            model.database?.detectionDao()?.insertMileageRefs(refs)

            model.calibrateLine(effectiveLineName, effectiveDirection)
            // 刷新锚点列表
            model.loadAnchors(effectiveLineName, effectiveDirection)
        }
    } else {
        // Manual input takes priority: manualMileage 12.5 stores 12.5, while null (when not
        // mapping) stores state.mileageValue.
        val mileage = manualMileage ?: state.mileageValue

        val refs = mutableListOf<MileageReference>()
        refs.add(
            MileageReference(
                lineName = effectiveLineName,
                lineDirection = effectiveDirection,
                latitude = lat,
                longitude = lng,
                mileageValue = mileage,
                mileageText = model.formatMileage(mileage),
                features = features,
                isCalibrated = true,
                calibratedMileageValue = mileage
            )
        )
        model.database?.detectionDao()?.insertMileageRefs(refs)

        model.calibrateLine(effectiveLineName, effectiveDirection)
        // 刷新锚点列表
        model.loadAnchors(effectiveLineName, effectiveDirection)
    }
}
