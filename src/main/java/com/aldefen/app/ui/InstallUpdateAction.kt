package com.aldefen.app.ui

/**
 * Click handler for the install button shown once the download is done.
 */
internal class InstallUpdateAction(
    private val vm: MainViewModel,
) : Function0<Unit> {

    override fun invoke() {
        vm.installUpdate()
    }
}
