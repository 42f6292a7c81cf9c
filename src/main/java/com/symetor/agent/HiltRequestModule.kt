package com.symetor.agent

import com.symetor.config.kson
import com.symetor.persist.UserStore
import com.symetor.rpc.ApiService
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import java.util.concurrent.TimeUnit
import javax.inject.Named
import javax.inject.Singleton
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory

/** The app's HTTP stack: signed calls for ApiService, an unsigned one for the key request. */
@Module
@InstallIn(SingletonComponent::class)
object HiltRequestModule {
    fun okHttpClientBuilder(): OkHttpClient.Builder = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)

    private fun retrofit(client: OkHttpClient): Retrofit = Retrofit.Builder()
        .baseUrl(ApiService.BASE_URL)
        .client(client)
        .addConverterFactory(kson.asConverterFactory("application/json".toMediaType()))
        .build()

    @Provides
    @Singleton
    fun okHttpClient(tokenStore: TokenStore, userStore: UserStore): OkHttpClient =
        okHttpClientBuilder().addInterceptor(SignInterceptor(tokenStore, userStore)).build()

    @Provides
    @Singleton
    fun apiService(client: OkHttpClient): ApiService = retrofit(client).create(ApiService::class.java)

    /** Used by TokenRepository to fetch the token, so it is not signed with the token it fetches. */
    @Provides
    @Singleton
    @Named("auth_api")
    fun authApiService(): ApiService = retrofit(okHttpClientBuilder().build()).create(ApiService::class.java)
}
