package com.dralerix.yuno.core.network.auth

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * DataStore 单例。
 * 用法：`context.yunoAuthDataStore.data`。
 */
internal val Context.yunoAuthDataStore: DataStore<Preferences> by preferencesDataStore(name = "yuno_auth")
