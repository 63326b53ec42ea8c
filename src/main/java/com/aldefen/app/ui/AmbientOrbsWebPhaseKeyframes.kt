/*
 * Sets a 4000 ms keyframe curve for a web phase that reaches 1 at 400 ms and 0 at 800 ms.
 */
package com.aldefen.app.ui

import androidx.compose.animation.core.KeyframesSpec

internal object AmbientOrbsWebPhaseKeyframes : Function1<KeyframesSpec.KeyframesSpecConfig<Float>, Unit> {
    override fun invoke(spec: KeyframesSpec.KeyframesSpecConfig<Float>) {
        spec.apply {
            durationMillis = 4000
            1f at 400
            0f at 800
        }
    }
}
