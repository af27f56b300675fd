/*
 * Wraps the StreamingApi service, built once from the given HTTP client, executor, server URL and
 * user agent, in calls that the app can subscribe to directly. Each method runs its request on the
 * RxJava io scheduler and delivers the result or error on the Android main thread. Subscribers
 * therefore handle results on the main thread. The getPushUrl method also reduces the server's
 * push info to its stream id.
 */
package com.pelrafen.camera.api

import android.location.Location
import com.alrotec.livestream.model.ApiResult
import com.alrotec.livestream.model.MobileConfiguration
import com.alrotec.livestream.model.PushInfo
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.ExecutorService
import okhttp3.OkHttpClient

class StreamingClient constructor(
	client: OkHttpClient,
	executor: ExecutorService,
	serverUrl: String,
	userAgent: String
) {
	private val apiServiceFactory = ApiServiceFactory()
	/**
	 * One service instance is shared by every method of this client.
	 */
	private val api = apiServiceFactory.createService(
		StreamingApi::class.java, client, executor, serverUrl, userAgent
	)

	/**
	 * Only result.streamId is kept from the PushInfo. An error from the call skips the map and
	 * still reaches the subscriber on the main thread.
	 */
	fun getPushUrl(deviceId: String): Single<String> =
		api.getPushUrl(deviceId)
			.subscribeOn(Schedulers.io())
			.map { response: ApiResult.Single<PushInfo> -> response.result.streamId }
			.observeOn(AndroidSchedulers.mainThread())


	/**
	 * The double coordinates are narrowed to Float, which keeps about seven significant digits, so
	 * a latitude of 52.123456789 is sent as about 52.12346.
	 */
	fun gps(deviceId: String, location: Location): Single<ApiResult.ResultBase> =
		api.gps(deviceId, location.latitude.toFloat(), location.longitude.toFloat(), location.accuracy)
			.subscribeOn(Schedulers.io())
			.observeOn(AndroidSchedulers.mainThread())


	/**
	 * Only the first three elements are sent. An array shorter than three throws
	 * ArrayIndexOutOfBoundsException as soon as this method is called, before any subscription.
	 */
	fun viewpoint(deviceId: String, values: FloatArray): Single<ApiResult.ResultBase> =
		api.viewpoint(deviceId, values[0], values[1], values[2])
			.subscribeOn(Schedulers.io())
			.observeOn(AndroidSchedulers.mainThread())


	fun acceleration(deviceId: String, values: FloatArray): Single<ApiResult.ResultBase> =
		api.acceleration(deviceId, values[0], values[1], values[2])
			.subscribeOn(Schedulers.io())
			.observeOn(AndroidSchedulers.mainThread())


	fun battery(deviceId: String, level: Int): Single<ApiResult.ResultBase> =
		api.battery(deviceId, level)
			.subscribeOn(Schedulers.io())
			.observeOn(AndroidSchedulers.mainThread())

	/**
	 * The session calls return Observable, matching StreamingApi, while the sensor calls return
	 * Single.
	 */
	fun connect(deviceId: String, configuration: MobileConfiguration): Observable<ApiResult.ResultBase> =
		api.connect(deviceId, configuration)
			.subscribeOn(Schedulers.io())
			.observeOn(AndroidSchedulers.mainThread())

	fun disconnect(deviceId: String): Observable<ApiResult.ResultBase> =
		api.disconnect(deviceId)
			.subscribeOn(Schedulers.io())
			.observeOn(AndroidSchedulers.mainThread())

	fun ping(deviceId: String): Observable<ApiResult.ResultBase> =
		api.ping(deviceId)
			.subscribeOn(Schedulers.io())
			.observeOn(AndroidSchedulers.mainThread())
}
