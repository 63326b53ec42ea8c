/*
 * Fetches the account status through the config manager; a null result is passed back to the
 * caller unchanged.
 */
package com.aldefen.app.ui

import com.aldefen.app.core.AccountStatus
import kotlinx.coroutines.CoroutineScope

internal class RefreshAccountStatusFetch(private val model: MainViewModel) : suspend (CoroutineScope) -> AccountStatus? {
    override suspend fun invoke(scope: CoroutineScope): AccountStatus? = model.configManager.fetchAccountStatus()
}
