package com.pelrafen.camera.api

import com.alrotec.livestream.model.ApiResult
import com.alrotec.livestream.model.Contacts
import com.alrotec.livestream.model.MobileConfiguration
import com.alrotec.livestream.model.PushInfo
import io.reactivex.Observable
import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Retrofit endpoints of the livestream server, with paths resolved against the base URL the
 * service is built with. The session calls connect, disconnect and ping return Observable, while
 * the sensor and lookup calls return Single. Sensor readings go as query parameters on a POST with
 * no body. Retrofit URL-encodes each path value such as deviceId by default. The server reply is
 * wrapped in an ApiResult type: ResultBase for plain acknowledgements, Some for lists and Single
 * for one object. Like any Retrofit Rx call, nothing is sent until the returned stream is
 * subscribed, and each subscription sends its own request.
 */
interface StreamingApi {

    /**
     * Gets connection parameters.
     *
     * @param deviceId Device ID
     * @param data Contains information about mobile application version
     *
     * @return Returns info about result request
     */
    @POST("livestream/user/connect/{deviceId}")
    fun connect(@Path("deviceId") deviceId: String, @Body data: MobileConfiguration): Observable<ApiResult.ResultBase>


    /**
     * Disconnects camera.
     *
     * @param deviceId Device ID
     *
     * @return Returns info about result request
     */
    @POST("livestream/user/disconnect/{deviceId}")
    fun disconnect(@Path("deviceId") deviceId: String): Observable<ApiResult.ResultBase>


    /**
     * Sends diagnostic messages to the server.
     *
     * @param deviceId Device ID
     *
     * @return Returns info about result request
     */
    @POST("livestream/user/ping/{deviceId}")
    fun ping(@Path("deviceId") deviceId: String): Observable<ApiResult.ResultBase>


    /**
     * Transfers information about the camera position during streaming.
     *
     * @param deviceId Device ID
     * @param x Position on the X axis
     * @param y Position on the Y axis
     * @param z Position on the Z axis
     *
     * @return Returns info about result request
     */
    @POST("livestream/sensor/viewpoint/{deviceId}")
    fun viewpoint(@Path("deviceId") deviceId: String,
                  @Query("x") x: Float, @Query("y") y: Float, @Query("z") z: Float
    ): Single<ApiResult.ResultBase>


    /**
     * Transfers GPS coordinates during streaming.
     *
     * @param deviceId Device ID
     * @param lat Coordinates on the Latitude axis
     * @param lon Coordinates on the Longitude axis
     * @param accuracy Stream position accuracy in meters
     *
     * @return Returns info about result request
     */
    @POST("livestream/sensor/gps/{deviceId}")
    fun gps(@Path("deviceId") deviceId: String,
            @Query("lat") lat: Float, @Query("lon") lon: Float, @Query("accuracy") accuracy: Float
    ): Single<ApiResult.ResultBase>


    /**
     * Transmits information about the battery level of the device.
     *
     * @param deviceId Device ID
     * @param level battery level
     *
     * @return Returns info about result request
     */
    @POST("livestream/sensor/battery/{deviceId}")
    fun battery(@Path("deviceId") deviceId: String, @Query("level") level: Int): Single<ApiResult.ResultBase>


    /**
     * Transmits information about the device's acceleration (x, y, z - accelerationIncludingGravity)
     * during a stream.
     *
     * @param deviceId Device ID
     * @param x accelerationIncludingGravity X
     * @param y accelerationIncludingGravity Y
     * @param z accelerationIncludingGravity Z
     *
     * @return Returns info about result request
     */
    @POST("livestream/sensor/acceleration/{deviceId}")
    fun acceleration(@Path("deviceId") deviceId: String,
                     @Query("x") x: Float, @Query("y") y: Float, @Query("z") z: Float
    ): Single<ApiResult.ResultBase>


    /**
     * Provides the list of input protocols.
     *
     * @param deviceId Device ID
     *
     * @return Returns list of protocols.
     */
    @GET("livestream/input/list/{deviceId}")
    fun protocols(@Path("deviceId") deviceId: String): Single<ApiResult.Some<String>>


    /**
     * Provides the address for viewing the stream.
     *
     * @param username Login
     * @param deviceId Device ID
     *
     * @return Returns list of addresses.
     */
    @GET("livestream/input/view/rtmp/{username}/{deviceId}")
    fun view(@Path("username") username: String, @Path("deviceId") deviceId: String): Single<ApiResult.Some<String>>


    /**
     * Provides the rtmp address to which the stream should be sent.
     *
     * @param deviceId Device ID
     *
     * @return Push info or error information.
     */
    @GET("livestream/input/push/rtmp/{deviceId}")
    fun getPushUrl(@Path("deviceId") deviceId: String): Single<ApiResult.Single<PushInfo>>


    /**
     * Provides the information about configured contacts.
     *
     * @return Contacts info.
     */
    @GET("livestream/alarm/contacts")
    fun contacts(): Single<ApiResult.Single<Contacts>>


    /**
     * Provides the list of the alarm buttons.
     *
     * @return Returns string presentation of alarm buttons
     */
    @GET("livestream/alarm/buttons")
    fun buttons(): Single<ApiResult.Some<String>>
}
