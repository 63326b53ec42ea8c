/*
 * Shows the screen for a tab index, giving the shared view model to every screen and the connect
 * and disconnect callbacks only to the VPN screen.
 */
package com.aldefen.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key

internal class TabContent(
    private val vm: MainViewModel,
    private val onConnect: Function0<Unit>,
    private val onDisconnect: Function0<Unit>,
) {

    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        tab: Int,
    ) {
        // Screen for the selected tab; any index past 3 shows the info screen
        when (tab) {
            // Each branch sits in its own key, so each screen gets its own composition identity
            // and switching tabs does not reuse the previous screen's remembered state.
            0 -> key(-1540641153) {
                VpnScreen(vm, onConnect, onDisconnect)
            }
            1 -> key(-1540639032) {
                SpeedScreen(vm)
            }
            2 -> key(-1540637619) {
                ExclusionsScreen(vm)
            }
            3 -> key(-1540636057) {
                LogsScreen(vm)
            }
            else -> key(-1540634681) {
                // Negative indices also land here.
                InfoScreen(vm)
            }
        }
    }
}
