package com.aldefen.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.aldefen.app.core.UpdateInfo

/**
 * Content of the update prompt: version details, download progress or error state,
 * and the action buttons.
 *
 *   - updateProgress — 0..99 while downloading, -2 on error, other negative values when idle
 *   - updateDone     — true once the download has finished
 */
internal class UpdateCardContent(
    private val info: UpdateInfo,
    private val updateProgress: State<Int>,
    private val model: MainViewModel,
    private val updateDone: State<Boolean>,
) {

    /**
     * Draws a centred column with the header, title, version, optional size, progress or error,
     * and a button row. It reads updateProgress and updateDone, so a change to either redraws the
     * card.
     */
    @Composable
    operator fun invoke() {
        val surfaceModifier = Modifier.padding(20.dp)
        val sn = updateProgress

        // Column, centred horizontally
        Column(surfaceModifier, horizontalAlignment = Alignment.CenterHorizontally) {
            // Header icon
            Text("🔄", fontSize = 32.sp)

            Spacer(Modifier.height(8.dp))

            // Title
            Text("Доступно обновление", color = Txt, fontSize = 16.sp, fontWeight = FontWeight.Bold)

            Spacer(Modifier.height(4.dp))

            // Version name and code
            Text(
                "v${info.versionName} (code ${info.versionCode})", color = TxtDim, fontSize = 12.sp,
                fontFamily = FontFamily.Monospace,
            )

            // APK size in MB, only when known
            // Integer division truncates: 5,500,000 bytes shows as 5 МБ, and any size under
            // 1,048,576 bytes shows as 0 МБ.
            if (info.apkSize > 0L) {
                Text("Размер: ${info.apkSize / 1024 / 1024} МБ", color = TxtDim, fontSize = 11.sp)
            }

            Spacer(Modifier.height(16.dp))

            // Progress bar while downloading, error text on failure
            val progress0to99 = updateProgress0to99(sn.value)
            // The bar shows only for 0..99. A value of 100 or more falls through to the error
            // check and shows neither the bar nor the error.
            if (progress0to99) {
                // The lambda is rebuilt only when the state object itself changes. Because it
                // reads the value lazily, the bar follows progress updates without being rebuilt.
                // A value of 42 becomes 0.42f, the 0..1 fraction the indicator expects.
                val progressFraction = remember(sn) { { sn.value / 100f } }
                LinearProgressIndicator(
                    progress = progressFraction,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(4.dp)
                        .clip(RoundedCornerShape(2.dp)),
                    color = Primary,
                    trackColor = Border,
                )

                Spacer(Modifier.height(4.dp))

                // Shows the same value as the bar, so 42 appears as 42%.
                Text("${sn.value}%", color = Primary, fontSize = 11.sp, fontFamily = FontFamily.Monospace)

                Spacer(Modifier.height(8.dp))
            } else {
                // Only -2 counts as a failed download; every other negative value shows nothing
                // here.
                val progressError = sn.value == -2
                if (progressError) {
                    Text("Ошибка загрузки", color = Danger, fontSize = 12.sp)

                    Spacer(Modifier.height(8.dp))
                }
            }

            // Button row, 12.dp apart
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                // Dismiss is offered in every download state.
                TextButton(onClick = DismissUpdateAction(model)) {
                    Text("Позже", color = TxtDim)
                }

                // Finished download offers the follow-up action; idle state offers the download
                val isUpdateDone = updateDone.value
                // Once the download is done, install replaces the download button, whatever
                // updateProgress holds.
                if (isUpdateDone) {
                    Button(
                        onClick = InstallUpdateAction(model),
                        colors = ButtonDefaults.buttonColors(containerColor = Secondary),
                    ) {
                        Text("Установить")
                    }
                } else {
                    val progressIdle = sn.value
                    // Negative covers both idle and -2, so a failed download can be started again. No
                    // button shows while the value is 0 or higher.
                    if (progressIdle < 0) {
                        Button(
                            onClick = DownloadUpdateAction(model),
                            colors = ButtonDefaults.buttonColors(containerColor = Primary),
                        ) {
                            Text("Скачать")
                        }
                    }
                }
            }
        }
    }

    /**
     * The bounds are inclusive: 0 and 99 count as downloading, 100 does not.
     */
    private fun updateProgress0to99(progress: Int): Boolean =
        progress in 0..99
}
