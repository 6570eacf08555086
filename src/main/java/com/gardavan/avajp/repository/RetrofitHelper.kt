/*
 * Builds the one shared Retrofit client the app uses to reach its backend and hands out MainAPI
 * proxies from it. The shared client logs each call and parses JSON with Gson. When the
 * avajp.server property is set, it also sends requests for the oauth.vk.com host to that server.
 * getGpxService builds a separate client without these converters or the rerouting.
 */
package com.gardavan.avajp.repository

import com.google.gson.GsonBuilder
import com.jakewharton.retrofit2.adapter.kotlin.coroutines.CoroutineCallAdapterFactory
import com.gardavan.avajp.interfaces.MainAPI
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

object RetrofitHelper {
    /** The backend's address: the system property "avajp.server" when set, else the app's own server. */
    val BASE_URL: String = System.getProperty("avajp.server") ?: "https://service.example/"

    /** With "avajp.server" set, MainAPI.getVKToken's https://oauth.vk.com/access_token goes to /access_token there. */
    private val vkTokenServer = System.getProperty("avajp.server")?.toHttpUrl()

    private val retrofit: Retrofit

    init {
        // Gson reads and writes Date fields in this pattern, which has no time zone part.
        val gson = GsonBuilder()
            .setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
            .create()

        // Retrofit tries converters in the order they are added, so Scalars handles String and
        // primitive bodies as plain text before Gson would try to parse them as JSON.
        retrofit = Retrofit.Builder()
            .baseUrl(BASE_URL)
            .addConverterFactory(ScalarsConverterFactory.create())
            .addConverterFactory(GsonConverterFactory.create(gson))
            .addCallAdapterFactory(CoroutineCallAdapterFactory())
            .client(
                OkHttpClient.Builder().addInterceptor(HttpLoggingInterceptor().apply {
                    level = HttpLoggingInterceptor.Level.BASIC
                })
                    .writeTimeout(2, TimeUnit.MINUTES)
                    .connectTimeout(1, TimeUnit.MINUTES)
                    .addInterceptor { chain ->
                        val r = chain.request()
                        // Only the scheme, host and port change; the path and query stay the same,
                        // so oauth.vk.com/access_token?x goes to /access_token?x on the
                        // avajp.server host.
                        chain.proceed(if (vkTokenServer == null || r.url.host != "oauth.vk.com") r else r.newBuilder()
                            .url(r.url.newBuilder().scheme(vkTokenServer.scheme).host(vkTokenServer.host).port(vkTokenServer.port).build()).build())
                    }
                    .build()
            )

            .build()
    }


    /**
     * Each read creates a new proxy on the shared client, so authService and activitiesList behave
     * the same.
     */
    val authService: MainAPI get() = retrofit.create(MainAPI::class.java)

    val activitiesList: MainAPI get() = retrofit.create(MainAPI::class.java)

    /**
     * Builds a new client on every call, with no converters and no oauth.vk.com rerouting, so its
     * calls get only Retrofit's built-in body types.
     */
    fun getGpxService(): MainAPI{
        return Retrofit.Builder()
            .baseUrl(BASE_URL)
            .addCallAdapterFactory(CoroutineCallAdapterFactory())
            .client(
                OkHttpClient.Builder().addInterceptor(HttpLoggingInterceptor().apply {
                    level = HttpLoggingInterceptor.Level.BASIC
                })
                    .writeTimeout(2, TimeUnit.MINUTES)
                    .connectTimeout(1, TimeUnit.MINUTES)
                    .build()
            )
            .build().create(MainAPI::class.java)
    }
}
