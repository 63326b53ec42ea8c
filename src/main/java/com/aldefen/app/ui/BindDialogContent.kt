/*
 * Renders the body of a dialog as a centered column whose content is chosen from the caller's
 * flags: an icon and title that switch on success, an instruction line only before success, an
 * error line whenever one is given, and a single action area. The action area shows a spinner
 * while loading. After success it shows a full-width button that opens the account site in a
 * browser, calls onConfirm and is labelled with the live countdown. Before success it shows a
 * cancel and confirm pair. The caller owns all state, and this code only reads it and forwards
 * clicks.
 */
package com.aldefen.app.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun BindDialogContent(
    success: Boolean,
    error: String?,
    isLoading: Boolean,
    context: Context,
    onConfirm: () -> Unit,
    secondsLeft: MutableIntState,
    onDismiss: () -> Unit
) {
    Column(
        modifier = Modifier.padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text(
            text = if (success) "\u2705" else "\uD83D\uDCF1",
            fontSize = 36.sp
        )
        Text(
            text = if (success) "\u0423\u0441\u0442\u0440\u043E\u0439\u0441\u0442\u0432\u043E \u043F\u0440\u0438\u0432\u044F\u0437\u0430\u043D\u043E!" else "\u041F\u0440\u0438\u0432\u044F\u0437\u0430\u0442\u044C \u0443\u0441\u0442\u0440\u043E\u0439\u0441\u0442\u0432\u043E",
            color = Txt,
            fontSize = 17.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center
        )
        // The instruction appears only before success, so afterwards just the icon, title, any
        // error and the button remain.
        if (!success) {
            Text(
                "\u041D\u0430\u0436\u043C\u0438\u0442\u0435 \u00AB\u041F\u0440\u0438\u0432\u044F\u0437\u0430\u0442\u044C\u00BB \u0447\u0442\u043E\u0431\u044B \u0441\u0432\u044F\u0437\u0430\u0442\u044C \u044D\u0442\u043E \u0443\u0441\u0442\u0440\u043E\u0439\u0441\u0442\u0432\u043E \u0441 \u0430\u043A\u043A\u0430\u0443\u043D\u0442\u043E\u043C \u043D\u0430 vpn-provider.example.",
                color = TxtDim,
                fontSize = 13.sp,
                textAlign = TextAlign.Center
            )
        }
        // The error line does not depend on success or loading, so an error passed together with
        // success is still shown.
        if (error != null) {
            Text(
                text = "\u041E\u0448\u0438\u0431\u043A\u0430: $error",
                color = Danger,
                fontSize = 12.sp,
                textAlign = TextAlign.Center
            )
        }
        // With the 12dp column gaps on both sides, this spacer puts 28dp between the last text
        // line and the action area.
        Spacer(Modifier.height(4.dp))
        // Loading is checked first, so the spinner replaces the buttons even when success is
        // already true.
        if (isLoading) {
            CircularProgressIndicator(modifier = Modifier.size(36.dp), color = Primary)
        } else if (success) {
            // OpenSiteAction builds a new click lambda on each recomposition, and that lambda
            // starts the browser before calling onConfirm.
            Button(
                onClick = OpenSiteAction(context, onConfirm),
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = Primary)
            ) {
                // Button content runs in a RowScope, which is what lets this call reach the
                // RowScope extension CountdownLabel.
                CountdownLabel(secondsLeft)
            }
        } else {
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.Top
            ) {
                // Both buttons use weight(1f), so they split the row width that remains after the
                // 12dp gap evenly.
                TextButton(
                    onClick = onDismiss,
                    modifier = Modifier.weight(1f)
                ) {
                    Text("\u041E\u0442\u043C\u0435\u043D\u0430")
                }
                Button(
                    onClick = onConfirm,
                    modifier = Modifier.weight(1f),
                    colors = ButtonDefaults.buttonColors(containerColor = Primary)
                ) {
                    Text("\u041F\u0440\u0438\u0432\u044F\u0437\u0430\u0442\u044C")
                }
            }
        }
    }
}
