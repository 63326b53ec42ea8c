package com.aldefen.app.ui

/**
 * Click handler for the update card's dismiss button; it only forwards to the view model.
 */
internal class DismissUpdateAction(
    private val vm: MainViewModel,
) : Function0<Unit> {

    override fun invoke() {
        vm.dismissUpdate()
    }
}
