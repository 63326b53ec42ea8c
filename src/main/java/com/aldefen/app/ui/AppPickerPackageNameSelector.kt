/*
 * Selector function that returns an AppItem's package name.
 */
package com.aldefen.app.ui

internal object AppPickerPackageNameSelector : Function1<AppItem, String> {
    override fun invoke(it: AppItem): String = it.packageName
}
