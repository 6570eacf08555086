/*
 * Uploads a recorded track and its photos to a server from a started Android service.
 * onStartCommand takes the TrackItem from the intent's "data" extra, keeps it in the companion
 * trackInfo and passes it to sendData, which does the network work on an IO coroutine. sendData
 * reads the saved token, posts the track's JSON file and records each outcome through the DAO's
 * syncTrack. Photos go up through sendPhoto only after the server accepts the track, and local
 * files are removed only after that.
 */
package com.gardavan.avajp.repository

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.util.Log
import com.gardavan.avajp.data.TrackItem
import com.gardavan.avajp.db.MainDB
import com.gardavan.avajp.utils.StorageUtil
import java.io.EOFException
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.first
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody

class SendService(): Service() {
    companion object{
        /**
         * Last track given to onStartCommand, readable from outside the service; it starts as a
         * placeholder with id 0 and an empty title.
         */
        var trackInfo = TrackItem(0, "")
    }
    private val settingsDataStore = DataStoreManager(this)
    /**
     * Opened lazily, so the database is first obtained inside the IO coroutine in sendData rather
     * than when the service is built.
     */
    private val dataBase by lazy {
        MainDB.getDataBase(this)
    }
    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A restart of the sticky service brings a null intent: there is no track to send then.
        trackInfo = intent?.getSerializableExtra("data") as TrackItem? ?: return START_STICKY
        Log.d("myservice","Service title: ${trackInfo.title}")
        // sendData only starts its own IO coroutine and returns, so runBlocking ends quickly and
        // does not wait for the upload to finish.
        runBlocking { launch {
            sendData(trackInfo)
        } }
        return START_STICKY
    }

    override fun onCreate() {
        Log.d("my","Send service started")
        super.onCreate()
    }

    override fun onDestroy() {
        Log.d("my","Send service destroy")
        super.onDestroy()
    }

    suspend fun sendData(trackItem: TrackItem) {
        Log.d("myservice", "Sending")
        // A new scope with no parent job; nothing in this service cancels it, so onDestroy does
        // not stop an upload in progress.
        val ioScope = CoroutineScope(Dispatchers.IO)
        ioScope.launch {
            val settings = settingsDataStore.settings.first()
            val token = settings.token
            // With no saved token nothing is sent and the track's sync value stays as it was.
            if (token == "") return@launch
            Log.d("myservice", "Sending2")
            try {
                val authService = RetrofitHelper.authService
                Log.d("myservice", "Sending2.2 $trackItem")
                // The file name comes from the start time, so a startTime of 1234 reads 1234.json
                // from the app's files directory.
                val sFile = File(filesDir, "${trackItem.startTime}.json")
                Log.d("myservice", "Sending2.3 ${trackItem.id}")
                val dbLocal = dataBase.getDao()
                // The row holds -1 while the request is in flight; the outcomes below replace it
                // with 0 or the server's activity id.
                dbLocal.syncTrack(trackItem.id!!, -1)
                // No branch below treats 100 as success, so deletion happens only if the server
                // actually returns error 0.
                var mResult = 100
                var photosSent = true
                val mBody = MultipartBody.Builder()
                mBody.setType(MultipartBody.FORM)
                mBody.addFormDataPart(
                    "track",
                    sFile.name,
                    sFile.asRequestBody("application/json".toMediaTypeOrNull())
                )
                val requestBody = mBody.build()
                // The body holds a single part, the JSON file added above, so part(0) is that
                // file.
                val mResponse = authService.sendActivity(
                    token,
                    trackItem.title,
                    trackItem.description,
                    trackItem.visible,
                    trackItem.equipmentId,
                    trackItem.sport,
                    requestBody.part(0)
                )
                Log.d("myservice", "Sending3 $mResponse")
                if (mResponse.isSuccessful){
                    Log.d("myservice","Sending5 ${mResponse.body()}")
                    val mDataBody = mResponse.body()
                    if (mDataBody != null){
                        Log.d("myservice","Sending4 $mDataBody")
                        mResult = mDataBody.error
                        // Error 0 stores the activity id and uploads photos. Error 10 also stores
                        // the id, but it skips photos and, because mResult is not 0, deletion. Any
                        // other code resets sync to 0.
                        if (mResult == 0) {
                            Log.d("myservice","Send success")
                            dbLocal.syncTrack(trackItem.id!!, mDataBody.activity_id)
                            photosSent = sendPhoto(this@SendService, mDataBody.activity_id, trackItem.id!!, token)
                        } else if (mResult == 10) {
                            Log.d("myservice","Send sucess. Dublicate")
                            dbLocal.syncTrack(trackItem.id!!, mDataBody.activity_id)
                        } else {
                            Log.d("myservice","Send failure")
                            dbLocal.syncTrack(trackItem.id!!, 0)
                        }
                    }
                }
                else{
                    // The unread error body is closed so that OkHttp can release the connection.
                    mResponse.errorBody()?.close()
                    dbLocal.syncTrack(trackItem.id!!, 0)
                    Log.d("myservice","Send http failure")
                    return@launch
                }
                // Local track file, database row and photo folder are removed only after a
                // confirmed upload of the track and all its photos, and only if auto-delete is enabled.
                if (mResult == 0 && photosSent && settings.autoDelete) {
                    try {
                        sFile.delete()
                    }catch (e: EOFException){
                        Log.d("my","Track not delete")
                    }
                    dbLocal.deleteTrack(trackItem)
                    try {
                        val path = StorageUtil.photoPath(this@SendService, trackItem.id!!)
                        File(path).deleteRecursively()
                    }catch (e: EOFException){
                        Log.d("my","Photo path not delete")
                    }
                }
            } catch (e: Exception) {
                // Any network or I/O failure in the block above resets the sync value to 0.
                dataBase.getDao().syncTrack(trackItem.id!!, 0)
                Log.d("myservice", "Error Authentication", e)
            }
        }
    }

    /** Returns false when a photo was not stored by the server. */
    private suspend fun sendPhoto(context: Context, activityId: Int, trackId: Int, token: String): Boolean {
        // An empty photo list returns true, so a track without photos can still be auto-deleted.
        val photolist = StorageUtil.photoList(context, trackId)
        val authService = RetrofitHelper.authService
        var sent = true
        for (photo in photolist) {
            try {
                // Each entry is read as a local file path; a null entry or path throws and is
                // counted as a failed photo.
                val file = File (photo?.path!!)
                val mBody = MultipartBody.Builder()
                mBody.setType(MultipartBody.FORM)
                mBody.addFormDataPart(
                    "images",
                    photo.lastPathSegment,
                    file.asRequestBody("image/jpeg".toMediaTypeOrNull())
                )
                val requestBody = mBody.build()
                val response = authService.addPhoto(
                    apiKey = token,
                    activityId = activityId,
                    photo = requestBody.part(0)
                )
                // A null body also counts as a failure because null is not equal to 0; the loop
                // still tries the remaining photos.
                if (response.body()?.error != 0) sent = false
            } catch (e: Exception) {
                Log.d("svhttp", "Error: $e")
                sent = false
            }
        }
        return sent
    }
}
