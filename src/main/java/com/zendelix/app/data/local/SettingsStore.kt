package com.zendelix.app.data.local

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.preferences.core.Preferences

/**
 * The delegate gives one DataStore per process for the "zendelix_settings" file.
 */
internal val Context.settingsDataStore: DataStore<Preferences> by preferencesDataStore(name = "zendelix_settings")
