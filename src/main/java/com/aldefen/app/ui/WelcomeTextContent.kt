/*
 * Renders one of two welcome strings, centred across the width and chosen by the animated target
 * state. State 0 shows the first string as 24 sp bold at full scale. Any other value shows the
 * second as 18 sp semibold, scaled to 0.985.
 */
package com.aldefen.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class WelcomeTextContent(private val welcomePair: Pair<String, String>) {
  @Composable
  operator fun invoke(
    scope: AnimatedContentScope,
    targetState: Int,
  ) {
    // Every non-zero state, not only 1, falls through to the second string.
    val text = if (targetState == 0) welcomePair.first else welcomePair.second
    // The 12 dp horizontal padding keeps centred text off the screen edges.
    Box(modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp), contentAlignment = Alignment.Center) {
      Text(
        text = text,
        modifier = Modifier.scale(if (targetState == 0) 1.0f else 0.985f),
        color = Txt.copy(alpha = 0.96f),
        fontSize = if (targetState == 0) 24.sp else 18.sp,
        fontWeight = if (targetState == 0) FontWeight.Bold else FontWeight.SemiBold,
        textAlign = TextAlign.Center,
      )
    }
  }
}
