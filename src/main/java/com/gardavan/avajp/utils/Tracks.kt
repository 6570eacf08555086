/*
 * Saves a recorded track as JSON in app-private storage, reads it back as a model or as map
 * points, exports segment files to GPX and TCX, and formats durations, distances and dates for
 * display. saveTrack and saveGeoPoints drop empty segments before writing with Gson. readTrackInfo
 * and readMultiTrackPoint return an empty result when the file is missing or cannot be parsed. The
 * converters read a segment file through readMultiTrackPoint and write into export/gpx under
 * filesDir, which is the directory checkExportGPX creates. Date strings in "yyyy-MM-dd HH:mm:ss"
 * form pass through dateStringFormatter to dateLongFormatter, and shareFile hands a file to other
 * apps.
 */
package com.gardavan.avajp.utils

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.util.Log

import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.gardavan.avajp.R
import com.gardavan.avajp.data.RecordModel
import com.gardavan.avajp.data.TrackPointData

import java.io.File
import java.net.URLConnection
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import org.osmdroid.util.GeoPoint

@SuppressLint("SimpleDateFormat")
fun saveTrack(context: Context, trackData: RecordModel): Boolean {
    // The track is rejected when the first segment is empty, even if later segments hold points.
    // Empty segments further on are removed below instead.
    if (trackData.geoPoints.size <= 0 || trackData.geoPoints[0].size <= 0) {
        Log.e("file", "Geopoint empty")
        return false
    }
    val gson = Gson()
    // Every save overwrites the same fixed file, which readTrackInfo and readTrackLine read back.
    val file = File(context.filesDir, "currentTrack.json")
    if (!file.exists()) {
        if (!file.createNewFile()) {
            Log.e("file", "File currentTrack.json not found")
            return false
        }
    }
    // The model's own segment list is replaced, so the caller's RecordModel also loses its empty
    // segments.
    trackData.geoPoints = clearEmptySegments(trackData.geoPoints)
    val jsonString = gson.toJson(trackData)
    try {
        file.writeText(jsonString)
    } catch (e: Exception) {
        Log.e("file", "File currentTrack.json not write $e")
    }
    return true
}

/**
 * Builds a new outer list but keeps the same inner segment lists rather than copies. For example,
 * [[a], [], [b]] becomes [[a], [b]], and an all-empty input gives an empty list.
 */
fun clearEmptySegments(segments: ArrayList<ArrayList<TrackPointData>>): ArrayList<ArrayList<TrackPointData>> {
    var currentTrackData = ArrayList<ArrayList<TrackPointData>>()
    for (pointSegmentTemp in segments) {
        if (pointSegmentTemp.size > 0) {
            currentTrackData.add(pointSegmentTemp)
        }
    }
    return currentTrackData
}

/**
 * The default empty-track model is kept when the file is absent or fails to parse, so callers
 * always get a model back.
 */
fun readTrackInfo(context: Context): RecordModel {
    Log.i("file", "Read file: currentTrack.json")
    val gson = Gson()
    var trackData = RecordModel(geoPoints = ArrayList())
    val file = File(context.filesDir, "currentTrack.json")
    if (file.exists()) {
        try {
            trackData = gson.fromJson(file.readText(), RecordModel::class.java)
        } catch (e: Exception) {
            Log.e("file", "File currentTrack.json not write $e")
        }
    } else {
        Log.e("file", "File currentTrack.json not found")
    }
    return trackData
}

/**
 * Keeps one GeoPoint list per stored segment and takes only latitude and longitude from each
 * point.
 */
fun readTrackLine(context: Context): List<List<GeoPoint>> {
    val trackData = readTrackInfo(context)
    val tracksDataGeo = ArrayList<List<GeoPoint>>()
    for (pointSegment in trackData.geoPoints) {
        val tmpData =ArrayList< GeoPoint>()
        for (point in pointSegment) {
            tmpData.add(GeoPoint( point.lat, point.lon))
        }
        tracksDataGeo.add(tmpData.toList())
    }
    return tracksDataGeo.toList()
}

fun readMultiTrackPoint(context: Context, fileName: String): List<List<TrackPointData>> {
    Log.i("file", "Read file: $fileName")
    val gson = Gson()
    var pointsData: List<List<TrackPointData>> = listOf()
    val file = File(context.filesDir, fileName)
    if (file.exists()) {
        try {
            // The TypeToken keeps the nested generic type, which Gson needs to build lists of
            // TrackPointData instead of generic maps.
            val listType = object : TypeToken<List<List<TrackPointData>>>() {}.type
            pointsData = gson.fromJson(file.readText(), listType)
        } catch (e: Exception) {
            Log.e("file", "File $fileName not write $e")
        }
    } else {
        Log.e("file", "File $fileName not found")
    }
    return pointsData
}

fun saveGeoPoints(context: Context, trackData: ArrayList<ArrayList<TrackPointData>>, fileName: String): Boolean {
    val gson = Gson()
    val file = File(context.filesDir, fileName)
    // writeText creates the file if needed and replaces any earlier content.
    val jsonString = gson.toJson(clearEmptySegments(trackData))
    try {
        file.writeText(jsonString)
    } catch (e: Exception) {
        Log.e("file", "File currentTrack.json not write $e")
    }
    return true
}

/**
 * Treats the input as wall-clock time in the device's zone and returns the same instant in UTC.
 * For example, "2020-01-01 03:00:00" at UTC+3 gives "2020-01-01 00:00:00". Input that does not
 * parse comes back unchanged.
 */
fun localDateToUTC(date: String): String {
    try {
        val formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
        val dateTime = LocalDateTime.parse(date, formatter)
        val zonedDateTime = ZonedDateTime.of(dateTime, ZoneId.systemDefault())
        val zonedDateTimeUTC = zonedDateTime.withZoneSameInstant(ZoneId.of("UTC"))
        return zonedDateTimeUTC.format(formatter)
    } catch (e: Exception) {
        return date
    }
}

/**
 * Takes seconds. For example, 3725 gives 1 hour, 62 % 60 = 2 minutes and 5 seconds, so "1:02:05".
 * Hours are not padded.
 */
fun timerFormatter(time: Int): String {
    val hour = time / 3600
    val minute = (time % 3600) / 60
    val second = (time % 60)
    return String.format(Locale.ROOT, "%01d:%02d:%02d", hour, minute, second)
}

/**
 * Picks its format by size. Under a minute it shows seconds only, under an hour it shows minutes
 * and seconds, and above that it shows hours and minutes with the seconds dropped, so 3725 shows 1
 * h 2 min.
 */
fun timerFormatterShort(time: Int): String {
    val hour = time / 3600
    val minute = (time % 3600) / 60
    val second = (time % 60)
    return if (hour == 0 && minute > 0) String.format(Locale.ROOT, "%2d мин. %2d сек.", minute, second)
    else if (hour == 0 && minute == 0) String.format(Locale.ROOT, "%2d сек.",  second)
    else String.format(Locale.ROOT, "%2d ч. %2d мин.", hour, minute)
}

/**
 * Shows 65 as "01:05", 5 as "00:05" and 3725 as "01:02:05". The hour field appears only when it is
 * non-zero.
 */
fun timerFormatterUltraShort(time: Int): String {
    val hour = time / 3600
    val minute = (time % 3600) / 60
    val second = (time % 60)
    return if (hour == 0 && minute > 0) String.format(Locale.ROOT, "%02d:%02d", minute, second)
    else if (hour == 0 && minute == 0) String.format(Locale.ROOT, "00:%02d", second)
    else String.format(Locale.ROOT, "%02d:%02d:%02d", hour, minute, second)
}

/**
 * Takes metres. Values above 999 become kilometres with two decimals, so 1500 gives "1.50".
 * Smaller values are truncated, so 999.7 gives "999". distancePoint picks the matching unit string
 * from the same threshold.
 */
fun distanceFormatter(distance: Float): String {
    return if (distance > 999) String.format(Locale.ROOT, "%.2f", distance / 1000)
    else distance.toInt().toString()
}

fun distancePoint(distance: Float): Int {
    return if (distance > 999) R.string.point_km_short else R.string.point_meter_short
}

fun getTitleTime(startTime: Long): Int {
    // "Hmm" turns the time into a number such as 930 for 9:30 or 1545 for 15:45. Each band starts
    // at its lower bound and stops before its upper one. Exactly 5:00 gives 500, which falls
    // through to night, and 21:00 gives 2100, which is also night.
    val dateFormat: SimpleDateFormat = SimpleDateFormat("Hmm", Locale.ROOT)
    val hourMinute = dateFormat.format(startTime).toInt()
    return if (hourMinute in 501 until 1100) R.string.time_morning
    else if (hourMinute in 1100 until 1600) R.string.time_day
    else if (hourMinute in 1600 until 2100) R.string.time_evening
    else R.string.time_nightly
}

/**
 * Unlike timerFormatter, this always pads hours to two digits, so 3725 gives "01:02:05".
 */
fun durationToString(duration : Int): String {
    val hours = duration / 3600
    val minutes = (duration / 60) % 60
    val remainingSeconds = duration % 60
    return String.format(Locale.ROOT,"%02d:%02d:%02d", hours, minutes, remainingSeconds)
}

@SuppressLint("SimpleDateFormat")
fun dateStringFormatter(context: Context, date: String, utc: Boolean = true): String {
    val formatter : DateTimeFormatter
    try {
        formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
    } catch (e: Exception) {
        Log.e("my", "Error parse $date")
        return date
    }
    try {
        val dateTimeParse = LocalDateTime.parse(date, formatter)
        // The utc flag decides whether the stored string is read as UTC or as device-local time
        // before it becomes epoch milliseconds for dateLongFormatter. If parsing fails, the raw
        // string is returned.
        return dateLongFormatter(context, if (utc) { ZonedDateTime.of(dateTimeParse, ZoneId.of("UTC")) }
            else { ZonedDateTime.of(dateTimeParse, ZoneId.systemDefault()) }.toInstant().toEpochMilli())
    } catch (e: Exception) {
        Log.e("my", "Error parse second $date")
    }
    return date
}

fun checkExportGPX(context: Context, fileName: String): Boolean {
    // The converters write here but do not create the directory themselves.
    val exportDirectory = File(context.filesDir.path + File.separator + "export" + File.separator + "gpx" + File.separator)
    if (!exportDirectory.exists()) {
        // A freshly created directory cannot yet hold the file, so the function reports false
        // without checking.
        exportDirectory.mkdirs()
        return false
    }
    val gpxFile = File(exportDirectory.path + File.separator + fileName)
    Log.d("file", "File ${exportDirectory.path} $fileName")
    return gpxFile.exists()
}

fun convertToGPX(context: Context, jsonFile: String, outputFile: String, name: String = "Activity") {
    val pointsData = readMultiTrackPoint(context, jsonFile)
    Log.i("file", "Read file: $jsonFile")

    val exportDirectory = File(context.filesDir.path + File.separator + "export" + File.separator + "gpx" + File.separator)
    val gpxFile = File(exportDirectory, outputFile)
    var gpxString = """<?xml version="1.0" encoding="UTF-8"?><gpx version="1.1" xmlns="http://www.topografix.com/GPX/1/1" xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance" xsi:schemaLocation="http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd"><trk><name>$name</name>"""
    // Point times are epoch seconds, so they are multiplied by 1000 for Date. The formatter is
    // pinned to UTC to match the literal Z suffix.
    val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
    for (pointSegment in pointsData) {
        // Each stored segment becomes its own trkseg inside the single trk.
        gpxString += "<trkseg>"
        for (point in pointSegment) {
            gpxString += " <trkpt lat=\"${point.lat}\" lon=\"${point.lon}\"><ele>${point.ele}</ele><time>${dateFormat.format(
                Date(point.time.toLong() * 1000))}</time></trkpt>"
        }
        gpxString += "</trkseg>"
    }
    gpxString += "</trk></gpx>"

    try {
        gpxFile.writeText(gpxString)
    } catch (e: Exception) {
        Log.e("file", "File $outputFile not write $e")
    }
}

fun convertToTCX(context: Context, jsonFile: String, outputFile: String, sport: String = "Activity",
                 distance: Int = 0, climb: Int = 0, decrease: Int = 0, time: Int = 0) {
    val pointsData = readMultiTrackPoint(context, jsonFile)
    Log.i("file", "Read file: $jsonFile")

    val exportDirectory = File(
        context.filesDir.path + File.separator + "export" + File.separator + "gpx" + File.separator
    )
    val tcxFile = File(exportDirectory, outputFile)
    val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'.000Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }

    // The first point of the first segment gives both the activity Id and the lap start time.
    val dateFirst = dateFormat.format(pointsData[0][0].time.toLong() * 1000)
    // The summary values come from the caller, not from the points. Each one is written as an
    // integer with ".0" appended.
    var tcxString =
        """<?xml version="1.0" encoding="UTF-8"?><TrainingCenterDatabase creator="Avastr" xsi:schemaLocation="http://www.garmin.com/xmlschemas/TrainingCenterDatabase/v2 http://www.garmin.com/xmlschemas/TrainingCenterDatabasev2.xsd" version="1.0" xmlns="http://www.garmin.com/xmlschemas/TrainingCenterDatabase/v2" xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance"><Activities><Activity Sport="$sport"><Id>$dateFirst</Id><Lap StartTime="$dateFirst"><TotalTimeSeconds>$time.0</TotalTimeSeconds>
<DistanceMeters>$distance.0</DistanceMeters>
<CumulativeClimb>$climb.0</CumulativeClimb>
<CumulativeDecrease>$decrease.0</CumulativeDecrease>
"""

    // Every segment becomes a separate Track element, and all of them sit inside one Lap.
    for (pointSegment in pointsData) {
        tcxString += "<Track>"
        for (point in pointSegment) {
            tcxString += "\n<Trackpoint>\n\t<Time>${dateFormat.format(Date(point.time * 1000L))}</Time>\n" +
                    "\t<Position><LatitudeDegrees>${point.lat}</LatitudeDegrees><LongitudeDegrees>${point.lon}</LongitudeDegrees></Position>\n" +
                    "\t<AltitudeMeters>${point.ele}</AltitudeMeters>\n" +
                    "</Trackpoint>"
        }
        tcxString += "</Track>\n"
    }
    tcxString += "</Lap></Activity></Activities></TrainingCenterDatabase>"

    try {
        tcxFile.writeText(tcxString)
    } catch (e: Exception) {
        Log.e("file", "File $outputFile not write $e")
    }
}

fun dateLongFormatter(context: Context, dateMills: Long): String {
    val now = Calendar.getInstance()
    val then = Calendar.getInstance()
    then.timeInMillis = dateMills
    // Day-of-year values are compared only inside the same year. For example, a date from day 100
    // viewed on day 101 gives 1, which means yesterday.
    val thenDay = then[Calendar.DAY_OF_YEAR]
    val nowDay = now[Calendar.DAY_OF_YEAR]
    val thenYear = then[Calendar.YEAR]
    val nowYear = now[Calendar.YEAR]
    // a date from another year is never shown as today or yesterday
    val days = if ((nowYear - thenYear) == 0) { nowDay - thenDay } else { 3 }

    val timeDiff: Long = now.timeInMillis - dateMills
    Log.d("svm_date", "Now: ${now.timeInMillis}, this: $dateMills, days: $days,  rz: $timeDiff")

    val timeFormatted = DateFormat.getTimeInstance(DateFormat.SHORT).format(then.time)

    var dateStr : String
    when (days) {
        0 -> {
            dateStr = String.format("%s %s", context.resources.getString(R.string.today), timeFormatted)
        }
        1 -> {
            dateStr = String.format("%s %s", context.resources.getString(R.string.yesterday), timeFormatted)
        }
        else -> {
            // Dates in the current year show the day number and month name with the time. Older
            // dates use the locale's long date format.
            dateStr = if (thenYear == nowYear) {
                String.format("%s %s %s", then[Calendar.DAY_OF_MONTH].toString(),
                    then.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault()),
                    timeFormatted)
            } else {
                String.format("%s %s",
                    DateFormat.getDateInstance(DateFormat.LONG).format(then.time),
                    timeFormatted)
            }
        }
    }
    return dateStr
}

fun shareFile(context: Context, fileToShare: File) {
    val intent = Intent(Intent.ACTION_SEND)
    // FileProvider turns the private file into a content URI under this authority. The read-grant
    // flag below lets the receiving app open it.
    val uri = FileProvider.getUriForFile(context, "com.gardavan.avajp.provider", fileToShare)

    // The MIME type is guessed from the file extension and can be null for unknown extensions.
    intent.setDataAndType(uri, URLConnection.guessContentTypeFromName(fileToShare.name))
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    intent.putExtra(Intent.EXTRA_STREAM, uri)

    ContextCompat.startActivity(context, Intent.createChooser(intent, "Share File"), null)
}
