/*
 * Orders mapping points ascending by their accumulated distance from the start.
 */
package com.example.myapplication

import java.util.Comparator

class MappingPointDistanceComparator : Comparator<MappingPoint> {
    override fun compare(a: MappingPoint, b: MappingPoint): Int =
        a.distFromStart.compareTo(b.distFromStart)
}
