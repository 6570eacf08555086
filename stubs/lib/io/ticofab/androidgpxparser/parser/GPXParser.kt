// Stand-in for android-gpx-parser (not served here): reads GPX trk/trkseg/trkpt with Android's XmlPullParser.
package io.ticofab.androidgpxparser.parser

import android.util.Xml
import io.ticofab.androidgpxparser.parser.domain.DateTime
import io.ticofab.androidgpxparser.parser.domain.Gpx
import io.ticofab.androidgpxparser.parser.domain.Track
import io.ticofab.androidgpxparser.parser.domain.TrackPoint
import io.ticofab.androidgpxparser.parser.domain.TrackSegment
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import java.io.IOException
import java.io.InputStream
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException
import java.time.temporal.ChronoField

class GPXParser {
    @Throws(XmlPullParserException::class, IOException::class)
    fun parse(input: InputStream): Gpx {
        val parser = Xml.newPullParser()
        parser.setInput(input, null)
        parser.nextTag()
        parser.require(XmlPullParser.START_TAG, null, "gpx")
        val tracks = mutableListOf<Track>()
        // Only trk elements are read, and everything else under gpx is skipped, so waypoints,
        // routes and metadata are lost here. The library's parser reads those as well.
        parser.children { if (it == "trk") tracks.add(readTrack(parser)) else parser.skip() }
        return Gpx(tracks)
    }

    private fun readTrack(parser: XmlPullParser): Track {
        var name: String? = null
        val segments = mutableListOf<TrackSegment>()
        parser.children {
            when (it) {
                "name" -> name = parser.nextText()
                "trkseg" -> segments.add(readSegment(parser))
                else -> parser.skip()
            }
        }
        return Track(name, segments)
    }

    private fun readSegment(parser: XmlPullParser): TrackSegment {
        val points = mutableListOf<TrackPoint>()
        parser.children { if (it == "trkpt") points.add(readPoint(parser)) else parser.skip() }
        return TrackSegment(points)
    }

    private fun readPoint(parser: XmlPullParser): TrackPoint {
        val lat = parser.getAttributeValue(null, "lat").toDouble()
        val lon = parser.getAttributeValue(null, "lon").toDouble()
        var ele = 0.0
        var time: DateTime? = null
        parser.children {
            when (it) {
                "ele" -> ele = parser.nextText().trim().toDouble()
                "time" -> time = DateTime(readMillis(parser, parser.nextText().trim()))
                else -> parser.skip()
            }
        }
        return TrackPoint(lat, lon, ele, time)
    }

    // ISO 8601; a time without an offset is taken as UTC.
    private fun readMillis(parser: XmlPullParser, text: String): Long = try {
        val t = DateTimeFormatter.ISO_DATE_TIME.parse(text)
        if (t.isSupported(ChronoField.OFFSET_SECONDS)) Instant.from(t).toEpochMilli()
        else LocalDateTime.from(t).toInstant(ZoneOffset.UTC).toEpochMilli()
    } catch (e: DateTimeParseException) {
        throw XmlPullParserException("Bad time: $text", parser, e)
    }

    // Calls read with the name of each child element of the current one, up to its end tag.
    private inline fun XmlPullParser.children(read: (String) -> Unit) {
        while (next() != XmlPullParser.END_TAG) {
            if (eventType == XmlPullParser.START_TAG) read(name)
        }
    }

    private fun XmlPullParser.skip() {
        var depth = 1
        while (depth != 0) {
            when (next()) {
                XmlPullParser.START_TAG -> depth++
                XmlPullParser.END_TAG -> depth--
            }
        }
    }
}
