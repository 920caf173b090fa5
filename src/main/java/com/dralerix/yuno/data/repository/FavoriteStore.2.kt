package com.dralerix.yuno.data.repository

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/** 本地"收藏"的 DataStore Preferences（文件名 yuno_favorites）。 */
internal val Context.favoriteDataStore: DataStore<Preferences> by preferencesDataStore(name = "yuno_favorites")
