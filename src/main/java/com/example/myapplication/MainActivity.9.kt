package com.example.myapplication

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale

// A labelled report row and a circular gauge with a level indicator, with their shared colours.

// ============== COLOR PALETTE ==============
private val TechAccent = Color(0xFF00F2FF)
private val TechTextPrimary = Color(0xFFF8FAFC)
private val TechTextSecondary = Color(0xFF94A3B8)

// Alert colors
private val TechAlertRed = Color(0xFFFF2D55)
private val TechAlertOrange = Color(0xFFFF9F0A)
private val TechAlertYellow = Color(0xFFFFD60A)

// Grid lines
private val TechGridColor = Color(0xFF1E293B)

@Composable
fun ReportRow(label: String, value: String) {
    // Label sits at the left and value at the right, both top-aligned if either wraps.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top
    ) {
        Text(
            text = label,
            color = TechTextSecondary,
            fontSize = 12.sp
        )
        Text(
            text = value,
            color = TechTextPrimary,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold
        )
    }
}

// ============== CIRCULAR GAUGE COMPONENT ==============
@Composable
fun CircularGauge(
    label: String,
    value: Float,
    max: Float,
    level: Int,
    size: Dp = 85.dp
) {
    // Ring fill is value over max clamped to 0..1, so 0.6 of 1.2 gives 0.5, anything above max
    // shows a full ring and negatives an empty one.
    val progress = (value / max).coerceIn(0f, 1f)

    // Only levels 1 to 3 are alerts; 0, negatives and anything above 3 fall back to the accent
    // colour.
    val levelColor = when (level) {
        1 -> TechAlertYellow
        2 -> TechAlertOrange
        3 -> TechAlertRed
        else -> TechAccent
    }

    // Keep these branches in step with levelColor so each label matches its colour.
    val levelText = when (level) {
        1 -> "L1"
        2 -> "L2"
        3 -> "L3"
        else -> "OK"
    }

    Column(
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Box(
            modifier = Modifier.size(size),
            contentAlignment = Alignment.Center
        ) {
            CircularProgressIndicator(
                progress = { progress },
                modifier = Modifier.fillMaxSize(),
                color = levelColor,
                strokeWidth = 5.dp,
                trackColor = TechGridColor
            )

            Column(
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The raw value is printed, not the clamped progress, with a US locale so the
                // decimal mark is always a point: 0.456 shows as "0.46".
                Text(
                    text = String.format(Locale.US, "%.2f", value),
                    color = TechTextPrimary,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold
                )
                Text(
                    text = label,
                    color = TechTextSecondary,
                    fontSize = 10.sp
                )
            }
        }

        Spacer(modifier = Modifier.height(4.dp))

        Text(
            text = levelText,
            color = levelColor,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold
        )
    }
}
