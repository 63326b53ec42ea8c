/*
 * No-argument action that flips the shared showSystem state between true and false.
 */
package com.aldefen.app.ui

import androidx.compose.runtime.MutableState

internal class AppPickerToggleShowSystemAction(
    private val showSystem: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() {
        showSystem.value = !showSystem.value
    }
}
