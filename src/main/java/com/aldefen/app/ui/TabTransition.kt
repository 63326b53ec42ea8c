/*
 * Builds the content transform for a change of the integer target state: incoming content fades
 * and grows while outgoing content fades and shrinks.
 */
package com.aldefen.app.ui

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.togetherWith

internal object TabTransition : Function1<AnimatedContentTransitionScope<Int>, ContentTransform> {

    /**
     * togetherWith runs the enter and exit animations at the same time, so at 250 ms against 180
     * ms the outgoing content is gone 70 ms before the incoming content settles.
     */
    override fun invoke(
        scope: AnimatedContentTransitionScope<Int>,
    ): ContentTransform {
        // Fade and scale in from 0.96 over 250 ms, fade and scale out to 0.96 over 180 ms
        return (
            fadeIn(animationSpec = tween(250), initialAlpha = 0.0f) +
                scaleIn(animationSpec = tween(250), initialScale = 0.96f)
            ) togetherWith (
            fadeOut(animationSpec = tween(180), targetAlpha = 0.0f) +
                scaleOut(animationSpec = tween(180), targetScale = 0.96f)
            )
    }
}
