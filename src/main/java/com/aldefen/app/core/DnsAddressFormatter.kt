/*
 * Renders an address as its textual host address, or "?" when that is null.
 */
package com.aldefen.app.core

import java.net.InetAddress

internal object DnsAddressFormatter : (InetAddress) -> CharSequence {
    override fun invoke(address: InetAddress): CharSequence = address.hostAddress ?: "?"
}
