/*
 * Enumerates the two exclusion modes, BLACKLIST and WHITELIST, with no further data.
 */
package com.aldefen.app.core

enum class ExclusionMode {
    BLACKLIST,
    WHITELIST
}
