package com.aldefen.app.ui

import androidx.compose.animation.AnimatedContentKt
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.EnterExitTransitionKt
import androidx.compose.animation.core.AnimationSpecKt

/**
 * The same transform is used for every tab change, because the scope's initial and target states
 * are never read.
 */
internal object TabTransition : Function1<AnimatedContentTransitionScope<Int>, ContentTransform> {

    /**
     * Enter and exit run together, and exit is 70 ms shorter, so the old screen is gone before the
     * new one settles.
     */
    override fun invoke(
        scope: AnimatedContentTransitionScope<Int>,
    ): ContentTransform {
        // Fade and scale in from 0.96 over 250 ms, fade and scale out to 0.96 over 180 ms
        return AnimatedContentKt.togetherWith(
            EnterExitTransitionKt.`fadeIn$default`(
                AnimationSpecKt.`tween$default`(250, 0, null, 6, null),
                0.0f,
                2,
                null,
            ).plus(
                EnterExitTransitionKt.`scaleIn_L8ZKh_E$default`(
                    AnimationSpecKt.`tween$default`(250, 0, null, 6, null),
                    0.96f,
                    0L,
                    4,
                    null,
                ),
            ),
            EnterExitTransitionKt.`fadeOut$default`(
                AnimationSpecKt.`tween$default`(180, 0, null, 6, null),
                0.0f,
                2,
                null,
            ).plus(
                EnterExitTransitionKt.`scaleOut_L8ZKh_E$default`(
                    AnimationSpecKt.`tween$default`(180, 0, null, 6, null),
                    0.96f,
                    0L,
                    4,
                    null,
                ),
            ),
        )
    }
}
