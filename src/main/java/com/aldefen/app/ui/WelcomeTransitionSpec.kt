/*
 * Builds the welcome text's content transform. Incoming text fades in from transparent over 950
 * ms, rises from 26 px below and grows from 0.94 scale. Outgoing text fades over 500 ms, moves 26
 * px up and grows to 1.02.
 */
package com.aldefen.app.ui

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith

internal object WelcomeTransitionSpec :
    Function1<AnimatedContentTransitionScope<Int>, ContentTransform> {
  /**
   * The slides get no tween, so they use the library's default spec rather than the 950 and 500 ms
   * timings.
   */
  override fun invoke(p1: AnimatedContentTransitionScope<Int>): ContentTransform = (fadeIn(animationSpec = tween(950),
      initialAlpha = 0.0f) + slideInVertically(initialOffsetY =
      VpnScreenOffset26) + scaleIn(animationSpec = tween(950),
      initialScale = 0.94f)) togetherWith (fadeOut(animationSpec = tween(500), targetAlpha = 0.0f) +
      slideOutVertically(targetOffsetY = VpnScreenOffsetMinus26) +
      scaleOut(animationSpec = tween(500), targetScale = 1.02f))
}
