/*
 * Writes mileage references as CSV with a fixed header row, then one row per reference with text
 * fields quoted and coordinates and mileage left unquoted.
 */
package com.example.myapplication

import java.io.File
import java.io.FileOutputStream

fun exportMileageLibrary(outputFile: File, refs: List<MileageReference>) {
    FileOutputStream(outputFile).use { out ->
        out.write("LineName,LineDirection,Latitude,Longitude,MileageValue,MileageText,Features\n".toByteArray())
        refs.forEach { r ->
            out.write("\"${r.lineName}\",\"${r.lineDirection}\",${r.latitude},${r.longitude},${r.mileageValue},\"${r.mileageText}\",\"${r.features}\"\n".toByteArray())
        }
    }
}
