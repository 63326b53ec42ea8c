package com.aldefen.app.ui

import androidx.compose.runtime.MutableIntState

/**
 * Tab bar callback that stores the chosen index in the shared tab state.
 */
internal class TabSelectAction(
    private val tab: MutableIntState,
) : Function1<Int, Unit> {

    override fun invoke(index: Int) {
        // Writes the selected index into the tab state
        tab.intValue = index
    }
}
