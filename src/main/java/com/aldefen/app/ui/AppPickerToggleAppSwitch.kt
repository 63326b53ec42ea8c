/*
 * Ignores the Boolean it receives and reports the app's package name to onToggle.
 */
package com.aldefen.app.ui

internal class AppPickerToggleAppSwitch(
    private val onToggle: (String) -> Unit,
    private val app: AppItem,
) : Function1<Boolean, Unit> {
    override fun invoke(it: Boolean) {
        onToggle.invoke(app.packageName)
    }
}
