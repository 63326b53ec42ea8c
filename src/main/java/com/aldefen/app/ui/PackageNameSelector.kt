/*
 * Key selector that returns an app item's package name.
 */
package com.aldefen.app.ui

internal object PackageNameSelector : (AppItem) -> String {
    override fun invoke(it: AppItem): String {
        return it.packageName
    }
}
