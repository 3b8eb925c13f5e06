/*
 * Builds the About panel as a Compose UI: app title, licence status, device ID, an admin code
 * generator, contact and privacy links and a demo-data button. The `AboutScreenContent` class
 * holds state handles owned by its caller and renders them when invoked. The private label
 * composables below it render small pieces of text for that layout. Text fields write straight
 * into the caller's `MutableState` holders, and buttons read those holders at click time before
 * handing the values to `InspectorViewModel`. The screen itself keeps no state of its own.
 */
package com.example.myapplication

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Train
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Wraps the caller's state so the About UI can be invoked like a function; reading `uiState.value`
 * inside `invoke` makes the layout recompose whenever the view model publishes a new
 * `InspectorState`.
 */
class AboutScreenContent(
    private val uiState: State<InspectorState>,
    private val activationCode: MutableState<String>,
    private val viewModel: InspectorViewModel,
    private val context: Context,
    private val adminTargetId: MutableState<String>,
    private val generatedResult: MutableState<String>,
    private val privacyUrl: String
) {
    /**
     * Declared as `operator` so a held instance can be rendered with call syntax, for example
     * `content()`.
     */
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier.padding(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Icon(Icons.Default.Train, contentDescription = null, modifier = Modifier.size(48.dp), tint = techAccent)
            Text(Trans.appName(uiState.value.isEnglish), color = techTextPrimary, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold)
            Spacer(Modifier.height(16.dp))
            // Unauthorized users get the trial or expiry notice plus the activation form, and
            // authorized users get the licence summary card; exactly one of the two branches
            // renders.
            if (!uiState.value.isAuthorized) {
                Text(
                    text = if (uiState.value.isTrial) {
                        if (uiState.value.isEnglish) "Trial: ${uiState.value.trialDaysRemaining} days remaining"
                        else "试用登记剩余: ${uiState.value.trialDaysRemaining} 天"
                    } else {
                        if (uiState.value.isEnglish) "Trial Access Expired\nPlease contact author for registration."
                        else "试用授权已到期\n请联系作者重新进行登记"
                    },
                    color = if (uiState.value.isTrial) techAlertYellow else techAlertRed,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold
                )
                // Each keystroke is stored in the caller-owned `activationCode`, so the typed code
                // survives recomposition of this composable.
                OutlinedTextField(
                    value = activationCode.value,
                    onValueChange = { activationCode.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { ActivationCodeLabel(uiState) },
                    colors = techTextFieldColors()
                )
                Button(
                    onClick = { viewModel.attemptAuthorize(context, activationCode.value) },
                    modifier = Modifier.fillMaxWidth()
                ) { ActivateButtonLabel(uiState) }
            } else {
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(8.dp),
                    color = techAccent.copy(alpha = 0.1f),
                    border = BorderStroke(1.dp, techAccent.copy(alpha = 0.5f))
                ) {
                    AuthorizedSurfaceContent(uiState)
                }
            }

            Spacer(Modifier.height(12.dp))
            // The device ID is shown in every state, so it stays visible both before and after
            // activation.
            Text("Device ID: ${uiState.value.deviceID}", color = techTextSecondary, fontSize = 10.sp)

            // The admin tools render only when `isAdmin` is set, independent of whether this
            // device is itself authorized.
            if (uiState.value.isAdmin) {
                HorizontalDivider(modifier = Modifier.padding(vertical = 16.dp), color = techGridColor)
                OutlinedTextField(
                    value = adminTargetId.value,
                    onValueChange = { adminTargetId.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { AdminTargetLabel() },
                    colors = techTextFieldColors()
                )
                Row(Modifier.fillMaxWidth().padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // Both buttons overwrite `generatedResult` with the view model's return value
                    // for the same target ID; the yearly variant also passes `2025`, while the
                    // permanent variant omits that argument.
                    Button({ generatedResult.value = viewModel.generateCode(adminTargetId.value, "YEAR", 2025) }, Modifier.weight(1f)) { YearCodeLabel() }
                    Button({ generatedResult.value = viewModel.generateCode(adminTargetId.value, "PERM") }, Modifier.weight(1f), colors = ButtonDefaults.buttonColors(containerColor = techAlertOrange)) { PermanentCodeLabel() }
                }
                // The result line appears only once a non-empty code exists; tapping it copies the
                // full text to the system clipboard under the label "code".
                if (generatedResult.value.isNotEmpty()) {
                    Text(generatedResult.value, modifier = Modifier.padding(8.dp).clickable {
                        val cb = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        cb.setPrimaryClip(ClipData.newPlainText("code", generatedResult.value))
                    }, color = techAccent, fontWeight = FontWeight.Bold)
                }
            }

            Spacer(Modifier.height(24.dp))
            Text(text = if (uiState.value.isEnglish) "Author: Li Ming" else "开发著作者：李明", color = techTextPrimary, fontSize = 12.sp)
            Text("Email: li.ming@mail.example", color = techAccent, fontSize = 12.sp)
            // Tapping starts an `ACTION_VIEW` intent on `privacyUrl`, leaving the choice of app to
            // Android's intent resolution.
            Text(stringResource(R.string.privacy_policy_title), 
                modifier = Modifier.clickable { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(privacyUrl))) },
                color = Color.Blue, textDecoration = TextDecoration.Underline)

            Spacer(Modifier.height(16.dp))
            // 演示模式按钮
            Button(
                onClick = { viewModel.generateMockData(context) },
                modifier = Modifier.fillMaxWidth().border(1.dp, techAccent, RoundedCornerShape(8.dp)),
                colors = ButtonDefaults.buttonColors(containerColor = techDeepBlue)
            ) { GenerateMockDataLabel(uiState) }
        }
    }
}

@Composable
private fun ActivationCodeLabel(uiState: State<InspectorState>) { Text(Trans.authCode(uiState.value.isEnglish)) }

@Composable
private fun ActivateButtonLabel(uiState: State<InspectorState>) { Text(if (uiState.value.isEnglish) "ACTIVATE" else "激活") }

@Composable
private fun AuthorizedSurfaceContent(uiState: State<InspectorState>) {
    val s = uiState.value
    Column(modifier = Modifier.padding(12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(Trans.authorized(s.isEnglish), color = techNeonGreen, fontWeight = FontWeight.Bold)
        // Permanent licences show only the permanent label; all other authorized states show the
        // yearly label followed by an expiry date.
        Text(if (s.isPermanent) Trans.authPermanent(s.isEnglish) else Trans.authYearly(s.isEnglish), color = techTextPrimary, fontSize = 13.sp)
        // `expiryTime` is read as epoch milliseconds and formatted as `yyyy-MM-dd` in the default
        // time zone; for example, `86_400_000` gives `1970-01-02` under UTC.
        if (!s.isPermanent) Text("${Trans.expiryDate(s.isEnglish)}: ${SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(s.expiryTime))}", color = techTextSecondary, fontSize = 12.sp)
    }
}

@Composable
private fun AdminTargetLabel() { Text(Trans.userRequestCode(true)) }

/**
 * The label text matches the `"YEAR"` kind string passed to `generateCode`.
 */
@Composable
private fun YearCodeLabel() { Text("YEAR") }

/**
 * The label text matches the `"PERM"` kind string passed to `generateCode`.
 */
@Composable
private fun PermanentCodeLabel() { Text("PERM") }

@Composable
private fun GenerateMockDataLabel(uiState: State<InspectorState>) { Text(if (uiState.value.isEnglish) "Generate demo data" else "生成演示数据", color = techAccent) }
