/*
 * Renders the result screen of a network diagnostic from values that are already computed and
 * passed in through the constructor. A scrollable area holds a pulsing status badge, three metric
 * tiles, status rows, an optional site panel, an optional warning panel and a toggle that expands
 * a details section, and a close button sits below it. The animation States are read during
 * composition, so the badge redraws as their values change. The expertMode state is shared with
 * the caller: the toggle writes it, and both the chevron and the details section read it.
 */
package com.aldefen.app.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Cancel
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.ExpandLess
import androidx.compose.material.icons.rounded.ExpandMore
import androidx.compose.material.icons.rounded.Language
import androidx.compose.material.icons.rounded.ManageSearch
import androidx.compose.material.icons.rounded.NetworkCheck
import androidx.compose.material.icons.rounded.Speed
import androidx.compose.material.icons.rounded.Warning
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.aldefen.app.core.DiagResult

/**
 * Holds precomputed diagnostic outcomes and draws them without changing any of them except
 * expertMode. Every three-way choice checks allGood before partial, so allGood wins when both are
 * true, and the failure variant is used only when both are false.
 */
internal class DiagResultsContent(
    private val allGood: Boolean,
    private val partial: Boolean,
    private val vpnSites: List<DiagResult>,
    private val pulseScale: State<Float>,
    private val statusColor: State<Color>,
    private val pulseAlpha: State<Float>,
    private val pingMs: Long,
    private val bestSpeed: DiagResult?,
    private val vpnPassed: Int,
    private val internetOk: Boolean,
    private val serverOk: Boolean,
    private val vpnWorking: Boolean,
    private val expertMode: MutableState<Boolean>,
    private val results: List<DiagResult>,
    private val onDismiss: () -> Unit,
) {
    /**
     * Must be called from a composable context. It builds its own outer Column, so the caller does
     * not need to supply a layout scope.
     */
    @Composable
    fun Content() {
                Column(Modifier.fillMaxWidth()) {
                // With weight(1f, fill = false), this column is only as tall as its content but
                // never taller than the space left after the close button, so the button stays on
                // screen. The padding comes after verticalScroll, so it is applied inside the
                // scrolled content and scrolls with it.
                Column(
                    Modifier.weight(1f, fill = false)
                        .verticalScroll(rememberScrollState())
                        .padding(horizontal = 16.dp)
                        .padding(top = 20.dp, bottom = 8.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // ── Анимированный статус-кружок ─────────────────────
                    Box(Modifier.size(88.dp), contentAlignment = Alignment.Center) {
                        // The outermost ring is scaled by pulseScale and faded by pulseAlpha.
                        // Reading .value here makes this box recompose on every animation frame,
                        // while the two inner circles keep a fixed size and alpha.
                        Box(Modifier.size(88.dp).scale(pulseScale.value)
                            .clip(CircleShape).background(statusColor.value.copy(alpha = pulseAlpha.value)))
                        Box(Modifier.size(66.dp).clip(CircleShape)
                            .background(statusColor.value.copy(alpha = 0.08f)))
                        Box(Modifier.size(52.dp).clip(CircleShape)
                            .background(statusColor.value.copy(alpha = 0.14f))
                            .border(1.5.dp, statusColor.value.copy(alpha = 0.5f), CircleShape),
                            contentAlignment = Alignment.Center) {
                            // The icon follows the same precedence as the two captions below it,
                            // so badge, title and subtitle always describe the same state.
                            Icon(
                                if (allGood) Icons.Rounded.CheckCircle
                                else if (partial) Icons.Rounded.Warning
                                else Icons.Rounded.Cancel,
                                null, Modifier.size(26.dp), tint = statusColor.value
                            )
                        }
                    }

                    Spacer(Modifier.height(10.dp))
                    Text(
                        if (allGood) "VPN работает" else if (partial) "Есть проблемы" else "Нет соединения",
                        color = statusColor.value, fontSize = 18.sp, fontWeight = FontWeight.Bold
                    )
                    Text(
                        if (allGood) "Все проверки пройдены"
                        else if (partial) "Некоторые тесты не прошли"
                        else "Проверьте подключение",
                        color = TxtDim, fontSize = 12.sp
                    )

                    Spacer(Modifier.height(16.dp))
                    // ── 3 плитки ────────────────────────────────────────
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // The number and unit appear only for positive pingMs; otherwise the tile
                        // shows a dash. Colour thresholds: 80 ms gives Secondary, 180 ms gives
                        // Warn (not under 100, under 250), 300 ms gives Danger, and a negative
                        // value gives TxtDim.
                        DiagMetricCard(Modifier.weight(1f), Icons.Rounded.NetworkCheck,
                            if (pingMs > 0) "$pingMs" else "—", if (pingMs > 0) "мс" else "",
                            "Пинг",
                            if (pingMs < 0) TxtDim else if (pingMs < 100) Secondary
                            else if (pingMs < 250) Warn else Danger
                        )
                        // Speeds of 0.05 Mbit/s or less, or a null bestSpeed, are shown as a dash
                        // with TxtDim. Otherwise the value is rounded to a whole number by "%.0f":
                        // 12.6 shows "13" with Secondary (≥10), 5.0 shows Warn (≥3) and 1.2 shows
                        // Danger.
                        DiagMetricCard(Modifier.weight(1f), Icons.Rounded.Speed,
                            if (bestSpeed != null && bestSpeed.speedMbps > 0.05)
                                "%.0f".format(bestSpeed.speedMbps) else "—",
                            if (bestSpeed != null && bestSpeed.speedMbps > 0.05) "Мбит" else "",
                            "Сеть",
                            if (bestSpeed == null || bestSpeed.speedMbps <= 0.05) TxtDim
                            else if (bestSpeed.speedMbps >= 10) Secondary
                            else if (bestSpeed.speedMbps >= 3) Warn else Danger
                        )
                        // Shows passed/total sites. For example, 5/5 is Secondary, 3/5 is Warn
                        // because some passed, 0/5 is Danger, and an empty vpnSites list shows a
                        // dash with TxtDim.
                        DiagMetricCard(Modifier.weight(1f), Icons.Rounded.Language,
                            if (vpnSites.isNotEmpty()) "$vpnPassed/${vpnSites.size}" else "—",
                            "", "Сайты",
                            if (vpnSites.isEmpty()) TxtDim
                            else if (vpnPassed == vpnSites.size) Secondary
                            else if (vpnPassed > 0) Warn else Danger
                        )
                    }

                    Spacer(Modifier.height(14.dp))
                    // ── Строки состояния (сразу видимы) ─────────────────
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        shape    = RoundedCornerShape(14.dp),
                        color    = BgCard,
                        border   = BorderStroke(1.dp, Border)
                    ) {
                        // These rows are shown in every outcome and receive only the two
                        // reachability flags.
                        DiagStatusRows(
                            internetOk = internetOk,
                            serverOk   = serverOk
                        )
                    }
                    // ── Сайты, если есть ────────────────────────────────
                    if (vpnSites.isNotEmpty()) {
                        Spacer(Modifier.height(10.dp))
                        Surface(
                            modifier = Modifier.fillMaxWidth(),
                            shape    = RoundedCornerShape(14.dp),
                            color    = BgCard,
                            border   = BorderStroke(1.dp, Border)
                        ) {
                            // Rendered only when vpnSites is non-empty, so DiagSitesRows is never
                            // called with an empty list from here.
                            DiagSitesRows(vpnSites = vpnSites)
                        }
                    }
                    // ── Предупреждения (компактно) ───────────────────────
                    if (!allGood) {
                        // Shown whenever allGood is false, which covers both the partial case and
                        // the full failure case. vpnWorking is passed on only to this panel.
                        Spacer(Modifier.height(10.dp))
                        Surface(
                            modifier = Modifier.fillMaxWidth(),
                            shape    = RoundedCornerShape(12.dp),
                            color    = Warn.copy(alpha = 0.05f),
                            border   = BorderStroke(1.dp, Warn.copy(alpha = 0.2f))
                        ) {
                            DiagWarningRows(
                                internetOk  = internetOk,
                                serverOk    = serverOk,
                                vpnWorking  = vpnWorking
                            )
                        }
                    }

                    // ── Экспертный режим ────────────────────────────────
                    Spacer(Modifier.height(12.dp))
                    // The clip comes before clickable, which keeps the press ripple inside the
                    // rounded corners. A tap flips expertMode, and that drives both the chevron
                    // icon and the AnimatedVisibility below.
                    Surface(
                        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
                            .clickable { expertMode.value = !expertMode.value },
                        shape  = RoundedCornerShape(12.dp),
                        color  = PrimaryDim.copy(alpha = 0.2f),
                        border = BorderStroke(1.dp, Primary.copy(alpha = 0.2f))
                    ) {
                        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                            Icon(Icons.Rounded.ManageSearch, null, Modifier.size(16.dp), tint = Primary)
                            HSpacer(8)
                            Text("Подробнее", color = Primary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                            Spacer(Modifier.weight(1f))
                            // Points up while details are expanded and down while they are
                            // collapsed, mirroring expertMode.
                            Icon(if (expertMode.value) Icons.Rounded.ExpandLess else Icons.Rounded.ExpandMore,
                                null, Modifier.size(18.dp), tint = TxtDim)
                        }
                    }
                    // The section expands and fades over 280 ms and collapses the same way. While
                    // it is hidden and not animating, DiagResultsDetails is not composed, so the
                    // full results list is laid out only on demand.
                    AnimatedVisibility(
                        visible = expertMode.value,
                        enter = expandVertically(tween(280)) + fadeIn(tween(280)),
                        exit  = shrinkVertically(tween(280)) + fadeOut(tween(280))
                    ) {
                        DiagResultsDetails(results = results)
                    }

                    Spacer(Modifier.height(8.dp))
                }

                // This box lives outside the weighted scroll column, so the close button stays
                // pinned below the scrollable content instead of scrolling away.
                Box(Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
                    contentAlignment = Alignment.TopStart) {
                    // onDismiss is passed through unchanged, so closing the screen is left
                    // entirely to the caller.
                    Button(
                        onClick  = onDismiss,
                        modifier = Modifier.fillMaxWidth().height(48.dp),
                        shape    = RoundedCornerShape(12.dp),
                        colors   = ButtonDefaults.buttonColors(containerColor = Primary)
                    ) {
                        Text("Закрыть", fontWeight = FontWeight.Bold, fontSize = 15.sp)
                    }
                }
            } // end Column
}
}
