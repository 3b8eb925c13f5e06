package com.example.myapplication

/**
 * Alert thresholds of one vehicle type, in g. Vehicles are identified by name, so id is the name;
 * g1 and g8 are the lowest (L1 H) and highest (L3 V) thresholds shown in the start dialog's menu.
 */
data class VehicleConfig(
    val name: String,
    val l1H: Float,
    val l1V: Float,
    val l2H: Float,
    val l2V: Float,
    val l3H: Float,
    val l3V: Float
) {
    val id: String get() = name
    val g1: Float get() = l1H
    val g8: Float get() = l3V
}
