/*
 * Describes the app's HTTP API as a Retrofit interface, where each suspend function becomes one
 * request. Every path starts with a slash, so Retrofit resolves it against the host root and the
 * route query parameter picks the endpoint. Authenticated calls pass the session key in a token
 * header. Nearly every call returns Response, so HTTP error codes come back as values to check
 * rather than as exceptions, and nullable query arguments are left out of the URL when null. One
 * call goes to an absolute external URL instead of the base host.
 */
package com.gardavan.avajp.interfaces

import com.gardavan.avajp.data.AchievementsData
import com.gardavan.avajp.data.ActivitiesData
import com.gardavan.avajp.data.ActivityAddAnswerData
import com.gardavan.avajp.data.ActivityData
import com.gardavan.avajp.data.AthleteData
import com.gardavan.avajp.data.AvatarAnswerData
import com.gardavan.avajp.data.AwardsData
import com.gardavan.avajp.data.ChallengeData
import com.gardavan.avajp.data.ChallengeJoinData
import com.gardavan.avajp.data.ChallengesData
import com.gardavan.avajp.data.CommentAnswer
import com.gardavan.avajp.data.EquipmentAddAnswerData
import com.gardavan.avajp.data.EquipmentAnswerData
import com.gardavan.avajp.data.FollowersDataAnswer
import com.gardavan.avajp.data.FollowsDataAnswer
import com.gardavan.avajp.data.FullStat
import com.gardavan.avajp.data.LikeData
import com.gardavan.avajp.data.LocationsAnswerData
import com.gardavan.avajp.data.LoginData
import com.gardavan.avajp.data.LogoutData
import com.gardavan.avajp.data.NotificationsData
import com.gardavan.avajp.data.PhotoAnswer
import com.gardavan.avajp.data.PhotoListAnswer
import com.gardavan.avajp.data.PrivacyData
import com.gardavan.avajp.data.RegistrationData
import com.gardavan.avajp.data.SearchAthleteData
import com.gardavan.avajp.data.SegmentData
import com.gardavan.avajp.data.SegmentsData
import com.gardavan.avajp.data.StatisticsData
import com.gardavan.avajp.data.SubscribeData
import com.gardavan.avajp.data.TotalNotificationsData
import com.gardavan.avajp.data.VKAccessData
import okhttp3.MultipartBody
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query

interface MainAPI {
    /**
     * Sends the credentials and device name as a form body with no token header. LoginData is
     * parsed only on a 2xx status; otherwise body() is null and errorBody() holds the reply.
     */
    @POST("/?route=api/login")
    @FormUrlEncoded
    suspend fun login(
        @Field(value = "login") login: String,
        @Field(value = "password") password: String,
        @Field(value = "device") device: String
    ): Response<LoginData>


    /**
     * The token header here carries the accessToken argument, not a session key, while user_id and
     * device travel in the form body.
     */
    @POST("/?route=api/login/vkID")
    @FormUrlEncoded
    suspend fun vkLogin(
        @Header("token") accessToken: String,
        @Field(value = "user_id") userId: Int,
        @Field(value = "device") deviceName: String
    ): Response<LoginData>

    @GET("/?route=api/athlete/logout")
    suspend fun logout(
        @Header("token") apiKey: String
    ): Response<LogoutData>

    @GET("/?route=api/athlete")
    suspend fun getAthleteData(
        @Header("token") apiKey: String
    ): Response<AthleteData>

    /**
     * Uses the same route as getAthleteData, with athlete_id added to the query string.
     */
    @GET("/?route=api/athlete")
    suspend fun getAthlete(
        @Header("token") apiKey: String,
        @Query("athlete_id") athleteId: Int
    ): Response<AthleteData>

    @GET("/?route=api/athlete/achievements")
    suspend fun getAchievementsAthlete(
        @Header("token") apiKey: String,
        @Query("athlete_id") athleteId: Int
    ): Response<AchievementsData>

    /**
     * The signature requires every profile field, and all of them are always sent in the form
     * body; gender, location_id, allow_subscribe and newsletter go as integers.
     */
    @FormUrlEncoded
    @POST("/?route=api/athlete/edit")
    suspend fun saveAthlete(
        @Header("token") apiKey: String,
        @Field(value = "firstname") firstname: String,
        @Field(value = "lastname") lastname: String,
        @Field(value = "about") about: String,
        @Field(value = "birthday") birthday: String,
        @Field(value = "gender") gender: Int,
        @Field(value = "location_id") locationId: Int,
        @Field(value = "allow_subscribe") allowSubscribe: Int,
        @Field(value = "newsletter") allowNotification: Int
    ): Response<LogoutData>

    @GET("/?route=api/athlete/statistics")
    suspend fun getAthleteStatistic(
        @Header("token") apiKey: String,
        @Query("athlete_id") athleteId: Int
    ): Response<StatisticsData>

    /**
     * Unlike the other calls, this returns the body type directly, so Retrofit throws
     * HttpException on a non-2xx status instead of returning it. The clubs reply is parsed into
     * StatisticsData.
     */
    @GET("/?route=api/clubs")
    suspend fun getAthleteClubs(
        @Header("token") apiKey: String
    ): StatisticsData

    /**
     * Sends no token header; every field, the password included, goes in the form body.
     */
    @FormUrlEncoded
    @POST("/?route=api/athlete/registration")
    suspend fun registrationAthlete(
        @Field(value = "firstname") firstname: String,
        @Field(value = "lastname") lastname: String,
        @Field(value = "about") about: String,
        @Field(value = "birthday") birthday: String,
        @Field(value = "password") password: String,
        @Field(value = "device") device: String,
        @Field(value = "email") email: String,
        @Field(value = "gender") gender: Int,
        @Field(value = "location_id") locationId: Int,
        @Field(value = "allow_subscribe") allowSubscribe: Int,
        @Field(value = "newsletter") allowNotification: Int
    ): Response<RegistrationData>

    /**
     * The annotation gives the part no name because a MultipartBody.Part carries its own
     * Content-Disposition name and filename, which the caller sets when building it.
     */
    @POST("/?route=api/athlete/uploadUserpic")
    @Multipart
    suspend fun uploadAvatar(
        @Header("token") apiKey: String,
        @Part avatarFile: MultipartBody.Part
    ): Response<AvatarAnswerData>

    @GET("/?route=api/activity")
    suspend fun getActivities(
        @Header("token") apiKey: String,
        @Query("page") page: Int
    ): Response<ActivitiesData>

    @GET("/?route=api/activity/athlete")
    suspend fun getActivitiesAthlete(
        @Header("token") apiKey: String,
        @Query("page") page: Int,
        @Query("athlete_id") athleteId: Int
    ): Response<ActivitiesData>

    /**
     * Sends exactly the same request as getActivities: the activity route with a page query.
     */
    @GET("/?route=api/activity")
    suspend fun getActivitiesPage(
        @Header("token") apiKey: String,
        @Query("page") page: Int
    ): Response<ActivitiesData>

    /**
     * Builds a multipart body from the title, description, visible, equipment and sport parts plus
     * the track file part. Through Kotlin's default argument, equipment is 0 when the caller
     * leaves it out.
     */
    @Multipart
    @POST("/?route=api/activity/add")
    suspend fun sendActivity(
        @Header("token") apiKey: String,
        @Part(value = "title") title: String,
        @Part(value = "description") description: String,
        @Part(value = "visible") access: Int,
        @Part(value = "equipment") equipmentId: Int = 0,
        @Part(value = "sport") sport: Int,
        @Part fileTrack: MultipartBody.Part
    ): Response<ActivityAddAnswerData>

    /**
     * Posts without a track, using a form body and no file, and parses the reply into the same
     * answer type as sendActivity.
     */
    @FormUrlEncoded
    @POST("/?route=api/activity/add_post")
    suspend fun addPost(
        @Header("token") apiKey: String,
        @Field(value = "title") title: String,
        @Field(value = "description") description: String,
        @Field(value = "visible") visible: Int
    ): Response<ActivityAddAnswerData>

    /**
     * activity_id goes in the URL query while the photo is the multipart body, so the part, like
     * uploadAvatar's, must carry its own name.
     */
    @Multipart
    @POST("/?route=api/photo/add")
    suspend fun addPhoto(
        @Header("token") apiKey: String,
        @Query("activity_id") activityId: Int,
        @Part photo: MultipartBody.Part
    ): Response<PhotoAnswer>

    @GET("/?route=api/activity/photos")
    suspend fun getActivityPhoto(
        @Header("token") apiKey: String,
        @Query("activity_id") activityId: Int
    ): Response<PhotoListAnswer>

    @GET("/?route=api/photo/delete")
    suspend fun deletePhoto(
        @Header("token") apiKey: String,
        @Query("photo_id") photoId: Int
    ): Response<LogoutData>

    /**
     * Deletion is a GET with the id in the query, as it is for deletePhoto, deleteComment and
     * deleteEquipment.
     */
    @GET("/?route=api/activity/delete")
    suspend fun deleteActivity(
        @Header("token") apiKey: String,
        @Query("activity_id") activityId: Int
    ): Response<LogoutData>

    @GET("/?route=api/activity/show")
    suspend fun getActivity(
        @Header("token") apiKey: String,
        @Query("activity_id") activityId: Int
    ): Response<ActivityData>

    @GET("/?route=api/activity/gpx")
    suspend fun getActivityGPX(
        @Header("token") apiKey: String,
        @Query("activity_id") activityId: Int
    ): Response<ResponseBody>

    @GET("/?route=api/activity/like")
    suspend fun addLike(
        @Header("token") apiKey: String,
        @Query("activity_id") activityId: Int
    ): Response<LikeData>

    /**
     * activity_id and text both go in the form body, not the query.
     */
    @FormUrlEncoded
    @POST("/?route=api/comment/add")
    suspend fun addComment(
        @Header("token") apiKey: String,
        @Field(value = "activity_id") activityId: Int,
        @Field(value = "text") text: String
    ): Response<CommentAnswer>

    @GET("/?route=api/comment/delete")
    suspend fun deleteComment(
        @Header("token") apiKey: String,
        @Query("comment_id") commentId: Int
    ): Response<LogoutData>

    /**
     * The absolute URL makes Retrofit ignore the base URL and send this request to VK's OAuth
     * token endpoint. No token header is sent, and every value, client_secret included, is placed
     * in the query string.
     */
    @GET("https://oauth.vk.com/access_token")
    suspend fun getVKToken(
        @Query(value = "client_id") clientId: Int,
        @Query(value = "client_secret") clientSecret: String,
        @Query(value = "code_verifier") codeVerifier: String,
        @Query(value = "device_id") deviceId: String,
        @Query(value = "code") code: String,
        @Query(value = "redirect_uri") redirectUri: String
    ): Response<VKAccessData>

    /**
     * Sends no id parameter; getFollows and getAthleteFollows call the same route with activity_id
     * or athlete_id added.
     */
    @GET("/?route=api/athlete/follows")
    suspend fun getMyFollows(
        @Header("token") apiKey: String
    ): Response<FollowsDataAnswer>

    @GET("/?route=api/athlete/followers")
    suspend fun getMyFollowers(
        @Header("token") apiKey: String
    ): Response<FollowersDataAnswer>

    /**
     * Passes activity_id, not athlete_id, to the follows route.
     */
    @GET("/?route=api/athlete/follows")
    suspend fun getFollows(
        @Header("token") apiKey: String,
        @Query("activity_id") activityId: Int
    ): Response<FollowsDataAnswer>

    @GET("/?route=api/athlete/followers")
    suspend fun getFollowers(
        @Header("token") apiKey: String,
        @Query("activity_id") activityId: Int
    ): Response<FollowersDataAnswer>

    @GET("/?route=api/athlete/follows")
    suspend fun getAthleteFollows(
        @Header("token") apiKey: String,
        @Query("athlete_id") athleteId: Int
    ): Response<FollowsDataAnswer>

    @GET("/?route=api/athlete/followers")
    suspend fun getAthleteFollowers(
        @Header("token") apiKey: String,
        @Query("athlete_id") athleteId: Int
    ): Response<FollowersDataAnswer>

    @GET("/?route=api/athlete/follow")
    suspend fun subscribe(
        @Header("token") apiKey: String,
        @Query("athlete_id") athleteId: Int
    ): Response<SubscribeData>

    /**
     * The athleteId argument is sent as follower_id, and kickFollower below does the same.
     */
    @GET("/?route=api/athlete/confirmFollower")
    suspend fun confirmFollower(
        @Header("token") apiKey: String,
        @Query("follower_id") athleteId: Int
    ): Response<LogoutData>

    @GET("/?route=api/athlete/removeFollower")
    suspend fun kickFollower(
        @Header("token") apiKey: String,
        @Query("follower_id") athleteId: Int
    ): Response<LogoutData>

    @GET("/?route=api/athlete/unsubscribe")
    suspend fun unsubscribe(
        @Header("token") apiKey: String,
        @Query("athlete_id") athleteId: Int
    ): Response<LogoutData>

    @GET("/?route=api/athlete/mapAccess")
    suspend fun getPrivacy(
        @Header("token") apiKey: String
    ): Response<PrivacyData>

    /**
     * Uses the same route as getPrivacy, but writes the settings through query parameters on a
     * GET. The two Booleans are sent as the text true or false.
     */
    @GET("/?route=api/athlete/mapAccess")
    suspend fun setPrivacy(
        @Header("token") apiKey: String,
        @Query("hide_lat") lat: Double,
        @Query("hide_lon") lon: Double,
        @Query("hide_radius") radius: Int,
        @Query("hide_start") start: Int,
        @Query("hide_map") hideMap: Boolean,
        @Query("allow_subscribe") allowSubscribe: Boolean
    ): Response<LogoutData>

    /**
     * A null sport leaves the parameter out, so the URL then carries only the route.
     */
    @GET("/?route=api/challenges")
    suspend fun getChallenges(
        @Header("token") apiKey: String,
        @Query("sport") sport: Int?
    ): Response<ChallengesData>

    @GET("/?route=api/challenges/show")
    suspend fun getChallenge(
        @Header("token") apiKey: String,
        @Query("challenge_id") challengeId: Int
    ): Response<ChallengeData>

    /**
     * challenge_id is nullable; when null it is dropped from the URL rather than sent empty, and
     * joinEvent treats event_id the same way.
     */
    @GET("/?route=api/challenges/join")
    suspend fun joinChallenge(
        @Header("token") apiKey: String,
        @Query("challenge_id") challengeId: Int?
    ): Response<ChallengeJoinData>

    @GET("/?route=api/clubs/joinEvent")
    suspend fun joinEvent(
        @Header("token") apiKey: String,
        @Query("event_id") eventId: Int?
    ): Response<ChallengeJoinData>

    @GET("/?route=api/athlete/awards")
    suspend fun getAwards(
        @Header("token") apiKey: String,
        @Query("athlete_id") athleteId: Int
    ): Response<AwardsData>

    /**
     * athlete_id and sport are always sent; year is dropped when null.
     */
    @GET("/?route=api/athlete/fullStatistic")
    suspend fun getFullStatistic(
        @Header("token") apiKey: String,
        @Query("athlete_id") athleteId: Int,
        @Query("sport") sport: Int,
        @Query("year") year: Int?
    ): Response<FullStat>

    @GET("/?route=api/athlete/getEquipments")
    suspend fun getEquipments(
        @Header("token") apiKey: String,
        @Query("sport") sport: Int?
    ): Response<EquipmentAnswerData>

    /**
     * equipment_id goes in the URL and is left out when null, while name, description, sport and
     * weight go in the form body.
     */
    @FormUrlEncoded
    @POST("/?route=api/athlete/setEquipment")
    suspend fun setEquipment(
        @Header("token") apiKey: String,
        @Query("equipment_id") equipmentId: Int?,
        @Field(value = "name") name: String,
        @Field(value = "description") description: String,
        @Field(value = "sport") sport: Int,
        @Field(value = "weight") weight: Int

    ): Response<EquipmentAddAnswerData>

    @GET("/?route=api/athlete/deleteEquipment")
    suspend fun deleteEquipment(
        @Header("token") apiKey: String,
        @Query("equipment_id") equipmentId: Int
    ): Response<LogoutData>

    /**
     * page is 1 when the caller leaves it out.
     */
    @GET("/?route=api/tools/notifications")
    suspend fun getNotifications(
        @Header("token") apiKey: String,
        @Query("page") page: Int = 1
    ): Response<NotificationsData>

    /**
     * Sends status=0 unless the caller passes another value.
     */
    @GET("/?route=api/tools/totalNotification")
    suspend fun totalNotifications(
        @Header("token") apiKey: String,
        @Query("status") status: Int = 0
    ): Response<TotalNotificationsData>

    /**
     * Each bound is dropped on its own when null, so a call can carry any subset of the four
     * coordinates and sport.
     */
    @GET("/?route=api/segments")
    suspend fun getSegments(
        @Header("token") apiKey: String,
        @Query("sport") sport: Int?,
        @Query("lat1") lat1: Float?,
        @Query("lon1") lon1: Float?,
        @Query("lat2") lat2: Float?,
        @Query("lon2") lon2: Float?
    ): Response<SegmentsData>

    @GET("/?route=api/segments/show")
    suspend fun getSegment(
        @Header("token") apiKey: String,
        @Query("segment_id") segmentId: Int
    ): Response<SegmentData>

    /**
     * Returns the raw body, handled like getActivityGPX.
     */
    @GET("/?route=api/segments/gpx")
    suspend fun getSegmentGPX(
        @Header("token") apiKey: String,
        @Query("segment_id") segmentId: Int
    ): Response<ResponseBody>

    /**
     * The search argument is URL-encoded into the name query parameter.
     */
    @GET("/?route=api/athlete/search")
    suspend fun athleteSearch(
        @Header("token") apiKey: String,
        @Query("name") search: String
    ): Response<SearchAthleteData>

    /**
     * Mixes locations: photo_id goes in the URL query and caption in the form body.
     */
    @POST("/?route=api/photo/setCaption")
    @FormUrlEncoded
    suspend fun setCaption(
        @Header("token") apiKey: String,
        @Field(value = "caption") caption: String,
        @Query("photo_id") photoId: Int
    ): Response<LogoutData>

    /**
     * Sends all=true by default, because Retrofit writes a Boolean query value through its string
     * form.
     */
    @GET("/?route=api/tools/readNotifications")
    suspend fun readNotifications(
        @Header("token") apiKey: String,
        @Query("all") all: Boolean = true
    ): Response<LogoutData>

    /**
     * Sends only the token header, with no filter parameters.
     */
    @GET("/?route=api/tools/deleteNotifications")
    suspend fun deleteNotifications(
        @Header("token") apiKey: String,
    ): Response<LogoutData>

    /**
     * A form-body counterpart of sendActivity without a file: climb, distance, time and date are
     * sent instead, with distance as a Float in text form. equipment is 0 when left out.
     */
    @POST("/?route=api/activity/add_manual")
    @FormUrlEncoded
    suspend fun addManual(
        @Header("token") apiKey: String,
        @Field(value = "title") title: String,
        @Field(value = "description") description: String,
        @Field(value = "visible") access: Int,
        @Field(value = "equipment") equipmentId: Int = 0,
        @Field(value = "sport") sport: Int,
        @Field(value = "climb") climb: Int,
        @Field(value = "distance") distance: Float,
        @Field(value = "time") time: Int,
        @Field(value = "date") date: String,
    ): Response<ActivityAddAnswerData>

    /**
     * activity_id goes in the URL and the rest in the form body. Unlike the add calls, visibility
     * is sent under the access field, and equipment has no default.
     */
    @POST("/?route=api/activity/edit")
    @FormUrlEncoded
    suspend fun saveActivity(
        @Header("token") apiKey: String,
        @Field(value = "title") title: String,
        @Field(value = "description") description: String,
        @Field(value = "sport") sport: Int,
        @Field(value = "access") access: Int,
        @Field(value = "equipment") equipmentId: Int,
        @Query(value = "activity_id") activityId: Int,
    ): Response<LogoutData>

    /**
     * Shares the locationSearch route with the next call; the two differ only in the query
     * parameters they send, name or lat and lon.
     */
    @GET("/?route=api/tools/locationSearch")
    suspend fun searchLocationsByName(
        @Header("token") apiKey: String,
        @Query("name") name: String
    ): Response<LocationsAnswerData>

    /**
     * The Doubles are written through Double.toString, so very small values come out in exponent
     * form, for example 0.0001 becomes 1.0E-4.
     */
    @GET("/?route=api/tools/locationSearch")
    suspend fun searchLocationsByCoordinates(
        @Header("token") apiKey: String,
        @Query("lat") lat: Double,
        @Query("lon") lon: Double
    ): Response<LocationsAnswerData>


}
