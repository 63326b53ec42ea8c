/*
 * Callback object that writes the Boolean it receives into the shared showSystem state.
 */
package com.aldefen.app.ui

import androidx.compose.runtime.MutableState

internal class AppPickerSetShowSystem(
    private val showSystem: MutableState<Boolean>,
) : Function1<Boolean, Unit> {
    override fun invoke(value: Boolean) {
        showSystem.value = value
    }
}
