package com.aldefen.app.ui

import com.aldefen.app.core.ExclusionsRepository

/**
 * Removes the address from its row's close button. Nothing changes while the VPN is active.
 */
internal class ExclusionToggleAction(
    private val vpnActive: Boolean,
    private val repo: ExclusionsRepository,
    private val address: String,
) : Function0<Unit> {

    override fun invoke() {
        if (!vpnActive) repo.toggleAddress(address)
    }
}
