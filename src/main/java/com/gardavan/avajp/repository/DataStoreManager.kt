/*
 * Keeps the app's settings in one Preferences DataStore and reads them back as a Flow of
 * SettingsData. saveSettings writes all ten keys, saveLoginSettings writes only the token, athlete
 * id and name, and the two single-key savers change one public key. The settings flow rebuilds a
 * full SettingsData from each stored snapshot and fills in defaults for keys never written, while
 * getToken reads the token alone.
 */
package com.gardavan.avajp.repository

import android.content.Context
import android.util.Log
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.gardavan.avajp.data.SettingsData
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

// One store for the process: every DataStoreManager reads and writes the same file.
private val Context.settingsStore by preferencesDataStore(name = "settings")

/**
 * Any Context, such as an activity or a service, is routed through applicationContext, so callers
 * may pass whichever one they have.
 */
fun Context.getDataStore() = applicationContext.settingsStore

class DataStoreManager(
    val context: Context
) {
    suspend fun saveSettings(settings: SettingsData) {
        // All ten values are written in one edit transaction, so a collector of settings never
        // sees some of them updated and others not.
        context.getDataStore().edit { preferences ->
            preferences[USER_TOKEN_KEY] = settings.token
            preferences[ATHLETE_ID] = settings.athleteId
            preferences[ATHLETE_NAME] = settings.athleteName
            preferences[DEFAULT_ACCESS] = settings.defaultAccess
            preferences[DEFAULT_SPORT] = settings.defaultSport
            preferences[AUTO_SEND] = settings.autoSend
            preferences[AUTO_DELETE] = settings.autoDelete
            preferences[SHOW_MOVE_TIME] = settings.showMoveTime
            preferences[AVATAR_VERSION] = settings.avatarVersion
            preferences[SHOW_SPEED] = settings.showSpeed
        }
        // The token is left out of the log line.
        Log.d("my", "Save settings: id: ${settings.athleteId}, name: ${settings.athleteName}, access: ${settings.defaultAccess}")
    }

    /**
     * Only the given entry changes and every other stored value stays as it was; the call suspends
     * until the edit completes.
     */
    suspend fun saveBooleanSetting(setting: Preferences.Key<Boolean>, value: Boolean) {
        context.getDataStore().edit { preferences ->
            preferences[setting] = value
        }
    }

    suspend fun saveIntSetting(setting: Preferences.Key<Int>, value: Int) {
        context.getDataStore().edit { preferences ->
            preferences[setting] = value
        }
    }

    /**
     * Sport, access, auto flags, avatar version and show speed are not touched, so a login keeps
     * the user's earlier choices, or the read defaults if none were saved.
     */
    suspend fun saveLoginSettings(settings: SettingsData) {
        context.getDataStore().edit { preferences ->
            preferences[USER_TOKEN_KEY] = settings.token
            preferences[ATHLETE_ID] = settings.athleteId
            preferences[ATHLETE_NAME] = settings.athleteName
        }
        // Access and speed are logged from the argument, not from the store, since this call does
        // not write them.
        Log.d("my", "Save settings: id: ${settings.athleteId}, name: ${settings.athleteName}, access: ${settings.defaultAccess}, speed: ${settings.showSpeed}")
    }

    /**
     * Each access builds a new mapped flow that emits on every store change; on an empty store it
     * yields token "", athlete id 0, autoSend true, autoDelete true, showMoveTime false and
     * showSpeed true.
     */
    val settings: Flow<SettingsData> get() {
        return context.getDataStore().data.map { preferences ->
            SettingsData(
                token = preferences[USER_TOKEN_KEY] ?: "",
                athleteId = preferences[ATHLETE_ID] ?: 0,
                athleteName = preferences[ATHLETE_NAME] ?: "",
                defaultAccess = preferences[DEFAULT_ACCESS] ?: 0,
                defaultSport = preferences[DEFAULT_SPORT] ?: 0,
                autoSend = preferences[AUTO_SEND] ?: true,
                autoDelete = preferences[AUTO_DELETE] ?: true,
                showMoveTime = preferences[SHOW_MOVE_TIME] ?: false,
                avatarVersion = preferences[AVATAR_VERSION] ?: 0,
                showSpeed = preferences[SHOW_SPEED] ?: true
            )
        }
    }

    /**
     * Only the token is read, and the other fields are left to SettingsData's own constructor
     * defaults rather than the fallbacks used in settings.
     */
    fun getToken(): Flow<SettingsData> {
        return context.getDataStore().data.map { preferences ->
            SettingsData(
                token = preferences[USER_TOKEN_KEY] ?: "",
            )
        }
    }

    /**
     * The name strings are the stored keys, so renaming one loses values saved under the old name.
     * Only the public keys can be passed to saveBooleanSetting and saveIntSetting.
     */
    companion object {
        /**
         * The four private keys can only be written through saveSettings or saveLoginSettings.
         */
        private val USER_TOKEN_KEY = stringPreferencesKey("token")
        private val ATHLETE_ID = intPreferencesKey("athlete_id")
        private val ATHLETE_NAME = stringPreferencesKey("athlete_name")
        private val DEFAULT_ACCESS = intPreferencesKey("default_access")
        val DEFAULT_SPORT = intPreferencesKey("default_sport")
        val AUTO_SEND = booleanPreferencesKey("auto_send")
        val AUTO_DELETE = booleanPreferencesKey("auto_delete")
        val SHOW_MOVE_TIME = booleanPreferencesKey("show_move_time")
        val AVATAR_VERSION = intPreferencesKey("avatar_version")
        val SHOW_SPEED = booleanPreferencesKey("show_speed")
    }
}
