/*
 * Creates a Retrofit implementation of a service interface on a copy of the caller's OkHttp client
 * that adds a User-Agent header to each request. Bodies are read and written by Gson, calls can
 * return RxJava 2 types, and callbacks run on the given executor.
 */
package com.pelrafen.camera.api

import com.google.gson.GsonBuilder
import java.util.concurrent.ExecutorService
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Builds Retrofit services whose requests carry the given User-Agent and whose models are
 * (de)serialized by their @Expose fields only.
 */
class ApiServiceFactory {

	fun <T> createService(
		serviceClass: Class<T>,
		client: OkHttpClient,
		executor: ExecutorService,
		serverUrl: String,
		userAgent: String
	): T {
		// header() replaces any User-Agent already on the request, and the caller's own client is
		// left without this interceptor.
		val userAgentClient = client.newBuilder()
			.addInterceptor { chain ->
				chain.proceed(chain.request().newBuilder().header("User-Agent", userAgent).build())
			}
			.build()
		val gson = GsonBuilder().excludeFieldsWithoutExposeAnnotation().create()
		// A serverUrl with a path must end in "/", or baseUrl throws.
		return Retrofit.Builder()
			.baseUrl(serverUrl)
			.client(userAgentClient)
			.addConverterFactory(GsonConverterFactory.create(gson))
			.addCallAdapterFactory(RxJava2CallAdapterFactory.create())
			.callbackExecutor(executor)
			.build()
			.create(serviceClass)
	}
}
