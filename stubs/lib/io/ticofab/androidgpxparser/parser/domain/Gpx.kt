// Stand-in for android-gpx-parser (not served here): the parsed GPX tracks, as GPXParser returns them.
package io.ticofab.androidgpxparser.parser.domain

class Gpx(val tracks: List<Track>)

class Track(val trackName: String?, val trackSegments: List<TrackSegment>)

class TrackSegment(val trackPoints: List<TrackPoint>)

// elevation is 0.0 where a point has no <ele>; time is null where it has no <time>.
class TrackPoint(val latitude: Double, val longitude: Double, val elevation: Double, val time: DateTime?)

// A point's <time>, as milliseconds since the epoch.
class DateTime(val millis: Long)
