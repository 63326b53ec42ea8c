/*
 * Shows two fixed status rows, internet and then VPN server, with a thin divider between them.
 * Each row gets an icon, a label, a status word picked by its Boolean flag, and that same flag
 * passed through to DiagStatusRow.
 */
package com.aldefen.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Security
import androidx.compose.material.icons.rounded.Wifi
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun DiagStatusRows(internetOk: Boolean, serverOk: Boolean) {
    Column(modifier = Modifier.padding(horizontal = 14.dp, vertical = 2.dp)) {
        DiagStatusRow(Icons.Rounded.Wifi, "Интернет",
            if (internetOk) "Подключён" else "Нет сети", internetOk)
        // The one divider sits between the only two rows.
        HorizontalDivider(thickness = 0.5.dp, color = Border.copy(0.4f))
        DiagStatusRow(Icons.Rounded.Security, "VPN сервер",
            if (serverOk) "Доступен" else "Недоступен", serverOk)
    }
}
