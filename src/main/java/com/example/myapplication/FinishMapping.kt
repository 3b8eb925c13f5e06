/*
 * Turns recorded mapping points into mileage references: it sums GPS distance along the points,
 * scales it to span the start and end mileage, stores the result, leaves mapping mode and
 * recalibrates the line.
 */
package com.example.myapplication

suspend fun InspectorViewModel.finishMapping(sortedPoints: List<MappingPoint>, endM: Double, s: InspectorState) {
    var dist = 0.0
    // The points must already be in travel order, because each distance is a running sum from the
    // first point.
    val calculatedPoints = sortedPoints.mapIndexed { i, p ->
        if (i > 0) {
            val prev = sortedPoints[i-1]
            dist += calculateDistance(prev.lat, prev.lng, p.lat, p.lng)
        }
        p.copy(distFromStart = dist)
    }
    val totalDist = calculatedPoints.lastOrNull()?.distFromStart ?: 0.0
    val mileageTotal = endM - s.mappingStartMileage
    // Scale the travelled GPS distance so the last point lands on the end mileage
    val ratio = if (totalDist > 0) mileageTotal / totalDist else 1.0
    val finalRefs = calculatedPoints.map { p ->
        val finalM = s.mappingStartMileage + (p.distFromStart * ratio)
        MileageReference(
            lineName = s.mappingLineName,
            lineDirection = s.lineDirection,
            latitude = p.lat,
            longitude = p.lng,
            mileageValue = finalM,
            mileageText = formatMileage(finalM),
            features = p.features,
            timestamp = p.timestamp,
            isAnchor = p.isAnchor
        )
    }
    database?.detectionDao()?.insertMileageRefs(finalRefs)
    _state.value = s.copy(isMapping = false, mappingPoints = emptyList())
    calibrateLine(s.mappingLineName, s.lineDirection)
}
