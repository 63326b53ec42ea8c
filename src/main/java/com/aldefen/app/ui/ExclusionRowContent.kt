/*
 * Draws one exclusion entry of a lazy list as a bordered card, with the string in monospace on the
 * left and a close button on the right. ExclusionToggleAction handles the button's click and gets
 * the same vpnActive flag, repository and string. The button is disabled while vpnActive is true.
 * Each row holds only the list and flag it was created with, so the repository keeps the changing
 * state.
 */
package com.aldefen.app.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.aldefen.app.core.ExclusionsRepository

internal class ExclusionRowContent(
    private val items: List<String>,
    private val vpnActive: Boolean,
    private val repo: ExclusionsRepository,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must be inside items, or the lookup throws.
        val s = items[index]
        Surface(
            shape = RoundedCornerShape(10.dp),
            color = BgCard,
            border = BorderStroke(1.dp, Border),
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 14.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) gives the text the width left over after the 32 dp button, so a long
                // entry wraps and does not push the button out of the row.
                Text(
                    text = s,
                    color = Txt,
                    fontSize = 13.sp,
                    fontFamily = FontFamily.Monospace,
                    modifier = Modifier.weight(1f),
                )
                IconButton(
                    onClick = ExclusionToggleAction(vpnActive, repo, s),
                    enabled = !vpnActive,
                    modifier = Modifier.size(32.dp),
                ) {
                    Icon(
                        imageVector = Icons.Filled.Close,
                        contentDescription = "Удалить",
                        tint = TxtMuted,
                    )
                }
            }
        }
    }
}
