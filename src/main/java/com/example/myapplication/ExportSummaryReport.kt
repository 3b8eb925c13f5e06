/*
 * Writes an alert report: header lines give the starting record's line, direction, train number
 * and vehicle type, then each alert gets a line numbered from 1 with time, mileage, level, value
 * and features.
 */
package com.example.myapplication

import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

fun InspectorViewModel.exportSummaryReport(outputFile: File, startRec: DetectionRecord?, alerts: List<DetectionRecord>) {
    FileOutputStream(outputFile).use { out ->
        out.write(byteArrayOf())
        out.write("".toByteArray())
        // With a null startRec, these header lines print the text null through the templates.
        out.write("${startRec?.lineName}${startRec?.lineDirection}\n".toByteArray())
        out.write("${startRec?.trainNumber}${startRec?.vehicleType}\n".toByteArray())
        out.write("".toByteArray())
        alerts.forEachIndexed { i, a ->
            val ts = SimpleDateFormat("", Locale.CHINESE).format(Date(a.timestamp))
            val mileageStr = formatMileage(a.mileageValue)
            out.write("${i+1},$ts,$mileageStr,${a.alertLevel},${String.format("", a.alertValue)},${a.features}\n".toByteArray())
        }
    }
}
