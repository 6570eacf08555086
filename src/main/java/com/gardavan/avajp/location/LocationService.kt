/*
 * Runs a foreground service that records a location track. On start it either resumes the record
 * saved in currentTrack.json, adding a new empty segment, or begins a fresh record, and then
 * requests location updates every 3 s. locCallback filters each fix by accuracy and jump size,
 * adds to the distance, move time, climb, decline and max speed counters in the companion object,
 * appends the point to the last segment of recordInfo, saves every three minutes and broadcasts a
 * snapshot to the app's own package. onDestroy saves the record, resets the counters and stops
 * updates; onTaskRemoved schedules a restart one second later.
 */
package com.gardavan.avajp.location

import android.Manifest
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.location.Location
import android.os.Build
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import android.util.Log

import androidx.core.app.ActivityCompat

import com.gardavan.avajp.MainActivity
import com.gardavan.avajp.R
import com.gardavan.avajp.data.LocationModel
import com.gardavan.avajp.data.RecordModel
import com.gardavan.avajp.data.TrackPointData
import com.gardavan.avajp.utils.readTrackInfo
import com.gardavan.avajp.utils.saveTrack

import java.io.File

import mobileservices.location.FusedLocationProviderClient
import mobileservices.location.LocationCallback
import mobileservices.location.LocationRequest
import mobileservices.location.LocationResult
import mobileservices.location.LocationServices

class LocationService : Service() {
    /**
     * Previous fix, used as the reference for the next one. It stays null until the first
     * callback, so the first fix is only reported with speed 0 and never counted.
     */
    private var oldLocation: Location? = null
    /**
     * Points broadcast for drawing. At each auto save this list is cut down to its last point,
     * while recordInfo keeps every point.
     */
    private var listPlaces: ArrayList<TrackPointData> = arrayListOf()
    /**
     * The persisted record; geoPoints holds one list of points per recording segment.
     */
    private var recordInfo = RecordModel(geoPoints = arrayListOf())
    private lateinit var lRequest : LocationRequest
    private lateinit var lProvider: FusedLocationProviderClient

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.i("location_sv", "Service. Start new service")
        // A repeated start while already running only returns START_STICKY, so it neither reloads
        // the file nor registers a second set of updates.
        if (!isRunning) {
            isRunning = true
            // createNewFile leaves an existing file untouched and just returns false.
            val runFile = File (filesDir,"run.tmp")
            runFile.createNewFile()

            startNotification()

            val trackFile = File (filesDir,"currentTrack.json")

            if (trackFile.exists()) {
                recordInfo = readTrackInfo(this)
                Log.d("location_sv", "Service. Read from file.")

                // A new empty segment starts here, so points after a resume are not joined to the
                // last point before the service stopped.
                recordInfo.geoPoints.add(arrayListOf())
                startTime = recordInfo.startTime
                distance = recordInfo.distance
                // The record stores seconds and the counter holds milliseconds, so 125 becomes
                // 125000.
                moveTime = recordInfo.moveTime * 1000L
                climb = recordInfo.climb.toDouble()
                decline = recordInfo.decline.toDouble()
                maxSpeed = recordInfo.maxSpeed

            } else {
                // Falls back to 0 when the intent is null, as on a sticky restart, or has no
                // "sport" extra.
                recordInfo.sport = intent?.getIntExtra("sport",0)?: 0
                recordInfo.saved = System.currentTimeMillis()
                startTime = System.currentTimeMillis()
                recordInfo.startTime = startTime
                Log.d("location_sv", "Service. Start new Record")
            }
            Log.d("location_sv", "Distance: $distance, masSpeed: $maxSpeed, Segments in list: ${listPlaces.size} in file: ${recordInfo.geoPoints.size}, Time: $moveTime, Start: $startTime, Sport: ${recordInfo.sport}")
            startLocationUpdates()
        }
        return START_STICKY
    }

    override fun onCreate() {
        super.onCreate()
        Log.d("location_sv", "Created")
        // initLocation runs here so that the lateinit request and provider exist before
        // onStartCommand and onDestroy use them.
        initLocation()

    }

    override fun onDestroy() {
        super.onDestroy()
        Log.d("location_sv", "Geopoints segments: ${recordInfo.geoPoints.size}")
        // The record is saved before the counters and recordInfo are reset below.
        if (saveTrack(this,recordInfo))  Log.d("location_sv", "Success saved.")
        else Log.d("location_sv", "Unsuccessful saved")

        recordInfo = RecordModel(geoPoints = arrayListOf())
        isRunning = false
        moveTime = 0L
        startTime = 0L
        climb = 0.0
        decline = 0.0
        maxSpeed = 0f
        distance = 0f

        lProvider.removeLocationUpdates(locCallback)
        Log.d("location_sv", "onDestroy")

    }
    private val locCallback: LocationCallback = object: LocationCallback() {
        override fun onLocationResult(lResult: LocationResult) {
            super.onLocationResult(lResult)
            val location = lResult.lastLocation
            var lModel = LocationModel()

            // Only accurate fixes close to the previous one count towards the track
            if (oldLocation != null && location != null && location.accuracy < 25f && (oldLocation?.distanceTo(location) ?: 0f) < 40f) {
                // Below 0.2 m/s the fix is reported but adds nothing to the track. Example: a fix
                // 30 m from the previous one with accuracy 10 m and speed 1.5 m/s is counted,
                // while a 50 m jump is rejected.
                if (location.speed > 0.2f) {
                    distance += oldLocation?.distanceTo(location) ?:0f
                    // Adds the time between the two fixes in milliseconds, for example 3000 for
                    // fixes 3 s apart.
                    moveTime += location.time - oldLocation?.time!!
                    listPlaces.add(TrackPointData(location.latitude, location.longitude))
                    val deltaEle = location.altitude - oldLocation!!.altitude

                    // An elevation change of -2.5 adds 2.5 to decline.
                    if (deltaEle > 0) climb += deltaEle else decline += deltaEle * -1

                    if (location.speed > maxSpeed) maxSpeed = location.speed

                        recordInfo.distance = distance
                        // Values in the record are truncated to whole numbers, so 7499 ms is
                        // stored as 7 s.
                        recordInfo.moveTime = (moveTime / 1000).toInt()
                        recordInfo.climb = climb.toInt()
                        recordInfo.decline = decline.toInt()
                        recordInfo.maxSpeed = maxSpeed
                        // Points go to the last segment; if none exists yet, one is created at
                        // index 0.
                        val position = if (recordInfo.geoPoints.size>0) recordInfo.geoPoints.size -1 else {
                            recordInfo.geoPoints.add(arrayListOf())
                            0
                        }

                        // Point time is stored in whole seconds.
                        recordInfo.geoPoints[position].add(TrackPointData(location.latitude, location.longitude, location.altitude, (location.time/1000).toInt()))

                        // 180000 ms means the record is saved at most once every three minutes,
                        // and only when a counted fix arrives.
                        if (System.currentTimeMillis() - recordInfo.saved > 180000) {
                            saveTrack(applicationContext, recordInfo)
                            Log.i("location_sv", "Auto save. Segments: ${recordInfo.geoPoints.size}")
                            recordInfo.saved = System.currentTimeMillis()

                            // The last point is kept so the line drawn after a save still joins
                            // the earlier track.
                            if (listPlaces.isNotEmpty()) listPlaces = arrayListOf(listPlaces[listPlaces.size-1])
                            else listPlaces = arrayListOf()
                        }
                }
                // Accepted fixes report their raw speed even when it is below the 0.2 m/s
                // threshold.
                lModel = LocationModel(
                    location.speed,
                    distance, listPlaces, (moveTime/1000).toInt(),
                    climb.toFloat(),
                    decline.toFloat(),
                    maxSpeed,
                    location.accuracy,
                    location.bearing
                )

                Log.d("location_sv", "Service move time: $moveTime, dist: $distance, climb:$climb/$decline, Ele: ${location.altitude} points: ${listPlaces.size}, running: ${LocationService.isRunning}, accuracy: ${location.accuracy}/${location.verticalAccuracyMeters}, azimut: ${location.bearing} speed: ${location.speed}")
            } else {
                Log.d("location_sv", "BAD accuracy: ${location!!.accuracy}/${location.verticalAccuracyMeters}, speed: ${location.speed}")
                // For a rejected fix the speed is reported as 0 and the bearing keeps the
                // LocationModel default.
                lModel = lModel.copy(
                    0f,
                    distance, listPlaces, (moveTime/1000).toInt(),
                    climb.toFloat(),
                    decline.toFloat(),
                    maxSpeed,
                    location.accuracy
                )
            }

            sendLocationData(lModel)
            Log.d("location_sv", "Send to screen move time: ${lModel.moveTime}")

            // Rejected fixes also become the new reference, so after a long jump the next fix is
            // measured from the jumped-to position.
            oldLocation = location
        }
    }

    private fun sendLocationData(lModel: LocationModel) {
        val i = Intent(LOC_MODEL_INTENT)
        // Limiting the broadcast to the app's own package keeps other apps from receiving it.
        i.setPackage(packageName)
        // moveTime speed climb decline distance trackLine bearing
        i.putExtra("moveTime", lModel.moveTime)
        i.putExtra("speed", lModel.speed)
        // Climb and decline are sent as truncated integers, while distance and speed stay Float.
        i.putExtra("climb", lModel.climb.toInt())
        i.putExtra("decline", lModel.decline.toInt())
        i.putExtra("distance", lModel.distance)
        i.putExtra("trackLine", lModel.geoPoint)
        i.putExtra("bearing", lModel.bearing)
        sendBroadcast(i)

    }



    private fun startNotification() {
        // IMPORTANCE_LOW keeps the ongoing recording notification silent.
        val channel = NotificationChannel(CHANNEL_ID, "Location service", NotificationManager.IMPORTANCE_LOW)
        val service = getSystemService(NotificationManager::class.java)
        service?.createNotificationChannel(channel)

        val pendingIntent = PendingIntent.getActivity(this, 10, Intent(this, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE)

        val note = Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(getString(R.string.text_recording))
            .setOnlyAlertOnce(true)
            .setUsesChronometer(true)
            .setContentIntent(pendingIntent)
            .build()

        // From Android R the location service type is passed along with the foreground
        // notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) startForeground(99, note, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
        else startForeground(99, note)
    }

    private fun initLocation() {
        Log.d("location_sv", "Start initiater")
        // Fixes are requested every 3 s and need at least 1 m of displacement.
        lRequest = LocationRequest().apply {
            interval = 3000L
            fastestInterval = 3000
            smallestDisplacement = 1f
            priority = 100
        }
        lProvider = LocationServices.getFusedLocationProviderClient(baseContext)
    }

    private fun startLocationUpdates() {

        // Without fine location permission the service stays in the foreground but never receives
        // fixes.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Log.d("location_sv", "Start and permissive")
            return
        }
        Log.d("location_sv", "Start location updater")
        // Callbacks arrive on the looper of the calling thread, which is the main thread when this
        // is called from onStartCommand.
        lProvider.requestLocationUpdates(
            lRequest, locCallback, Looper.myLooper()

        )
    }

    /**
     * Binding is not supported; the service is controlled only through start and stop.
     */
    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    companion object {
        const val CHANNEL_ID = "myLocNot"
        /**
         * Shared process-wide. It is set in onStartCommand and cleared in onDestroy.
         */
        var isRunning : Boolean = false
        const val LOC_MODEL_INTENT = "loc_intent"
        /**
         * Milliseconds of counted movement; the record and the broadcast use whole seconds.
         */
        var moveTime = 0L
        var startTime= 0L
        var climb = 0.0
        var decline = 0.0
        var maxSpeed = 0f
        /**
         * Sum of distanceTo between counted fixes, in metres.
         */
        var distance = 0f
    }

    //
    // Start over after service destroy
    //
    override fun onTaskRemoved(rootIntent: Intent?) {
        // The pending intent carries no extras, so a restarted service resumes from
        // currentTrack.json when that file exists, or otherwise starts a new record with sport 0.
        Log.i("location_sv",  "SERVICE IS DOWN!!!")
        super.onTaskRemoved(rootIntent)
        val restartServiceIntent = Intent(
            applicationContext,
            LocationService::class.java
        )
        restartServiceIntent.setPackage(packageName)
        val restartServicePendingIntent = PendingIntent.getService(
            this,
            1,
            restartServiceIntent,
            PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE
        )
        val alarmService =
            applicationContext.getSystemService(ALARM_SERVICE) as AlarmManager
        // ELAPSED_REALTIME does not wake the device, so the restart can be delayed past one second
        // while the device sleeps.
        alarmService[AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 1000] =
            restartServicePendingIntent

        Log.i("location_sv",  "SERVICE IS DOWN!!! - end")
    }

}
