/*
 * Uploads one activity to the server from a started service. Each start intent becomes an
 * ImportActivityData kept in the companion, and sendData posts it by kind: type 1 is a track file,
 * type 2 is a manual entry, and anything else is a post. Progress and outcome go out as broadcasts
 * with action IMPORT_MODEL_INTENT, carrying error, process and activity_id extras, so screens can
 * follow the upload without binding. Once an activity is accepted, sendPhoto uploads the stored
 * photos for its id. Only an accepted send removes the local track file, and the photo folder goes
 * only when every photo went through.
 */
package com.gardavan.avajp.repository

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.util.Log
import com.gardavan.avajp.data.ActivityAddAnswerData
import com.gardavan.avajp.data.ImportActivityData
import com.gardavan.avajp.data.SendingProgressData
import com.gardavan.avajp.utils.StorageUtil
import java.io.EOFException
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import retrofit2.Response

class ImportService : Service() {
        /**
         * Source of the settings whose token authorizes every request made in sendData.
         */
        private val settingsDataStore = DataStoreManager(this)

    /**
     * Binding is refused, so callers reach this service only through start intents and follow it
     * through its broadcasts.
     */
    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    companion object {
        /**
         * Action of every progress broadcast sent by sendingProcessData; receivers must register
         * for this exact string.
         */
        const val IMPORT_MODEL_INTENT = "import_track"
        /**
         * Shared across starts and overwritten by each intent.
         */
        var trackInfo: ImportActivityData = ImportActivityData()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A restart of the sticky service brings a null intent: there is nothing new to send then.
        if (intent == null) return START_STICKY
        intent.let {
            // The type extra picks the kind: 1 is a track-file upload, 2 is a manual entry with
            // date, distance, time and climb, and any other value falls to the post branch with
            // type forced to 0. Title and description are required in every branch, since a
            // missing one makes the !! throw inside onStartCommand.
            if  (it.getIntExtra("type", 0) == 1) {
                trackInfo = ImportActivityData(
                    null,
                    title = it.getStringExtra("title")!!,
                    description = it.getStringExtra("description")!!,
                    sport = it.getIntExtra("sport", 1),
                    equipmentId = it.getIntExtra("equipmentId", 0),
                    visible = it.getIntExtra("visible", 2),
                    type = it.getIntExtra("type", 0),
                )
            } else if (it.getIntExtra("type", 0) == 2) {
                trackInfo = ImportActivityData(
                    null,
                    title = it.getStringExtra("title")!!,
                    description = it.getStringExtra("description")!!,
                    sport = it.getIntExtra("sport", 1),
                    equipmentId = it.getIntExtra("equipmentId", 0),
                    visible = it.getIntExtra("visible", 2),
                    startDate = it.getStringExtra("startDate")!!,
                    distance = it.getFloatExtra("distance", 0.1f),
                    time = it.getIntExtra("time", 0),
                    climb = it.getIntExtra("climb", 0),
                    type = it.getIntExtra("type", 0),
                )
            } else {
                trackInfo = ImportActivityData(
                    null,
                    title = it.getStringExtra("title")!!,
                    description = it.getStringExtra("description")!!,
                    visible = it.getIntExtra("visible", 2),
                    type = 0)
            }
        }
        // sendData broadcasts the start and then only launches its work on its own IO scope, so
        // runBlocking returns quickly and the upload carries on after onStartCommand has returned.
        runBlocking {
            launch { sendData(trackInfo) }
        }
        return START_STICKY
    }

    override fun onCreate() {
        Log.d("my", "Send service started")
        super.onCreate()
    }

    override fun onDestroy() {
        Log.d("my", "Send service destroy")
        super.onDestroy()
    }

    /**
     * Broadcasts error 0 with process 1 at once, then does the network work in a new IO-scope
     * coroutine that this function does not wait for. Outcomes, all with process 1: error 0 plus
     * the id on acceptance, 10 plus the id for a duplicate, 11 for any other server error code, 30
     * for a non-2xx HTTP reply and 40 for any exception. An empty token ends the job with no
     * further broadcast.
     */
    suspend fun sendData(trackInfo: ImportActivityData) {
        Log.d("myservice", "Sending")
        val coroutineScopeIO = CoroutineScope(Dispatchers.IO)
        sendingProcessData(SendingProgressData(0, 1))
        coroutineScopeIO.launch {
            // first() suspends until the stored settings are read and keeps that single snapshot
            // for the whole send.
            val settingsData = settingsDataStore.settings.first()
            if (settingsData.token.isEmpty()) {return@launch}
            Log.d("myservice", "Sending2")
            // 100 marks that no body was parsed: a 2xx reply with a null body leaves it there, so
            // no outcome is broadcast and the cleanup below is skipped.
            var sendError = 100
            var photosSent = true
            // Read for type 1 and deleted after an accepted send; it is looked up in the app's
            // files directory under this fixed name.
            val uploadFile = File(filesDir, "aFileTrack")
            try {
                val apiService = RetrofitHelper.authService
                Log.d("myservice", "Sending2.2 $trackInfo")
                val sendRespond: Response<ActivityAddAnswerData> = when (trackInfo.type) {
                    1 -> {
                        // The form is built only to obtain its single part, which the API method
                        // takes as a MultipartBody.Part; the file goes under field name track,
                        // typed application/json.
                        val request = MultipartBody.Builder().setType(MultipartBody.FORM)
                        val body = uploadFile.asRequestBody("application/json".toMediaTypeOrNull())
                        request.addFormDataPart("track", uploadFile.name, body)
                        val requestBody: MultipartBody = request.build()
                        val file: MultipartBody.Part = requestBody.part(0)
                        apiService.sendActivity(
                            apiKey = settingsData.token,
                            title = trackInfo.title,
                            description = trackInfo.description,
                            access = trackInfo.visible,
                            equipmentId = trackInfo.equipmentId,
                            sport = trackInfo.sport,
                            fileTrack = file
                        )
                    }
                    2 -> {
                        apiService.addManual(
                            apiKey = settingsData.token,
                            title = trackInfo.title,
                            description = trackInfo.description,
                            access = trackInfo.visible,
                            equipmentId = trackInfo.equipmentId,
                            sport = trackInfo.sport,
                            climb = trackInfo.climb,
                            distance = trackInfo.distance,
                            time = trackInfo.time,
                            date = trackInfo.startDate
                        )
                    }
                    else -> {
                        apiService.addPost(
                            apiKey = settingsData.token,
                            title = trackInfo.title,
                            description = trackInfo.description,
                            visible = trackInfo.visible
                        )
                    }
                }
                Log.d("myservice", "Sending3 $sendRespond")
                if (sendRespond.isSuccessful) {
                    val data = sendRespond.body()
                    Log.d("myservice", "Sending5 $data")
                    if (data != null) {
                        Log.d("myservice", "Sending4 $data")
                        sendError = data.error
                        if (data.error == 0) {
                            Log.d("myservice", "Send success")
                            sendingProcessData(SendingProgressData(0,1,data.activity_id))
                            // Photos are attached to the new activity id, so they are sent only
                            // after error 0; a duplicate (10) sends none.
                            photosSent = sendPhoto(this@ImportService, settingsData.token, data.activity_id)
                        } else if (data.error == 10) {
                                sendingProcessData(SendingProgressData(10,1,data.activity_id))
                                Log.d("myservice", "Send sucess. Dublicate")
                        } else {
                            Log.d("myservice", "Send failure")
                            sendingProcessData(SendingProgressData(11,1,0))
                        }
                    }
                } else {
                    // Closing the error body releases the underlying HTTP connection.
                    if (sendRespond.errorBody() != null) {sendRespond.errorBody()!!.close()}
                    Log.d("myservice", "Send http failure")
                    sendingProcessData(SendingProgressData(30,1))
                    return@launch
                }
                // Cleanup runs only on error 0, so after a duplicate or a failure the track file
                // stays on disk.
                if (sendError == 0) {
                    try {
                        uploadFile.delete()
                        // Process 2 is broadcast whatever delete returned. It carries the id too,
                        // as the screens may receive it together with the success broadcast.
                        sendingProcessData(SendingProgressData(0,2,sendRespond.body()!!.activity_id))
                    } catch (e: EOFException) {
                        Log.d("my", "Track not delete")
                    }
                    // Photos the server did not store are kept.
                    try {
                        // Slot 0 is the same storage that sendPhoto read its list from.
                        if (photosSent) File(StorageUtil.photoPath(this@ImportService, 0)).deleteRecursively()
                    } catch (e: EOFException) {
                        Log.d("my", "Photo path not delete")
                    }
                }
            }  catch (e: Exception) {
                Log.d("myservice", "Error Authentication", e)
                sendingProcessData(SendingProgressData(40,1))
            }
        }
    }

    /**
     * Each photo is sent independently. A failure is logged and the loop moves on; returns false
     * when a photo was not stored by the server.
     */
    private suspend fun sendPhoto(context: Context, token: String, activityId: Int ): Boolean {
        // An empty list counts as success, so the photo folder is then removed together with the
        // track file.
        val list= StorageUtil.photoList(context, 0)
        val api= RetrofitHelper.authService
        if (list.isEmpty()) {return true}
        var sent = true
        for (file in list) {
            try {
                // A null entry or path throws here, and the catch counts it as a failed photo.
                val pathFile = File(file?.path!!)
                val request = MultipartBody.Builder().setType(MultipartBody.FORM)
                request.addFormDataPart("images", file.lastPathSegment, pathFile.asRequestBody("image/jpeg".toMediaTypeOrNull()))
                val requestBody: MultipartBody = request.build()
                val filePart: MultipartBody.Part = requestBody.part(0)
                // A null body also fails this test, since null != 0. Example: with three photos
                // where the second replies error 1, the third is still sent, the function returns
                // false, and the photo folder is kept.
                if (api.addPhoto(token, activityId, filePart).body()?.error != 0) sent = false
            } catch (e: Exception) {
                Log.d("svhttp", "Error: $e")
                sent = false
            }
        }
        return sent
    }

    /**
     * Copies the progress fields into the extras error, process and activity_id. The intent names
     * no package, so delivery goes to whichever receivers are registered for the action.
     */
    private fun sendingProcessData(sendingProgressData: SendingProgressData) {
        val intent = Intent(IMPORT_MODEL_INTENT)
        intent.putExtra("error", sendingProgressData.error)
        intent.putExtra("process", sendingProgressData.process)
        intent.putExtra("activity_id", sendingProgressData.return_id)
        sendBroadcast(intent)
    }
}
