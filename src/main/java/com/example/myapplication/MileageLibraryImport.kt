/*
 * Reads a comma-separated mileage library from a content URI and appends one MileageReference per
 * usable row to the caller's list. Each field is read from its named header column when that
 * column exists and fits in the row, and otherwise from a fixed position. A header with six names
 * selects the older layout, which has no direction column. Rows that fail to parse are dropped,
 * earlier rows stay in the list, and nothing is read if the stream cannot be opened.
 */
package com.example.myapplication

import android.content.Context
import android.net.Uri
import java.io.BufferedReader
import java.io.InputStreamReader

internal suspend fun Context.importMileageLibrary(uri: Uri, refs: MutableList<MileageReference>) {

    contentResolver.openInputStream(uri)?.use { inputStream ->
        BufferedReader(InputStreamReader(inputStream)).use { reader ->

            val headerLine = reader.readLine()
            // A missing header line gives an empty list, so every index is -1 and only the
            // positional fallbacks apply.
            val headers = headerLine?.split(",")?.map { it.trim() } ?: emptyList()
            val idxLineName = headers.indexOf("LineName")
            val idxLineDir = headers.indexOf("LineDirection")
            val idxLat = headers.indexOf("Latitude")
            val idxLng = headers.indexOf("Longitude")
            val idxValue = headers.indexOf("MileageValue")
            val idxText = headers.indexOf("MileageText")
            val idxFeat = headers.indexOf("Features")

            var line = reader.readLine()
            while (line != null) {
                // Cells are split on every comma with no quote handling; header names are trimmed,
                // but cell values are used as read.
                val cols = line.split(",")
                // 旧格式列数可能不同，这里按 7 列和最初 6 列做兼容
                if (cols.size >= 5) {
                    try {
                        val lName = if (idxLineName != -1 && idxLineName < cols.size) {
                            cols[idxLineName]
                        } else {
                            cols[0]
                        }
                        // In the six-name layout there is no direction column, so the direction
                        // defaults to 下行 and later positions shift down by one; for example,
                        // latitude comes from cols[1] instead of cols[2].
                        val lDir = if (idxLineDir != -1 && idxLineDir < cols.size) {
                            cols[idxLineDir]
                        } else {
                            // 旧格式：默认下行
                            if (headers.size == 6) "下行" else cols[1]
                        }
                        val lat = if (idxLat != -1 && idxLat < cols.size) {
                            cols[idxLat].toDouble()
                        } else {
                            if (headers.size == 6) cols[1].toDouble() else cols[2].toDouble()
                        }
                        val lng = if (idxLng != -1 && idxLng < cols.size) {
                            cols[idxLng].toDouble()
                        } else {
                            if (headers.size == 6) cols[2].toDouble() else cols[3].toDouble()
                        }
                        val mValue = if (idxValue != -1 && idxValue < cols.size) {
                            cols[idxValue].toDouble()
                        } else {
                            if (headers.size == 6) cols[3].toDouble() else cols[4].toDouble()
                        }
                        val mText = if (idxText != -1 && idxText < cols.size) {
                            cols[idxText]
                        } else {
                            if (headers.size == 6) cols[4] else cols[5]
                        }
                        val feats = if (idxFeat != -1 && idxFeat < cols.size) {
                            cols[idxFeat]
                        } else {
                            // Features fall back to the seventh cell in the newer layout or the
                            // sixth in the six-name layout, and to an empty string when the row is
                            // too short.
                            when {
                                // 7 列格式
                                cols.size >= 7 && headers.size != 6 -> cols[6]
                                // 旧格式下 6 列（无 Features 列）：第 6 列即是特征
                                cols.size >= 6 && headers.size == 6 -> cols[5]
                                else -> ""
                            }
                        }

                        // 验证行向
                        val validDir =
                            if (lDir in listOf("上行", "下行", "单线")) lDir else "下行"

                        // Directions other than 上行, 下行 and 单线 are stored as 下行. A number that
                        // fails to parse or an out-of-range index in any field jumps to the catch,
                        // so that row is not added.
                        refs.add(
                            MileageReference(
                                lineName = lName,
                                lineDirection = validDir,
                                latitude = lat,
                                longitude = lng,
                                mileageValue = mValue,
                                mileageText = mText,
                                features = feats
                            )
                        )
                    } catch (_: Exception) {
                        // 忽略单行解析错误，继续后读
                    }
                }
                line = reader.readLine()
            }
        }
    }
}
