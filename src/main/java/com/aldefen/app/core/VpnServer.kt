package com.aldefen.app.core

/**
 * Описание сервера VPN: статические поля для отображения и требуемый тариф.
 */
data class VpnServer(
    val id: String,
    val name: String,
    val description: String = "",
    val countryCode: String,
    val flag: String,
    val type: String,
    val tags: List<String>,
    val requiredPlanId: String = "trial",
    val ip: String = "",
) {
    /**
     * Tag match is exact and case-sensitive, so "Default" would not count.
     */
    val isDefault: Boolean get() = "default" in tags
    /**
     * Either type "relay" or a "whitelist" tag alone is enough.
     */
    val isWhitelistBypass: Boolean get() = type == "relay" || "whitelist" in tags

    /** Для обхода белого списка показываем глобус вместо флага. */
    val displayFlag: String get() = if (isWhitelistBypass) "🌍" else flag
}
