/*
 * No-argument callback that reports this app's package name to onToggle.
 */
package com.aldefen.app.ui

internal class AppPickerToggleApp(
    private val onToggle: (String) -> Unit,
    private val app: AppItem,
) : Function0<Unit> {
    override fun invoke() {
        onToggle.invoke(app.packageName)
    }
}
