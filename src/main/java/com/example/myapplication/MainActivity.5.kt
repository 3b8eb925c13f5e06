package com.example.myapplication

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

private val TechCardBg = Color(0xFF0C1425)
private val TechAccent = Color(0xFF00F2FF)
private val TechTextSecondary = Color(0xFF94A3B8)

@Composable
fun HistoryScreen(
    viewModel: InspectorViewModel,
    onNavigateToDetail: (Long) -> Unit
) {
    val state by viewModel.state.collectAsState()
    // Each entry is a session timestamp, used as the key for loading, deleting and navigating.
    val sessions by viewModel.historySessions.collectAsState()

    Column(modifier = Modifier.fillMaxSize().padding(16.dp)) {
        Text(Trans.ledgerTitle(state.isEnglish), color = TechAccent, fontSize = 24.sp, fontWeight = FontWeight.Bold)
        Spacer(modifier = Modifier.height(16.dp))

        if (sessions.isEmpty()) {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text(Trans.noData(state.isEnglish), color = TechTextSecondary)
            }
        } else {
            LazyColumn {
                items(sessions) { timestamp ->
                    HistoryItem(timestamp, viewModel, onNavigateToDetail)
                }
            }
        }
    }
}

@Composable
fun HistoryItem(timestamp: Long, viewModel: InspectorViewModel, onClick: (Long) -> Unit) {
    val state by viewModel.state.collectAsState()

    var stats by remember { mutableStateOf<Pair<Int, Int>?>(null) }
    var firstRec by remember { mutableStateOf<DetectionRecord?>(null) }
    var showDeleteDialog by remember { mutableStateOf(false) }

    // Load the session's summary counts and its first record for the row preview
    LaunchedEffect(timestamp) {
        // Both loads restart whenever timestamp changes. The remembered values are not keyed on
        // timestamp, so earlier values show until these callbacks replace them.
        viewModel.getSessionStats(timestamp) { stats = it as Pair<Int, Int>? }
        viewModel.getSessionFirstRecord(timestamp) { firstRec = it as DetectionRecord? }
    }

    // Date takes epoch milliseconds and SimpleDateFormat uses the device's default time zone; with
    // UTC, 0L formats as "01-01 00:00". The pattern has no year, and Locale.US keeps digits ASCII.
    val dateStr = SimpleDateFormat("MM-dd HH:mm", Locale.US).format(Date(timestamp))

    // Confirm deletes and then closes the dialog. Dismiss and cancel only close it.
    if (showDeleteDialog) {
        AlertDialog(
            onDismissRequest = { showDeleteDialog = false },
            confirmButton = {
                TextButton(onClick = {
                    viewModel.deleteSession(timestamp)
                    showDeleteDialog = false
                }) {
                    Text(Trans.btnDelete(state.isEnglish), color = Color.Red)
                }
            },
            dismissButton = {
                TextButton(onClick = { showDeleteDialog = false }) {
                    Text(if (state.isEnglish) "Cancel" else "取消", color = Color.LightGray)
                }
            },
            title = { Text(if(state.isEnglish) "Delete Session?" else "刪除紀錄？") },
            text = {
                Text(if (state.isEnglish) "This document will be lost in the fog of war forever." else "這份文書將永遠消失在戰爭迷霧中。")
            },
            containerColor = TechCardBg,
        )
    }

    // Keeps one click lambda across recompositions so clickable gets the same instance; it is
    // rebuilt only when onClick or timestamp changes.
    val onItemClick = remember(onClick, timestamp) { { onClick(timestamp) } }

    // Padding comes before clip and clickable, so the 6dp gap is not tappable, and the ripple
    // stays inside the rounded corners.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 6.dp)
            .clip(RoundedCornerShape(12.dp))
            .clickable(onClick = onItemClick),
        color = TechCardBg
    ) {
        Row(modifier = Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            // Stays null until the first record loads. The 56dp placeholder box keeps the row's
            // layout the same either way.
            if (firstRec != null) {
                Image(
                    bitmap = firstRec!!.scaledBitmap.asImageBitmap(),
                    contentDescription = null,
                    modifier = Modifier.size(56.dp).clip(RoundedCornerShape(8.dp))
                )
            } else {
                Box(modifier = Modifier.size(56.dp).background(Color(0xFF2A2F38), RoundedCornerShape(8.dp)))
            }
            Spacer(modifier = Modifier.width(16.dp))
            // Weight takes the width left over, so the delete button always stays at the row's
            // end.
            Column(modifier = Modifier.weight(1f)) {
                Text(dateStr, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                if (stats != null) {
                    Text(
                        "${if(state.isEnglish) "Units" else "探測"}: ${stats!!.first} | ${if(state.isEnglish) "Confirmed" else "確認"}: ${stats!!.second}",
                        color = TechTextSecondary, fontSize = 13.sp
                    )
                }
            }
            IconButton(onClick = { showDeleteDialog = true }) {
                Text("🗑️", fontSize = 20.sp)
            }
        }
    }
}
