/*
 * Orders mileage references by ascending mileageValue, so sorted lists run along the line.
 */
package com.example.myapplication

import kotlin.comparisons.compareValues

class InterpolateCalibratedMileageComparator : Comparator<MileageReference> {
    override fun compare(a: MileageReference, b: MileageReference): Int =
        compareValues(a.mileageValue, b.mileageValue)
}
