/*
 * Draws the per-site diagnostic list. DiagSitesRows gives each DiagResult a row, with the name
 * filling the spare width, then builds a DiagSiteText for that site and invokes it to draw the
 * speed word. DiagSiteText reads only success and latencyMs, so a failed site shows as unavailable
 * in Danger whatever its latency.
 */
package com.aldefen.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.aldefen.app.core.DiagResult

private class DiagSiteText(
    private val site: DiagResult
)
{
    @Composable
    operator fun invoke() {
        // Speed label by latency: under 500 ms fast, under 1500 ms medium, otherwise slow
        val latencyText = if (site.success) {
            // The word and the color below use the same 500 and 1500 limits and must change
            // together: 499 ms gives fast in Secondary, 500 ms gives medium in Warn, and 1500 ms
            // gives slow in Danger.
            when {
                site.latencyMs < 500  -> "быстро"
                site.latencyMs < 1500 -> "средне"
                else -> "медленно"
            }
        } else "недоступен"

        Text(
            latencyText,
            fontSize = 11.sp,
            fontWeight = FontWeight.SemiBold,
            color = if (site.success) when {
                site.latencyMs < 500  -> Secondary
                site.latencyMs < 1500 -> Warn
                else -> Danger
            } else Danger,
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp))
    }
}

/**
 * One row per site checked through the tunnel: its name, then the speed word of DiagSiteText.
 */
@Composable
internal fun DiagSitesRows(vpnSites: List<DiagResult>) {
    Column(modifier = Modifier.padding(horizontal = 14.dp, vertical = 2.dp)) {
        vpnSites.forEachIndexed { i, site ->
            Row(Modifier.padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(site.name, color = Txt, fontSize = 13.sp, modifier = Modifier.weight(1f))
                DiagSiteText(site)()
            }
            // Dividers go only between rows: with three sites, indices 0 and 1 get one and the
            // last does not, and an empty list draws nothing.
            if (i < vpnSites.lastIndex) HorizontalDivider(thickness = 0.5.dp, color = Border.copy(0.4f))
        }
    }
}
