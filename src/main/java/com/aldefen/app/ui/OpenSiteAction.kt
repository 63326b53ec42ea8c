package com.aldefen.app.ui

import android.content.Context
import android.content.Intent
import android.net.Uri

// Opens the account site in a browser, then runs the confirm callback.
internal fun OpenSiteAction(
    context: Context,
    onConfirm: () -> Unit
): () -> Unit = {
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://dev.vpn-provider.example"))
    context.startActivity(intent)
    onConfirm()
}
