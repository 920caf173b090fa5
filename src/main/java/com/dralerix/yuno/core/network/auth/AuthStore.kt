/*
 * Stores one set of Apple Music credentials in a Preferences DataStore and keeps the latest known
 * value in an in-memory snapshot for synchronous readers. save overwrites all six keys, patch
 * writes only the non-null ones, and clear drops every key; each updates the snapshot only after
 * its disk edit completes. Each emission of the credentials flow also refreshes the snapshot, and
 * prime does so once, so await prime at startup before trusting cached. Missing keys read as empty
 * strings, and a blank storefront reads as "us".
 */
package com.dralerix.yuno.core.network.auth

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * DataStore 单例。
 * 用法：`context.yunoAuthDataStore.data`。
 */
internal val Context.yunoAuthDataStore: DataStore<Preferences> by preferencesDataStore(name = "yuno_auth")

/**
 * 持久化 Apple Music 凭证（单一活动用户）。
 *
 * 同步读取走 [cached]，由 [prime]、[save]、[clear] 或收集 [credentials] 流时更新。
 */
class AuthStore(private val context: Context) {

    // Volatile so a value written from a coroutine on one thread is seen by synchronous reads on
    // another. It holds the defaults (logged out, "us") until the first prime, write or flow
    // emission.
    @Volatile
    var cached: AppleCredentials = AppleCredentials()
        private set

    // The map runs only while this flow is collected, so a disk change updates cached only when
    // something is collecting.
    val credentials: Flow<AppleCredentials> =
        context.yunoAuthDataStore.data.map { it.toCredentials().also { c -> cached = c } }

    val isLoggedIn: Flow<Boolean> = credentials.map { it.isLoggedIn }

    /** 从磁盘读取一次，将 [cached] 与磁盘对齐。 */
    suspend fun prime() {
        cached = context.yunoAuthDataStore.data.first().toCredentials()
    }

    suspend fun save(value: AppleCredentials) {
        context.yunoAuthDataStore.edit {
            it[Keys.MEDIA_USER_TOKEN] = value.mediaUserToken
            it[Keys.DEVELOPER_TOKEN] = value.developerToken
            it[Keys.MEDIA_API_TOKEN] = value.mediaApiToken
            it[Keys.STOREFRONT] = value.storefront
            it[Keys.ACCOUNT_NAME] = value.accountName
            it[Keys.SUBSCRIPTION] = value.subscription
        }
        // Assigned after edit returns, so if the edit throws, cached keeps its previous value.
        cached = value
    }

    /** 用非空参数替换对应字段，其余字段保留现有值。 */
    suspend fun patch(
        mediaUserToken: String? = null,
        developerToken: String? = null,
        mediaApiToken: String? = null,
        storefront: String? = null,
        accountName: String? = null,
        subscription: String? = null,
    ) {
        // Only the given fields are written, inside the edit, so a value saved since [cached] was
        // read (a login, say) stays.
        val stored = context.yunoAuthDataStore.edit {
            mediaUserToken?.let { v -> it[Keys.MEDIA_USER_TOKEN] = v }
            developerToken?.let { v -> it[Keys.DEVELOPER_TOKEN] = v }
            mediaApiToken?.let { v -> it[Keys.MEDIA_API_TOKEN] = v }
            storefront?.let { v -> it[Keys.STOREFRONT] = v }
            accountName?.let { v -> it[Keys.ACCOUNT_NAME] = v }
            subscription?.let { v -> it[Keys.SUBSCRIPTION] = v }
        }
        // edit returns the committed preferences, so cached reflects the merged stored state. For
        // example, patch(storefront = "jp") keeps the stored user token.
        cached = stored.toCredentials()
    }

    suspend fun clear() {
        context.yunoAuthDataStore.edit { it.clear() }
        cached = AppleCredentials()
    }

    private fun Preferences.toCredentials() =
        AppleCredentials(
            mediaUserToken = this[Keys.MEDIA_USER_TOKEN].orEmpty(),
            developerToken = this[Keys.DEVELOPER_TOKEN].orEmpty(),
            mediaApiToken = this[Keys.MEDIA_API_TOKEN].orEmpty(),
            storefront = this[Keys.STOREFRONT].orEmpty().ifBlank { "us" },
            accountName = this[Keys.ACCOUNT_NAME].orEmpty(),
            subscription = this[Keys.SUBSCRIPTION].orEmpty(),
        )

    private object Keys {
        val MEDIA_USER_TOKEN = stringPreferencesKey("media_user_token")
        val DEVELOPER_TOKEN = stringPreferencesKey("developer_token")
        val MEDIA_API_TOKEN = stringPreferencesKey("media_api_token")
        val STOREFRONT = stringPreferencesKey("storefront")
        val ACCOUNT_NAME = stringPreferencesKey("account_name")
        val SUBSCRIPTION = stringPreferencesKey("subscription")
    }
}
