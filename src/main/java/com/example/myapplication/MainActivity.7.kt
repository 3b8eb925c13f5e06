package com.example.myapplication

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.layout.Spacer
import kotlin.math.abs

private val TechTextSecondary = Color(0xFF94A3B8); private val TechAccent = Color(0xFF00F2FF)

@Composable
fun ManualContent(isEn: Boolean) {
    // Each section shows the English text when isEn is true, otherwise the Chinese text.
    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        ManualSection(if(isEn) "1. Real-time Monitoring (Home)" else "1. 实时监测 (首页)", if(isEn) "View real-time speed, acceleration (H/V), and mileage. Click START to begin a detection mission. Ensure GPS array lights are green for best accuracy." else "查看实时车速、加速度（水加/垂加）和推算里程。点击“开始检测”记录数据。请确保顶部15阶卫星灯尽可能点亮以获得最佳精度。")
        ManualSection(if(isEn) "2. Line Data (Collection)" else "2. 线路数据 (核心采集)", if(isEn) "This module builds the coordinate library. \n• Auto Sample: System records points every 100m. \n• Anchor: The 'Golden Point'. Manually enter accurate mileage at markers to 'nail' the coordinates. \n• Optimize: Click 'OPTIMIZE PRECISION' to align all raw data to your anchors." else "该模块用于建立坐标库。\n• 自动采集：每100米记录一个参考点。\n• 插入锚点：核心功能！在确定的公里标下录入准确里程。锚点是高精度的基础，请勿在不确定的位置录入。\n• 精密校准：录入多个锚点后，点击“一键精密校准”，系统会自动纠正全线误差。")
        ManualSection(if(isEn) "3. Detection Ledger (Records)" else "3. 检测记录 (历史台账)", if(isEn) "Review history sessions, view waveforms, and export reports to CSV for WeChat/WhatsApp sharing." else "回顾历史检测任务，查看加速度波形，并将分析报告导出为 CSV 文件分享给好友。")
        ManualSection(if(isEn) "4. Config (System)" else "4. 参数配置 (设置)", if(isEn) "Switch language, set detection thresholds (L1/L2/L3), and manage vehicle profiles." else "切换中英文语言，设置超限报警门限（一级/二级/三级），以及管理不同车型的配置信息。")
    }
}

@Composable fun ManualSection(title: String, content: String) { Column(modifier = Modifier.padding(bottom=16.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) { Text(title, color = TechAccent, fontSize = 14.sp, fontWeight = FontWeight.Bold); Spacer(Modifier.height(4.dp)); Text(content, color = TechTextSecondary, fontSize = 12.sp, lineHeight = 18.sp) } }

@Composable
fun RealTimeChart(data: List<Float>, color: Color, strokeWidth: Float, modifier: Modifier = Modifier) {
    Canvas(modifier = modifier.fillMaxSize()) {
        // Needs two points because step divides by size - 1.
        if (data.size < 2) return@Canvas
        val pad = 20.dp.toPx()
        val w = size.width - pad * 2
        val h = size.height - pad * 2
        
        // Scale to the largest absolute value so that positive and negative swings share one
        // symmetric range; the floor of 5 keeps small signals from filling the height, e.g. a peak
        // of 2 reaches only 40% of the half-height.
        val max = (data.maxOfOrNull { abs(it) } ?: 5f).coerceAtLeast(5f)
        // The zero value sits at mid-height, and positive values go up because canvas y grows
        // downward; v equal to max lands exactly at the top padding.
        fun getY(v: Float): Float = (size.height / 2) - ((v / max) * (h / 2))
        
        // 水平基准线
        drawLine(Color.DarkGray, Offset(pad, size.height/2), Offset(size.width-pad, size.height/2), 1.dp.toPx())
        
        // Points are spread evenly over the padded width: e.g. a 340 px width with 20 px padding
        // gives 300 px, and 4 points give a step of 100.
        val step = w / (data.size - 1)
        for (i in 0 until data.size - 1) {
            drawLine(color, 
                Offset(pad + i * step, getY(data[i])), 
                Offset(pad + (i+1) * step, getY(data[i+1])), 
                strokeWidth, 
                cap = StrokeCap.Round)
            
            // 拐点圆点
            drawCircle(color, 2.dp.toPx(), Offset(pad + i * step, getY(data[i])))
        }
        // The last point gets a larger dot to mark the newest value; the loop above dots every
        // other point.
        if (data.isNotEmpty()) {
            drawCircle(color, 3.dp.toPx(), Offset(pad + (data.size-1) * step, getY(data.last())))
        }
    }
}
