/*
 * Turns one location fix into view-model state. It picks the two nearest reference points, from
 * the cache while the fix stays within queryThresholdMeters of the last query and otherwise from
 * the database. From those points it derives the mileage and the features recorded near it. While
 * mapping, it extends the track distance and adds a sample point. Everything is then published as
 * one copy of the state.
 */
package com.example.myapplication

import android.location.Location

suspend fun InspectorViewModel.applyLocationResult(loc: Location) {
    var currentState = _state.value
    // Reuse the cached nearest points while still close to the last query position
    val shouldUseCache = calculateDistance(loc.latitude, loc.longitude, lastQueryLat, lastQueryLng) < queryThresholdMeters && cachedNearestPoints.isNotEmpty()
    
    // Each elvis step is tried only when the previous call yields null, for example when database
    // is null. An empty list from the direction-filtered bounded query does not fall through to
    // the all-direction bounded query. The empty case goes straight to the unbounded retry below.
    val nearestPoints = if (!shouldUseCache) {
        val dao = database?.detectionDao()
        var points = dao?.findNearestTwoPointsBounded(loc.latitude, loc.longitude, currentState.lineDirection, 0.02) ?: dao?.findNearestTwoPointsAllBounded(loc.latitude, loc.longitude, 0.02) ?: emptyList()
        if (points.isEmpty()) {
            points = dao?.findNearestTwoPoints(loc.latitude, loc.longitude, currentState.lineDirection) ?: dao?.findNearestTwoPointsAll(loc.latitude, loc.longitude) ?: emptyList()
        }
        // The cache is stored even when the result is empty. shouldUseCache also needs a non-empty
        // cache, so an empty result makes the next fix query again.
        lastQueryLat = loc.latitude; lastQueryLng = loc.longitude; cachedNearestPoints = points
        points
    } else cachedNearestPoints

    val mileage = calculateMileageValue(loc.latitude, loc.longitude, nearestPoints)
    val currentFeatures = database?.detectionDao()?.getFeaturesNearMileage(mileage)?.joinToString(",") ?: ""
    // Re-read after the queries, so edits and samples made meanwhile (point list, recording) are kept.
    currentState = _state.value

    var mappingPoints = currentState.mappingPoints
    var mappingTotalDist = currentState.mappingTotalDist
    // A lastMappingLat of 0.0 marks that there is no previous fix yet, so the first fix only seeds
    // the position and adds no distance.
    if (currentState.isMapping && currentState.lastMappingLat != 0.0) {
        mappingTotalDist += calculateDistance(currentState.lastMappingLat, currentState.lastMappingLng, loc.latitude, loc.longitude)
        // A point is added once the total is at least 100 beyond the last point's distFromStart,
        // or beyond 0 when there are none. For example, a last point at 200 and a total of 305
        // give 105, so a point is added at 305.
        if (mappingTotalDist - (currentState.mappingPoints.lastOrNull()?.distFromStart ?: 0.0) >= 100.0) {
            mappingPoints = currentState.mappingPoints + MappingPoint(loc.latitude, loc.longitude, mappingTotalDist)
        }
    }

    // lastMappingLat and lastMappingLng are written on every fix, even when not mapping. A mapping
    // run that starts later therefore measures from the newest fix.
    _state.value = currentState.copy(
        latitude = loc.latitude,
        longitude = loc.longitude,
        speed = loc.speed,
        lineName = nearestPoints.firstOrNull()?.lineName ?: if (currentState.isEnglish) "Unknown" else "未识别",
        currentMileage = formatMileage(mileage),
        mileageValue = mileage,
        currentFeatures = currentFeatures,
        mappingPoints = mappingPoints,
        lastMappingLat = loc.latitude,
        lastMappingLng = loc.longitude,
        mappingTotalDist = mappingTotalDist
    )
}
