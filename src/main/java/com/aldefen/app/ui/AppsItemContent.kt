/*
 * Renders one app row of a lazy list and toggles that app's exclusion in the repository while the
 * VPN is off.
 */
package com.aldefen.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.aldefen.app.core.ExclusionsRepository

internal class AppsItemContent(
    private val items: List<AppItem>,
    private val vpnActive: Boolean,
    private val repo: ExclusionsRepository,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // The click handler checks vpnActive again, so when the flag is true a click does nothing.
        SelectedAppRow(
            app = item,
            enabled = !vpnActive,
            onClick = {
                if (!vpnActive) repo.toggleApp(item.packageName)
            },
        )
    }
}
