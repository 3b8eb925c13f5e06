/*
 * Holds one mapping sample: position, distance from start, features, validity, creation time and
 * anchor flag.
 */
package com.example.myapplication

data class MappingPoint(
    val lat: Double,
    val lng: Double,
    val distFromStart: Double,
    val features: String = "",
    val isValid: Boolean = true,
    val timestamp: Long = System.currentTimeMillis(),
    val isAnchor: Boolean = false
)
