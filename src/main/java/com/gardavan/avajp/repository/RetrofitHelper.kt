package com.gardavan.avajp.repository

import com.google.gson.GsonBuilder
import com.jakewharton.retrofit2.adapter.kotlin.coroutines.CoroutineCallAdapterFactory
import com.gardavan.avajp.interfaces.MainAPI
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

/**
 * Shared Retrofit instance, built once on first access to the object.
 */
object RetrofitHelper {
    private val retrofit: Retrofit

    init {
        // The pattern has no zone offset, so dates parse in the device's default time zone.
        val gson = GsonBuilder()
            .setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
            .create()

        // Scalars comes before Gson so String and primitive bodies are read as plain text, because
        // Retrofit uses the first converter that accepts a type.
        retrofit = Retrofit.Builder()
            .baseUrl("https://service.example/")
            .addConverterFactory(ScalarsConverterFactory.create())
            .addConverterFactory(GsonConverterFactory.create(gson))
            .addCallAdapterFactory(CoroutineCallAdapterFactory())
            .client(
                OkHttpClient.Builder().addInterceptor(HttpLoggingInterceptor().apply {
                    level = HttpLoggingInterceptor.Level.BASIC
                }).writeTimeout(0, TimeUnit.MILLISECONDS)
                    .writeTimeout(2, TimeUnit.MINUTES)
                    .connectTimeout(1, TimeUnit.MINUTES)
                    .build()
            )

            .build()
    }


    fun getAuthService(): MainAPI {
        return retrofit.create(MainAPI::class.java)
    }

    fun getActivitiesList(): MainAPI {
        return retrofit.create(MainAPI::class.java)
    }

    /**
     * No converters are added, so only built-in body types such as ResponseBody work. Each call
     * builds a new client.
     */
    fun getGPXFiles(): MainAPI{
        return Retrofit.Builder()
            .baseUrl("https://service.example/")
            .addCallAdapterFactory(CoroutineCallAdapterFactory())
            .client(
                OkHttpClient.Builder().addInterceptor(HttpLoggingInterceptor().apply {
                    level = HttpLoggingInterceptor.Level.BASIC
                }).writeTimeout(0, TimeUnit.MILLISECONDS)
                    .writeTimeout(2, TimeUnit.MINUTES)
                    .connectTimeout(1, TimeUnit.MINUTES)
                    .build()
            )
            .build().create(MainAPI::class.java)
    }
}
