/*
 * Zero-argument callback that passes its captured server to onSelect.
 */
package com.aldefen.app.ui

import com.aldefen.app.core.VpnServer

internal class ServerSelectAction(private val onSelect: (VpnServer) -> Unit, private val server: VpnServer) :
    Function0<Unit> {
  override fun invoke() {
    onSelect(server)
  }
}
