package com.example.myapplication

import android.graphics.Paint
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.BluetoothDisabled
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.CompareArrows
import androidx.compose.material.icons.filled.DirectionsBus
import androidx.compose.material.icons.filled.Map
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material.icons.filled.Timeline
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale

private val TechCardBg = Color(0xFF0C1425)
private val TechTextSecondary = Color(0xFF94A3B8)
private val TechGridColor = Color(0xFF1E293B)

// --- REAL-TIME CHART COMPONENT (Standard Vertical Line Chart) ---
@Composable
fun RealTimeChart(
    data: List<Float>,
    baseline: Float,
    color: Color,
    modifier: Modifier = Modifier
) {
    val maxDataPoints = 100
    // pixelsPerG = height / 0.8, so the centre line is baseline and each edge is ±0.4G away. For
    // example, height 400 px gives 500 px per G, and the ±0.2G grid lines fall 100 px from the
    // centre.
    val rangeY = 0.8f // Visual vertical scale: 0.8G across the full height
    
    Canvas(modifier = modifier.fillMaxSize()) {
        val width = size.width
        val height = size.height
        
        // This skips drawing before the canvas has a real size, when stepX and pixelsPerG would be
        // zero or negative.
        if (width <= 0 || height <= 0) return@Canvas
        
        // Dividing by 99 gaps, not 100, puts index 0 at x = 0 and index 99 exactly at x = width.
        // For example, width 990 px gives stepX 10 px.
        val stepX = width / (maxDataPoints - 1)
        val centerY = height / 2f
        
        // Y scale: How many pixels per 1G
        val pixelsPerG = height / rangeY
        
        // 1. Draw Grid Lines & Labels (Left Aligned)
        val gridLevels = listOf(0.2f, 0f, -0.2f) // Relative offsets from baseline
        // Compose colour channels are floats 0..1, while the native Paint needs ints 0..255. Alpha
        // is scaled by 180 rather than 255, so an opaque source colour comes out at about 70 %
        // opacity.
        val textPaint = Paint().apply {
            this.color = android.graphics.Color.argb(
                (TechTextSecondary.alpha * 180).toInt(),
                (TechTextSecondary.red * 255).toInt(),
                (TechTextSecondary.green * 255).toInt(),
                (TechTextSecondary.blue * 255).toInt()
            )
            // Native text size is in raw pixels and is not scaled by screen density or font scale.
            textSize = 24f
            isAntiAlias = true
            textAlign = Paint.Align.LEFT
        }
        
        // Grid values are offsets from baseline, not absolute readings, so the labels always read
        // +0.2G, +0.0G and -0.2G whatever the baseline is. Locale.US keeps the decimal point as
        // '.'.
        gridLevels.forEach { offset ->
            val yPos = centerY - (offset * pixelsPerG)
            
            // Line
            drawLine(
                color = TechGridColor.copy(alpha = 0.3f),
                start = Offset(0f, yPos),
                end = Offset(width, yPos),
                strokeWidth = 1.dp.toPx()
            )
            
            // Label (Always left)
            drawContext.canvas.nativeCanvas.drawText(
                String.format(Locale.US, "%+.1fG", offset),
                10f, // Padding from left
                yPos - 5f,
                textPaint
            )
        }

        // The grid and labels are drawn even with no data. Only the curve, fill and dot need
        // samples.
        if (data.isEmpty()) return@Canvas

        // 2. Prepare Data
        val safeData = if (data.size < maxDataPoints) {
            // Short series are padded on the left with the baseline so the newest sample always
            // sits at the right edge and the padding draws flat on the centre line. For example,
            // 30 samples give 70 baseline values followed by the data at indices 70 to 99.
            List(maxDataPoints - data.size) { baseline } + data
        } else {
            // With 100 or more samples, only the newest 100 are kept. safeData therefore always
            // has exactly maxDataPoints entries, which the x spacing and the end dot rely on.
            data.takeLast(maxDataPoints)
        }

        // 3. Draw Gradient Fill (Area under curve) - Standard Chart Look
        val fillPath = Path().apply {
            // The fill starts and ends on the centre line, so the shaded area lies between the
            // curve and the baseline, above and below it alike.
            moveTo(0f, centerY) // Start from baseline (0) on left
            safeData.forEachIndexed { index, value ->
                val x = index * stepX
                // Calculate Y based on deviation from baseline
                val deviation = value - baseline
                // Screen y grows downward, so a positive deviation moves up. The clamp pins spikes
                // beyond ±0.4G to the top or bottom edge instead of drawing off the canvas.
                val y = (centerY - (deviation * pixelsPerG)).coerceIn(0f, height)
                lineTo(x, y)
            }
            lineTo(width, centerY) // Close to baseline on right
            close()
        }
        
        // The gradient spans the whole canvas, not the curve. Area below the centre line is
        // therefore always drawn fainter than area above it.
        drawPath(
            path = fillPath,
            brush = Brush.verticalGradient(
                colors = listOf(color.copy(alpha = 0.2f), Color.Transparent),
                startY = 0f,
                endY = height
            )
        )

        // 4. Draw Line
        val linePath = Path()
        // The first point must be a moveTo. Starting with lineTo would draw a segment from the
        // path origin at the top-left.
        safeData.forEachIndexed { index, value ->
            val deviation = value - baseline
            // This must use the same mapping and clamp as the fill path, or the line and the
            // shaded area drift apart.
            val y = (centerY - (deviation * pixelsPerG)).coerceIn(0f, height)
            val x = index * stepX
            
            if (index == 0) linePath.moveTo(x, y) else linePath.lineTo(x, y)
        }

        drawPath(
            path = linePath,
            color = color,
            style = Stroke(width = 2.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round)
        )
        
        // 5. Draw End Point Dot (Glow effect)
        val lastY = (centerY - ((safeData.last() - baseline) * pixelsPerG)).coerceIn(0f, height)
        // The dot sits at x = width because the last sample is index 99, which equals 99 * stepX =
        // width. The larger translucent circle is drawn over the solid one to form the halo.
        drawCircle(color = color, radius = 3.dp.toPx(), center = Offset(width, lastY))
        drawCircle(color = color.copy(alpha = 0.4f), radius = 6.dp.toPx(), center = Offset(width, lastY))
    }
}

/**
 * The title is overlaid at the top-right corner so it stays clear of the grid labels, which are
 * drawn at the left edge.
 */
@Composable
fun TechChartCard(
    title: String,
    data: List<Float>,
    // ⭐ 支持动态颜色
    chartColor: Color,
    currentBaseline: Float
) {
    // Clipping and the border use the same 16dp shape, so the chart's corners are cut to match the
    // outline.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .height(150.dp)
            .clip(RoundedCornerShape(16.dp))
            .border(1.dp, TechGridColor.copy(alpha = 0.5f), RoundedCornerShape(16.dp)),
        color = TechCardBg
    ) {
        Box(modifier = Modifier.padding(4.dp)) {
            RealTimeChart(
                data = data,
                baseline = currentBaseline,
                color = chartColor, // 使用传入的颜色
                modifier = Modifier.fillMaxSize()
            )
            // The title is declared after the chart, so it draws on top of the curve.
            Text(
                text = title,
                color = TechTextSecondary,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.align(Alignment.TopEnd).padding(8.dp)
            )
        }
    }
}


// 启动检测对话框
@Composable
fun StartDetectionDialog(
    isSimulating: Boolean,
    configs: List<VehicleConfig>,
    onDismiss: () -> Unit,
    onConfirm: (String, String, String, VehicleConfig) -> Unit
) {
    // Dialog inputs live in remembered state, so they reset whenever the dialog leaves composition
    // and comes back.
    var lineName by remember { mutableStateOf("") }
    // The initial direction must be one of the labels in directions, otherwise no chip shows as
    // selected.
    var lineDirection by remember { mutableStateOf("下行") }
    
    // ⭐ 选中的车型状态
    var selectedVehicle by remember { mutableStateOf(configs.firstOrNull() ?: VehicleConfig("DEFAULT", 0.06f, 0.08f, 0.1f, 0.12f, 0.15f, 0.2f)) }
    
    // The selectedVehicle initial value above is computed only once by remember. If configs
    // changes later, the selection stays on the first entry, or on the built-in DEFAULT when
    // configs was empty.
    var vehicleTypeExpanded by remember { mutableStateOf(false) } // 车型下拉框状态
    // These labels are also the exact values passed to onConfirm as the direction.
    val directions = listOf("上行", "下行", "单线")

    // Confirm passes the selected vehicle's name as the first argument and the whole config as the
    // fourth. The line name is not checked and may be blank.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Column {
                Text(if (isSimulating) "开始检测会话 (模拟)" else "开始检测会话 (在线)", fontWeight = FontWeight.Bold, fontSize = 20.sp, color = TechTextPrimary)
                Text("检测将开始计时与上传", fontSize = 12.sp, color = TechTextSecondary)
            }
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(16.dp), modifier = Modifier.padding(top = 8.dp)) {

                // 1. ⭐ 车型选择器 (下拉框)
                Box {
                    // The Surface and the DropdownMenu share the same Box, so the menu is anchored
                    // under this field.
                    Surface(
                        onClick = { vehicleTypeExpanded = true },
                        shape = RoundedCornerShape(4.dp),
                        border = BorderStroke(1.dp, TechGridColor),
                        color = TechCardBg,
                        modifier = Modifier.fillMaxWidth().height(56.dp)
                    ) {
                        Row(
                            modifier = Modifier.padding(horizontal = 12.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Icon(Icons.Default.DirectionsBus, null, tint = TechBlue, modifier = Modifier.padding(end=8.dp))
                            Text("适配车型: ${selectedVehicle.name}", color = TechTextPrimary, fontSize = 16.sp)
                            Spacer(Modifier.weight(1f))
                            Icon(Icons.Default.ArrowDropDown, null, tint = TechTextPrimary)
                        }
                    }
                    
                    // An empty configs list opens a menu with no items, and the selection stays on
                    // its initial value.
                    DropdownMenu(
                        expanded = vehicleTypeExpanded,
                        onDismissRequest = { vehicleTypeExpanded = false },
                        modifier = Modifier.background(TechCardBg).fillMaxWidth(0.8f)
                    ) {
                        // 动态显示手机里可用的车型
                        configs.forEach { vehicle ->
                            DropdownMenuItem(
                                text = { 
                                    Column {
                                        Text(vehicle.name, color = TechTextPrimary, fontWeight = FontWeight.Bold)
                                        // The menu entry shows only the g1 and g8 values of each
                                        // config.
                                        Text("G1:${vehicle.g1} G8:${vehicle.g8}", color = TechTextSecondary, fontSize = 10.sp)
                                    }
                                },
                                onClick = {
                                    selectedVehicle = vehicle
                                    vehicleTypeExpanded = false
                                }
                            )
                        }
                    }
                }

                // 2. 线路名输入
                OutlinedTextField(
                    value = lineName,
                    onValueChange = { lineName = it },
                    label = { Text("线路编号", color = TechTextSecondary) },
                    leadingIcon = { Icon(Icons.Default.Map, null, tint = TechOrange) },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = TechTextPrimary,
                        unfocusedTextColor = TechTextPrimary,
                        focusedBorderColor = TechOrange,
                        unfocusedBorderColor = TechGridColor,
                        cursorColor = TechOrange,
                        focusedContainerColor = TechCardBg,
                        unfocusedContainerColor = TechCardBg
                    )
                )
                
                // 3. 方向选择器
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    Text("行驶方向:", color = TechTextPrimary, fontSize = 16.sp)
                    // The selected chip is found by string equality with lineDirection.
                    directions.forEach { direction ->
                        Surface(
                            onClick = { lineDirection = direction },
                            shape = RoundedCornerShape(4.dp),
                            border = BorderStroke(1.dp, TechGridColor),
                            color = if(lineDirection == direction) TechBlue.copy(alpha=0.2f) else TechCardBg
                        ) {
                            Text(
                                direction,
                                color = TechTextPrimary,
                                modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp)
                            )
                        }
                    }
                }

                // This hint appears only in simulation mode, alongside the title suffix and the
                // orange cancel text.
                if (isSimulating) {
                    Text("提示: 当前为模拟模式，数据仅本地生成", color = TechOrange, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                }
            }
        },
        confirmButton = {
            Button(
                onClick = { 
                    // ⭐ 回调第四个参数，将选中的车型传回去
                    onConfirm(selectedVehicle.name, lineName, lineDirection, selectedVehicle) 
                },
                colors = ButtonDefaults.buttonColors(containerColor = TechGreen)
            ) {
                Icon(Icons.Default.Check, null, modifier = Modifier.size(18.dp))
                Spacer(Modifier.width(8.dp))
                Text("开始记录", fontWeight = FontWeight.Bold, color = TechTextPrimary)
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text("取消", color = if (isSimulating) TechOrange else TechTextSecondary)
            }
        },
        containerColor = TechCardBg
    )
}

@Composable
fun TechHudDashboard(
    speed: Float,
    currentLimit: Float,
    deviation: Float,
    mileage: String,
    lineName: String,
    lineDirection: String,
    trainNumber: String,
    vehicleType: String,
    isActive: Boolean,
    trainCount: Int,
    isRecording: Boolean,
    isConnected: Boolean,
    onStartClick: () -> Unit
) {
    // The displayed number eases toward each new speed, so it briefly lags the value passed in.
    val animatedSpeed by animateFloatAsState(targetValue = speed, label = "speed")

    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .height(300.dp)
            .padding(vertical = 4.dp),
        shape = RoundedCornerShape(16.dp),
        color = TechCardBg.copy(alpha = 0.3f),
        border = BorderStroke(1.dp, TechGridColor.copy(alpha = 0.5f))
    ) {
        // The 4:6 weights split the row between the speed panel and the details column, with a 1dp
        // divider between them.
        Row(modifier = Modifier.fillMaxSize()) {
            
            // --- 左侧：速度 ---
            Box(
                modifier = Modifier
                    .weight(4f)
                    .fillMaxHeight()
                    .background(
                        Brush.verticalGradient(
                            colors = listOf(TechBlue.copy(alpha = 0.15f), Color.Transparent)
                        )
                    ),
                contentAlignment = Alignment.Center
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(
                        text = "CURRENT",
                        color = TechBlue.copy(alpha = 0.8f),
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Black,
                        letterSpacing = 2.sp
                    )
                    Spacer(Modifier.height(8.dp))
                    // Formatting uses the device default locale, so the decimal separator follows
                    // system settings. With one line, no soft wrap and visible overflow, wide
                    // values at 110sp spill past the box instead of wrapping or being cut.
                    Text(
                        text = String.format("%.1f", animatedSpeed),
                        fontSize = 110.sp,
                        fontWeight = FontWeight.ExtraBold,
                        color = TechTextPrimary,
                        style = TextStyle(
                            shadow = androidx.compose.ui.graphics.Shadow(
                                color = TechBlue,
                                blurRadius = 30f 
                            )
                        ),
                        maxLines = 1,
                        softWrap = false,
                        overflow = TextOverflow.Visible
                    )
                    Text(
                        text = "km/h",
                        color = TechTextSecondary,
                        fontSize = 18.sp,
                        fontFamily = FontFamily.Monospace
                    )
                }
            }

            Box(modifier = Modifier.width(1.dp).fillMaxHeight().background(TechGridColor))

            // --- 右侧 ---
            Column(
                modifier = Modifier
                    .weight(6f)
                    .fillMaxHeight()
                    .padding(16.dp),
                verticalArrangement = Arrangement.SpaceEvenly
            ) {
                // 限速状态
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // A limit of zero or below means no limit: the row shows FREE and "---" in the
                    // secondary colour.
                    Icon(
                        imageVector = Icons.Default.Speed,
                        contentDescription = null,
                        tint = if (currentLimit > 0) TechOrange else TechTextSecondary,
                        modifier = Modifier.size(24.dp)
                    )
                    Spacer(Modifier.width(8.dp))
                    
                    // ⭐ 限速数值颜色跟随状态
                    val limitColor = if (currentLimit > 0) TechOrange else TechTextSecondary
                    
                    Text(
                        text = if (currentLimit > 0) "LIMIT" else "FREE",
                        color = limitColor,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold
                    )
                    Spacer(Modifier.weight(1f))
                    // toInt truncates, so 79.9 shows as 79.
                    Text(
                        text = if (currentLimit > 0) "${currentLimit.toInt()}" else "---",
                        color = limitColor,
                        fontSize = 36.sp,
                        fontFamily = FontFamily.Monospace,
                        fontWeight = FontWeight.Bold
                    )
                }
                
                // 偏差
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Only a deviation strictly above 5 turns red: 5.0 stays green, 5.1 is red,
                    // and any negative value is green.
                    Icon(
                        imageVector = Icons.Default.CompareArrows,
                        contentDescription = null,
                        tint = if (deviation > 5) TechRed else TechGreen,
                        modifier = Modifier.size(24.dp)
                    )
                    Spacer(Modifier.width(8.dp))
                    Text(
                        text = "DEV",
                        color = TechTextSecondary,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold
                    )
                    Spacer(Modifier.weight(1f))
                    // Negative values already carry '-' from toInt. toInt truncates toward zero,
                    // so 0.5 shows "+0" and -0.5 shows "0".
                    val devSign = if(deviation > 0) "+" else ""
                    Text(
                        text = "$devSign${deviation.toInt()}",
                        color = if (deviation > 5) TechRed else TechGreen,
                        fontSize = 24.sp,
                        fontFamily = FontFamily.Monospace,
                        fontWeight = FontWeight.Bold
                    )
                }
                
                // 里程
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(
                        imageVector = Icons.Default.Timeline,
                        contentDescription = null,
                        tint = TechTextSecondary,
                        modifier = Modifier.size(24.dp)
                    )
                    Spacer(Modifier.width(8.dp))
                    Text(
                        text = "KM",
                        color = TechTextSecondary,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold
                    )
                    Spacer(Modifier.weight(1f))
                    Text(
                        text = mileage,
                        color = TechTextPrimary,
                        fontSize = 24.sp,
                        fontFamily = FontFamily.Monospace
                    )
                }

                // 【状态显示】
                val pStatus = if (!isConnected) "断开" else if(isRecording) "记录中" else "待机"
                // Disconnected takes priority over recording, so a recording session with the link
                // down shows the red disconnected state.
                val pColor = if (!isConnected) TechRed else if(isRecording) TechGreen else Color.Gray

                Column(modifier = Modifier.fillMaxWidth()) {
                    HorizontalDivider(color = TechGridColor, modifier = Modifier.padding(vertical = 4.dp))
                    
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        Text(
                            text = "状态:",
                            color = TechTextSecondary,
                            fontSize = 14.sp,
                            modifier = Modifier.padding(end = 8.dp)
                        )
                        
                        Surface(
                            color = pColor.copy(alpha = 0.2f),
                            shape = RoundedCornerShape(4.dp),
                            border = androidx.compose.foundation.BorderStroke(1.dp, pColor),
                            modifier = Modifier.padding(end = 8.dp)
                        ) {
                            Text(
                                text = pStatus,
                                color = pColor,
                                modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
                                fontSize = 12.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }

                        Text(
                            text = "线路:",
                            color = TechTextSecondary,
                            fontSize = 12.sp
                        )
                        Spacer(Modifier.width(4.dp))
                        // Blank or whitespace-only names show a placeholder instead of an empty
                        // gap.
                        Text(
                            text = lineName.ifBlank { "未设置" },
                            color = TechTextPrimary,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Bold
                        )
                        Spacer(Modifier.width(4.dp))
                        Text(
                            text = "($lineDirection)",
                            color = TechTextSecondary,
                            fontSize = 12.sp
                        )
                    }
                    
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        Text(
                            text = "车次:",
                            color = TechTextSecondary,
                            fontSize = 12.sp
                        )
                        Spacer(Modifier.width(4.dp))
                        Text(
                            text = trainNumber.ifBlank { "未设置" },
                            color = TechTextPrimary,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Medium
                        )
                    }

                    // The carriage tag appears only while connected and with a positive count.
                    if (isConnected && trainCount > 0) {
                        Spacer(Modifier.height(4.dp))
                        Text(
                            text = "场景标签: 车厢 $trainCount",
                            color = TechOrange,
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                    
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        Text(
                            text = "车型:",
                            color = TechTextSecondary,
                            fontSize = 12.sp
                        )
                        Spacer(Modifier.width(4.dp))
                        Text(
                            text = vehicleType.ifBlank { "默认车型" },
                            color = TechCyan,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Medium
                        )
                    }
                }

                // 【动态按钮逻辑】
                if (!isConnected) {
                    // 1. 断开状态：显示灰色不可用按钮
                    Button(
                        onClick = {},
                        modifier = Modifier.fillMaxWidth().height(40.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = Color.Gray.copy(alpha = 0.2f),
                            contentColor = Color.Gray
                        ),
                        shape = RoundedCornerShape(4.dp),
                        enabled = false
                    ) {
                        Icon(Icons.Default.BluetoothDisabled, null, modifier = Modifier.size(16.dp))
                        Spacer(Modifier.width(8.dp))
                        Text("蓝牙断开", fontSize = 12.sp)
                    }
                } else if (isRecording) {
                    // 2. 记录中：显示绿色运行中按钮
                    Button(
                        onClick = {
                            // 点击尝试停止 (配合主页面的全屏警告)
                        },
                        modifier = Modifier.fillMaxWidth().height(40.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = TechGreen.copy(alpha = 0.2f),
                            contentColor = TechGreen
                        ),
                        shape = RoundedCornerShape(4.dp),
                        // 记录中启用，以便触发全屏警告
                        enabled = true
                    ) {
                        Icon(Icons.Default.Check, null, modifier = Modifier.size(16.dp))
                        Spacer(Modifier.width(8.dp))
                        Text("检测进行中...", fontSize = 12.sp)
                    }
                } else {
                    // 3. 待机状态：开始检测 (支持模拟)
                    Button(
                        onClick = onStartClick,
                        modifier = Modifier.fillMaxWidth().height(40.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = TechBlue.copy(alpha = 0.2f), contentColor = TechBlue),
                        shape = RoundedCornerShape(4.dp),
                        enabled = true 
                    ) {
                        Icon(Icons.Default.PlayArrow, null, modifier = Modifier.size(16.dp))
                        Spacer(Modifier.width(8.dp))
                        Text("开始检测 (含模拟)", fontSize = 12.sp)
                    }
                }
            }
        }
    }
}
