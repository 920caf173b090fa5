/*
 * Keeps favorite track ids as one string set in a Preferences DataStore. Readers observe it
 * through ids, which emits an empty set before anything is saved, and toggle is the only write.
 */
package com.dralerix.yuno.data.repository

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringSetPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** 收藏集合的本地持久化（Track.id 集合），DataStore 实现。 */
class FavoriteStore(private val context: Context) {
    private val key = stringSetPreferencesKey("favorite_track_ids")

    /** 订阅收藏集合变化 */
    val ids: Flow<Set<String>> = context.favoriteDataStore.data.map { it[key] ?: emptySet() }

    /**
     * Reading and writing inside one edit transaction keeps concurrent toggles from losing
     * changes. The id is removed if present and added otherwise: toggling "b" on {a, b} gives {a}.
     */
    suspend fun toggle(trackId: String) {
        context.favoriteDataStore.edit { prefs ->
            val cur = prefs[key] ?: emptySet()
            prefs[key] = if (trackId in cur) cur - trackId else cur + trackId
        }
    }
}

/** 本地"收藏"的 DataStore Preferences（文件名 yuno_favorites）。 */
internal val Context.favoriteDataStore: DataStore<Preferences> by preferencesDataStore(name = "yuno_favorites")
