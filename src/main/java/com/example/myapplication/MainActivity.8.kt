package com.example.myapplication

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp

private val TechDeepBlue = Color(0xFF020817)
private val TechCardBg = Color(0xFF0C1425)
private val TechAccent = Color(0xFF00F2FF)
private val TechAlertRed = Color(0xFFFF2D55)

@Composable
fun PrivacyDialog(
    onAgree: () -> Unit,
    onRefuse: () -> Unit,
    isEnglish: Boolean
) {
    AlertDialog(
        onDismissRequest = { /* 点击外部不取消 */ },
        confirmButton = { PrivacyDialogConfirm(onAgree, isEnglish) },
        dismissButton = { PrivacyDialogDismiss(onRefuse, isEnglish) },
        title = { PrivacyDialogTitle(isEnglish) },
        text = { PrivacyDialogText(isEnglish) },
        shape = RoundedCornerShape(16.dp),
        containerColor = TechCardBg
    )
}

@Composable
fun PermissionRationaleDialog(
    onDismiss: () -> Unit,
    isEnglish: Boolean
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { PermissionRationaleConfirm(onDismiss, isEnglish) },
        title = { PermissionRationaleTitle(isEnglish) },
        text = { PermissionRationaleText(isEnglish) },
        shape = RoundedCornerShape(16.dp),
        containerColor = TechCardBg
    )
}

@Composable
fun ArcStartButton(
    isAutoDetecting: Boolean,
    onClick: () -> Unit,
    isEnglish: Boolean,
    modifier: Modifier = Modifier
) {
    Box(
        modifier = modifier
            .size(56.dp)
            .clip(CircleShape)
            .background(if (isAutoDetecting) TechAlertRed else TechAccent)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Icon(
            imageVector = if (isAutoDetecting) Icons.Filled.Stop else Icons.Filled.PlayArrow,
            contentDescription = null,
            modifier = Modifier.size(32.dp),
            tint = if (isAutoDetecting) Color.White else TechDeepBlue
        )
    }
}

fun formatMileageForDisplay(mileage: String): String {
    // Both placeholder strings map to the zero chainage instead of being parsed.
    if (mileage == "未知里程" || mileage == "Unknown") return "K0000+000"
    // "K" and spaces are removed first, so "K12 + 5" parses the same as "12+5".
    var cleanMileage = mileage.replace("K", "").replace(" ", "")
    return when {
        // A "+" is checked before ".", so a value holding both is split at "+". Any part that is
        // not a plain integer becomes 0.
        cleanMileage.contains("+") -> {
            val integerPart = cleanMileage.substringBefore("+").toIntOrNull() ?: 0
            val decimalPart = cleanMileage.substringAfter("+").toIntOrNull() ?: 0
            // Widths are minimums: "12+5" gives K0012+005, and larger values keep all their
            // digits, so 12345 gives K12345+000.
            String.format("K%04d+%03d", integerPart, decimalPart)
        }
        cleanMileage.contains(".") -> {
            val integerPart = cleanMileage.substringBefore(".").toIntOrNull() ?: 0
            // The fraction is padded, then cut to three digits, so "12.5" gives K0012+500 and
            // "12.3456" gives K0012+345.
            val decimalPart = cleanMileage.substringAfter(".").padEnd(3, '0').take(3).toIntOrNull() ?: 0
            String.format("K%04d+%03d", integerPart, decimalPart)
        }
        else -> {
            // A bare number, or text that is not a number, gets a +000 part. "abc" gives
            // K0000+000.
            val integerPart = cleanMileage.toIntOrNull() ?: 0
            String.format("K%04d+%03d", integerPart, 0)
        }
    }
}

@Composable
fun TechMileageDisplay(
    mileage: String,
    modifier: Modifier = Modifier,
    isRoadSurface: Boolean = false
) {
    val formattedMileage = if (mileage == "未知里程" || mileage == "Unknown") {
        "K0000+000"
    } else {
        formatMileageForDisplay(mileage)
    }

    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(8.dp),
        color = TechCardBg.copy(alpha = 0.8f),
        border = BorderStroke(2.dp, TechAccent.copy(alpha = 0.6f))
    ) {
        val textColor = Color(0xFF00FFFF)

        Column(modifier = Modifier.padding(6.dp)) {
            Text(
                text = formattedMileage,
                style = MaterialTheme.typography.displayMedium,
                fontFamily = FontFamily.Monospace,
                color = textColor
            )
        }
    }
}
