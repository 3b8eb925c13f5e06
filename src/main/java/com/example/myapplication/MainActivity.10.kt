package com.example.myapplication

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val TechTextSecondary = Color(0xFF94A3B8)
private val TechAlertRed = Color(0xFFFF2D55)
private val TechAlertYellow = Color(0xFFFFD60A)

private val TechNeonGreen = Color(0xFF00FF9D)
private val TechGridColor = Color(0xFF1E293B)

// Signal bar row: 15 bars, lit and coloured by satellite count, all red when GPS is lost.
@Composable
fun GpsIndicatorLight(isLost: Boolean, satCount: Int, isEnglish: Boolean) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            Row(horizontalArrangement = Arrangement.spacedBy(1.dp), verticalAlignment = Alignment.Top) {
                // Counts above 15 light all 15 bars.
                for (i in 0 until 15) {
                    val barColor = if (isLost) TechAlertRed else {
                        // Zero satellites paints all 15 bars red, unlit ones too, so it looks the
                        // same as a lost fix rather than an empty meter. A negative count never
                        // lights a bar and leaves every bar dim.
                        if (satCount == 0) TechAlertRed
                        else if (i < satCount) {
                            // Every lit bar takes one tier colour from the total count: 10 or more
                            // green, 5 to 9 yellow, 1 to 4 red. With 7 satellites, bars 0 to 6 are
                            // yellow and 7 to 14 dim.
                            if (satCount >= 10) TechNeonGreen else if (satCount >= 5) TechAlertYellow else TechAlertRed
                        } else TechGridColor.copy(alpha = 0.5f)
                    }
                    // The strip is 15 × 4dp plus 14 × 1dp gaps, 74dp wide.
                    Box(modifier = Modifier.size(width = 4.dp, height = 10.dp).clip(RoundedCornerShape(1.dp)).background(barColor))
                }
            }
            Spacer(modifier = Modifier.width(8.dp))
            Text(
                text = if (isLost) Trans.gpsLostMsg(isEnglish) else Trans.systemOnline(isEnglish),
                color = TechTextSecondary,
                fontSize = 9.sp, fontWeight = FontWeight.Bold, letterSpacing = 0.5.sp,
                maxLines = 1
            )
        }
        Text(Trans.satellites(satCount, isEnglish), color = TechTextSecondary.copy(alpha = 0.8f), fontSize = 8.sp, modifier = Modifier.padding(top = 2.dp))
    }
}
