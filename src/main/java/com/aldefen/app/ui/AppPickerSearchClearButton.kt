/*
 * Returns a composable lambda rather than emitting UI itself, so it can be passed wherever a
 * composable slot is expected; a tap sends an empty string to onSearchChange.
 */
package com.aldefen.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

// Clear button shown only while the search field has text
internal fun appPickerSearchClearButton(
    searchQuery: String,
    onSearchChange: (String) -> Unit,
): @Composable () -> Unit = {
    if (searchQuery.isNotEmpty()) {
        IconButton(
            onClick = { onSearchChange("") },
            content = { Icon(Icons.Default.Close, contentDescription = null) },
        )
    }
}
