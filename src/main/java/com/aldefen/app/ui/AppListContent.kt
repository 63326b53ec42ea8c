/*
 * Adds one row per app in the filtered list to a lazy list, highlighting rows whose package name
 * is in the selected set. A tap on the row or on its checkbox goes through helper builders that
 * receive onToggle and the app. The selection itself stays with the caller, which must pass an
 * updated set for the highlight and checkbox to change. The icon and the system badge appear only
 * when the app has them.
 */
package com.aldefen.app.ui

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.accompanist.drawablepainter.rememberDrawablePainter

/**
 * 앱 목록 아이템 리스트 콘텐츠.
 */
internal fun LazyListScope.AppListContent(
    filtered: List<AppItem>,
    selectedApps: Set<String>,
    onToggle: (String) -> Unit
) {
    // Lazy list keys must be unique within the list, and Compose throws on a duplicate key, so the
    // selector's keys must differ for every app in the list.
    items(
        items = filtered,
        key = AppPickerPackageNameSelector
    ) { app ->
        val isSel = app.packageName in selectedApps
        // Whenever the selection flips, the background fades over 200 ms between transparent and
        // the primary color at 8% alpha.
        val bg by animateColorAsState(if (isSel) Primary.copy(alpha = 0.08f) else Color.Transparent,
            tween(200), label = "apbg")
        Surface(
            shape = RoundedCornerShape(8.dp),
            color = bg, modifier = Modifier.fillMaxWidth().clickable(onClick = AppPickerToggleApp(onToggle, app))
        ) {
            Row(Modifier.padding(horizontal = 8.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                Checkbox(checked = isSel, onCheckedChange = AppPickerToggleAppSwitch(onToggle, app),
                    colors = CheckboxDefaults.colors(checkedColor = Primary, uncheckedColor = TxtDim.copy(alpha = 0.5f)))
                // Copying the icon to a local value lets the null check below smart-cast it.
                val icon = app.icon
                // The 4 dp spacer sits inside the branch, so rows without an icon get no extra
                // gap.
                if (icon != null) { Spacer(Modifier.width(4.dp))
                    Image(rememberDrawablePainter(icon), app.label,
                        Modifier.size(32.dp).clip(RoundedCornerShape(6.dp)))
                }
                Spacer(Modifier.width(8.dp))
                // A weight of 1 gives the text column all remaining width, so long labels end in
                // an ellipsis instead of pushing the badge out of the row.
                Column(Modifier.weight(1f)) {
                    Text(app.label, color = Txt, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text(app.packageName, color = TxtDim, fontSize = 9.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, fontFamily = FontFamily.Monospace)
                }
                if (app.isSystem) { Surface(shape = RoundedCornerShape(4.dp), color = PrimaryDim.copy(alpha = 0.3f), modifier = Modifier.padding(start = 4.dp)) { Text("System", color = PrimaryDim, fontSize = 8.sp, modifier = Modifier.padding(horizontal = 4.dp, vertical = 1.dp)) } }
            }
        }
    }
}
