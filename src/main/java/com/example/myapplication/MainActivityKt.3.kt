package com.example.myapplication

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// State helpers for the detail and about screens and the layout of the About screen.

private val TechCardBg = Color(4278981669L)

private val TechAccent = Color(4278252287L)

private fun detailScreenLambda166(state: MutableState<List<DetectionRecord>>): List<DetectionRecord> {
    return state.value
}

private fun detailScreenLambda169(state: MutableState<DetectionRecord>): DetectionRecord {
    return state.value
}

private fun detailScreenLambda172(state: MutableIntState): Int {
    return state.intValue
}

private fun detailScreenLambda175(state: MutableIntState): Int {
    return state.intValue
}

private fun detailScreenLambda178(state: MutableState<Boolean>): Boolean {
    return state.value
}

/**
 * Internal so that code outside this file can toggle the flag through the same state object.
 */
internal fun detailScreenLambda179(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun detailScreenLambda181(state: MutableState<DetectionRecord>): DetectionRecord {
    return state.value
}

/**
 * Passes the chosen index to detailScreenLambda176 together with the alert filter state.
 */
private fun detailScreenLambda200Lambda192Lambda191Lambda190Lambda189(i: Int, alertFilterDelegate: MutableIntState): Unit {
    detailScreenLambda176(alertFilterDelegate, i)
    return Unit
}

@Composable
fun AboutScreen(onBack: () -> Unit, viewModel: InspectorViewModel) {

    // The screen recomposes whenever viewModel.state emits, so the title's language follows
    // isEnglish without reopening the screen.
    val state = viewModel.state.collectAsState()
    val context = LocalContext.current
    // These states are remembered, so they survive recomposition but reset when AboutScreen leaves
    // the composition.
    val state2 = remember { mutableStateOf("") }
    val state3 = remember { mutableStateOf("") }
    val state4 = remember { mutableStateOf("") }
    // Starts false and is handed to AboutGuideContent, which reads and writes it through
    // aboutScreenLambda213 and aboutScreenLambda214.
    val state5 = remember { mutableStateOf(false) }
    // Resolved here during composition and passed down as a plain String.
    val privacyPolicyUrl = stringResource(R.string.privacy_policy_url)

    // Padding is applied before verticalScroll, so the 16 dp margin stays fixed while the content
    // scrolls inside it.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp)
            .verticalScroll(rememberScrollState())
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) {
                // With a null description, screen readers announce no label for the back button.
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
            }
            Text(
                text = if (aboutScreenLambda202(state).isEnglish) "Support & Manual" else "\u5e2e\u52a9\u4e0e\u8bf4\u660e",
                color = TechAccent,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold
            )
        }

        Spacer(Modifier.height(16.dp))

        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp)),
            color = TechCardBg,
            border = BorderStroke(1.dp, TechAccent.copy(alpha = 0.2f))
        ) {
            AboutGuideContent(state5, state)
        }

        Spacer(Modifier.height(16.dp))

        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(16.dp)),
            color = TechCardBg
        ) {
            AboutSupportContent(state, state2, viewModel, context, state3, state4, privacyPolicyUrl)
        }
    }
}

internal fun aboutScreenLambda204(state: MutableState<String>): String {
    return state.value
}

internal fun aboutScreenLambda207(state: MutableState<String>): String {
    return state.value
}

internal fun aboutScreenLambda210(state: MutableState<String>): String {
    return state.value
}

internal fun aboutScreenLambda213(state: MutableState<Boolean>): Boolean {
    return state.value
}

internal fun aboutScreenLambda214(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}
