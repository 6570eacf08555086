/*
 * Creates the database and settings store lazily on first use, and publishes the running instance
 * for static access.
 */
package com.gardavan.avajp

import android.app.Application
import com.gardavan.avajp.db.MainDB
import com.gardavan.avajp.repository.DataStoreManager

/**
 * The application: holds the one database and the settings store that MainViewModel.factory reads.
 */
class App : Application() {
    val dataBase by lazy { MainDB.getDataBase(this) }
    val mDataStore by lazy { DataStoreManager(this) }

    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    companion object {
        private lateinit var instance: App

        /**
         * Throws until onCreate has set instance, because the lateinit is still unset before then.
         */
        fun get(): App = instance
    }
}
