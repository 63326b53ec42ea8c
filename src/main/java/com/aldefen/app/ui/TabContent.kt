package com.aldefen.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerKt

/**
 * Maps a tab index to its screen. The connect and disconnect callbacks reach only the VPN screen.
 */
internal class TabContent(
    private val vm: MainViewModel,
    private val onConnect: Function0<Unit>,
    private val onDisconnect: Function0<Unit>,
) : Function4<AnimatedContentScope, Int, Composer, Int, Unit> {

    override fun invoke(
        scope: AnimatedContentScope,
        tab: Int,
        afterCommit: Composer,
        operation: Int,
    ) {
        // There is no skip check here, so the selected screen is composed on every call.
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(
                -455293974,
                operation,
                -1,
                "com.aldefen.app.ui.Root.<anonymous>.<anonymous>.<anonymous> (MainActivity.kt:439)",
            )
        }

        // Screen for the selected tab; any index past 3 shows the info screen
        when (tab) {
            // Each tab has its own group key, so switching tabs replaces the group instead of
            // reusing the previous screen's slots.
            0 -> {
                afterCommit.startReplaceableGroup(-1540641153)
                MainActivityKt.VpnScreen(vm, onConnect, onDisconnect, afterCommit, 8)
                afterCommit.endReplaceableGroup()
            }
            1 -> {
                afterCommit.startReplaceableGroup(-1540639032)
                MainActivityKt.SpeedScreen(vm, afterCommit, 8)
                afterCommit.endReplaceableGroup()
            }
            2 -> {
                afterCommit.startReplaceableGroup(-1540637619)
                MainActivityKt.ExclusionsScreen(vm, afterCommit, 8)
                afterCommit.endReplaceableGroup()
            }
            3 -> {
                afterCommit.startReplaceableGroup(-1540636057)
                MainActivityKt.LogsScreen(vm, afterCommit, 8)
                afterCommit.endReplaceableGroup()
            }
            else -> {
                // Negative indices also land here and show the info screen.
                afterCommit.startReplaceableGroup(-1540634681)
                MainActivityKt.InfoScreen(vm, afterCommit, 8)
                afterCommit.endReplaceableGroup()
            }
        }

        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd()
        }
    }
}
