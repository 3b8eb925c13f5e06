/*
 * Dumps detection records to a file with one comma-separated line per record: a formatted
 * timestamp, formatted mileage, coordinates, speed multiplied by 3.6, the z and x readings, alert
 * level and features.
 */
package com.example.myapplication

import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

fun InspectorViewModel.exportRawData(outputFile: File, records: List<DetectionRecord>) {
    FileOutputStream(outputFile).use { out ->
        out.write(byteArrayOf())
        out.write("".toByteArray())
        records.forEach { r ->
            val ts = SimpleDateFormat("", Locale.US).format(Date(r.timestamp))
            val mileageStr = formatMileage(r.mileageValue)
            out.write("$ts,$mileageStr,${r.latitude},${r.longitude},${String.format("", r.speed * 3.6f)},${String.format("", r.z)},${String.format("", r.x)},${r.alertLevel},${r.features}\n".toByteArray())
        }
    }
}
