/*
 * Labels which counter a traffic reading came from: CLASH or UID.
 */
package com.aldefen.app.core

internal enum class TrafficCounterSource {
    CLASH,
    UID,
}
