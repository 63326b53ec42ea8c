/*
 * Click callback that forwards each call to the view model's downloadUpdate.
 */
package com.aldefen.app.ui

internal class DownloadUpdateAction(
    private val vm: MainViewModel,
) : Function0<Unit> {

    override fun invoke() {
        vm.downloadUpdate()
    }
}
