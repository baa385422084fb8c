/*
 * Declares one Preferences DataStore, created lazily and shared by all code that reads
 * tokenDataStore.
 */
package com.zendelix.app.data.local

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

internal val Context.tokenDataStore: DataStore<Preferences> by preferencesDataStore(name = "zendelix_auth")
