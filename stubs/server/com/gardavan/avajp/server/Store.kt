/*
 * The state of the app's stand-in backend (AvajpServer): everything is kept in memory, ids count
 * from 1. Locations, clubs with their events, challenges and segments come from stubs/server/seed.json;
 * the rest is made by the API calls. Also here: track parsing (the recorder's JSON points, GPX, TCX,
 * FIT), activity figures, GPX output and small PNG pictures made in code.
 */
package com.gardavan.avajp.server

import com.google.gson.Gson
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Instant
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream
import javax.xml.parsers.DocumentBuilderFactory
import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt
import org.w3c.dom.Element

class Pt(val lat: Double = 0.0, val lon: Double = 0.0, val ele: Double = 0.0, val time: Long = 0)

class Athlete(
    val id: Int, var email: String, var password: String, var firstname: String, var lastname: String,
    var about: String = "", var birthday: String = "", var gender: Int = 0, var locationId: Int = 0,
    var telephone: String = "", var newsletter: Boolean = false, var allowSubscribe: Boolean = true,
    var hideLat: Double = 0.0, var hideLon: Double = 0.0, var hideRadius: Int = 0, var hideStart: Int = 0,
    var hideMap: Boolean = false, var avatar: ByteArray? = null, var avatarVersion: Int = 0, var vkUserId: Int? = null,
) {
    val name get() = "$firstname $lastname"
}

class Activity(
    val id: Int, val athleteId: Int, val type: Int, var title: String, var description: String, var access: Int,
    var sport: Int, var equipmentId: Int, val dateAdded: Long, val dateStart: Long, val dateEnd: Long,
    val distance: Double = 0.0, val time: Int = 0, val climb: Int = 0, val decline: Int = 0,
    val speed: Double = 0.0, val maxSpeed: Double = 0.0, val track: List<List<Pt>> = listOf(),
    val clubId: Int = 0, val clubName: String = "",
)

class Follow(val follower: Int, val followee: Int, var confirmed: Boolean)
class Photo(val id: Int, val activityId: Int, val name: String, val bytes: ByteArray, var caption: String = "")
class Like(val id: Int, val activityId: Int, val athleteId: Int)
class Comment(val id: Int, val activityId: Int, val athleteId: Int, val text: String, val date: Long)
class Equipment(val id: Int, val athleteId: Int, var name: String, var description: String, var sport: Int, var weight: Int)
class Notification(val id: Int, val recipient: Int, val type: Int, val objectId: Int, val text: String, val date: Long, var read: Boolean = false)
class Effort(val segment: Segment, val activity: Activity, val time: Int, val date: Long)

// Seed data (stubs/server/seed.json)
class Location(val id: Int = 0, val name: String = "", val region: String = "", val lat: Double = 0.0, val lon: Double = 0.0)
class Club(val id: Int = 0, val name: String = "")
class Event(val club_id: Int = 0, val type: Int = 5, val sport: Int = 0, val title: String = "", val description: String = "",
            val date_start: String = "", val date_end: String = "")
class Challenge(val id: Int = 0, val name: String = "", val description: String = "", val start: String = "", val end: String = "",
                val sport: Int = 0, val parameter: Int = 0, val value: Int = 0, val type: Int = 0)
class Segment(val id: Int = 0, val name: String = "", val sport: Int = 0, val date_added: String = "", val points: List<List<Double>> = listOf()) {
    val track get() = listOf(points.map { Pt(it[0], it[1], it.getOrElse(2) { 0.0 }) })
    val distance get() = Store.length(track[0])
}
class Seed(val locations: List<Location> = listOf(), val clubs: List<Club> = listOf(), val events: List<Event> = listOf(),
           val challenges: List<Challenge> = listOf(), val segments: List<Segment> = listOf())

class Store(seed: Seed) {
    val locations = seed.locations
    val clubs = seed.clubs
    val challenges = seed.challenges
    val segments = seed.segments
    val athletes = mutableListOf<Athlete>()
    val sessions = mutableMapOf<String, Int>()               // api_key → athlete id
    val vkTokens = mutableMapOf<String, Int>()               // VK access token → VK user id
    val activities = mutableListOf<Activity>()
    val follows = mutableListOf<Follow>()
    val photos = mutableListOf<Photo>()
    val comments = mutableListOf<Comment>()
    val likes = mutableListOf<Like>()
    val equipments = mutableListOf<Equipment>()
    val notifications = mutableListOf<Notification>()
    val eventMembers = mutableListOf<Pair<Int, Int>>()       // activity id to athlete id
    val challengeMembers = mutableListOf<Pair<Int, Int>>()   // challenge id to athlete id
    private var lastId = 0
    fun nextId() = ++lastId

    init {
        seed.events.forEach { e ->
            val start = epoch(e.date_start)
            activities += Activity(nextId(), 0, e.type, e.title, e.description, 0, e.sport, 0, start, start, epoch(e.date_end),
                clubId = e.club_id, clubName = clubs.firstOrNull { it.id == e.club_id }?.name ?: "")
        }
    }

    fun athlete(id: Int) = athletes.firstOrNull { it.id == id }
    fun activity(id: Int) = activities.firstOrNull { it.id == id }
    fun location(id: Int) = locations.firstOrNull { it.id == id }
    fun follow(follower: Int, followee: Int) = follows.firstOrNull { it.follower == follower && it.followee == followee }
    fun nameOf(a: Activity) = if (a.athleteId == 0) a.clubName else athlete(a.athleteId)?.name ?: ""

    /** Access 0 everyone, 1 confirmed followers, 2 only the owner. */
    fun canSee(a: Activity, viewer: Int) =
        a.athleteId == viewer || a.access == 0 || (a.access == 1 && follow(viewer, a.athleteId)?.confirmed == true)

    fun notify(recipient: Int, type: Int, objectId: Int, text: String) {
        notifications += Notification(nextId(), recipient, type, objectId, text, now())
    }

    /** The track as another athlete may see it: the owner's privacy zone and start/finish cut away. */
    fun shownTrack(a: Activity, viewer: Int): List<List<Pt>> {
        val owner = athlete(a.athleteId)
        if (owner == null || viewer == owner.id) return a.track
        val total = a.track.sumOf { length(it) }
        var done = 0.0
        return a.track.map { seg ->
            seg.filterIndexed { i, p ->
                if (i > 0) done += dist(seg[i - 1], p)
                (owner.hideRadius == 0 || dist(p, Pt(owner.hideLat, owner.hideLon)) > owner.hideRadius) &&
                    done >= owner.hideStart && total - done >= owner.hideStart
            }
        }.filter { it.isNotEmpty() }
    }

    /** Passes of an activity through the seeded segments of its sport (start, then end, within 30 m), one per segment. */
    fun effortsOf(a: Activity): List<Effort> {
        val pts = a.track.flatten()
        return segments.filter { it.sport == a.sport && pts.isNotEmpty() }.mapNotNull { s ->
            val i = pts.indexOfFirst { dist(it, s.track[0].first()) < 30 }
            val j = if (i < 0) -1 else (i + 1 until pts.size).firstOrNull { dist(pts[it], s.track[0].last()) < 30 } ?: -1
            if (j < 0 || pts[j].time <= pts[i].time) null else Effort(s, a, (pts[j].time - pts[i].time).toInt(), pts[i].time)
        }
    }
    fun efforts(viewer: Int) = activities.filter { canSee(it, viewer) }.flatMap { effortsOf(it) }

    /** The best effort of each athlete on a segment, fastest first. */
    fun board(s: Segment, viewer: Int) = efforts(viewer).filter { it.segment.id == s.id }.sortedBy { it.time }
        .distinctBy { it.activity.athleteId }

    /** A challenge's progress for an athlete, in the unit of its value, and when the value was reached. */
    fun progress(c: Challenge, athleteId: Int): Pair<Int, Long?> {
        var ready = 0
        var reached: Long? = null
        activities.filter { it.athleteId == athleteId && it.type < 2 && (c.sport == 0 || it.sport == c.sport) && it.dateStart in epoch(c.start)..epoch(c.end) }
            .sortedBy { it.dateStart }.forEach {
                ready += when (c.parameter) { 0 -> 1; 1 -> (it.distance * 1000).roundToInt(); 2 -> it.time; else -> it.climb }
                if (reached == null && ready >= c.value) reached = it.dateStart
            }
        return ready to reached
    }

    companion object {
        val gson = Gson()
        private val format = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneOffset.UTC)
        fun now() = System.currentTimeMillis() / 1000
        fun date(epoch: Long): String = format.format(Instant.ofEpochSecond(epoch))
        /** "yyyy-MM-dd HH:mm:ss" padded or not ("2024-3-5 7:5:00"), read as UTC; 0 when unreadable. */
        fun epoch(s: String) = runCatching { LocalDateTime.parse(s.trim(), DateTimeFormatter.ofPattern("u-M-d H:m:s")).toEpochSecond(ZoneOffset.UTC) }.getOrDefault(0L)
        fun round(x: Double, digits: Int) = Math.round(x * Math.pow(10.0, digits.toDouble())) / Math.pow(10.0, digits.toDouble())

        /** Metres between two points (haversine). */
        fun dist(a: Pt, b: Pt): Double {
            val r = Math.PI / 180
            val h = sin((b.lat - a.lat) * r / 2).let { it * it } + cos(a.lat * r) * cos(b.lat * r) * sin((b.lon - a.lon) * r / 2).let { it * it }
            return 2 * 6371000 * asin(sqrt(h))
        }
        fun length(seg: List<Pt>) = seg.zipWithNext { a, b -> dist(a, b) }.sum()
        fun climbOf(segs: List<List<Pt>>) = segs.sumOf { s -> s.zipWithNext { a, b -> maxOf(b.ele - a.ele, 0.0) }.sum() }.roundToInt()
        fun declineOf(segs: List<List<Pt>>) = segs.sumOf { s -> s.zipWithNext { a, b -> maxOf(a.ele - b.ele, 0.0) }.sum() }.roundToInt()

        /** Segments of points from an uploaded track file: a JSON list of segments, GPX, TCX or FIT. */
        fun parseTrack(bytes: ByteArray): List<List<Pt>> = runCatching {
            val text = String(bytes, Charsets.UTF_8).trimStart('\uFEFF', ' ', '\t', '\r', '\n')
            if (bytes.size > 12 && String(bytes, 8, 4, Charsets.ISO_8859_1) == ".FIT") listOf(parseFit(bytes))
            else if (text.startsWith("[")) gson.fromJson(text, Array<Array<Pt>>::class.java).map { it.toList() }
            else parseXml(bytes)
        }.getOrDefault(listOf()).filter { it.isNotEmpty() }

        /** GPX trk/trkseg/trkpt or TCX Track/Trackpoint. */
        private fun parseXml(bytes: ByteArray): List<List<Pt>> {
            val doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(bytes.inputStream())
            fun Element.child(name: String) = getElementsByTagName(name).item(0)?.textContent?.trim()
            fun time(s: String?) = s?.let { runCatching { OffsetDateTime.parse(it).toEpochSecond() }.getOrNull() } ?: 0L
            fun elements(parent: Element, name: String) = parent.getElementsByTagName(name).let { l -> (0 until l.length).map { l.item(it) as Element } }
            val root = doc.documentElement
            return if (root.tagName == "gpx") elements(root, "trkseg").map { seg ->
                elements(seg, "trkpt").map { Pt(it.getAttribute("lat").toDouble(), it.getAttribute("lon").toDouble(), it.child("ele")?.toDoubleOrNull() ?: 0.0, time(it.child("time"))) }
            } else elements(root, "Track").map { seg ->
                elements(seg, "Trackpoint").filter { it.child("LatitudeDegrees") != null }.map {
                    Pt(it.child("LatitudeDegrees")!!.toDouble(), it.child("LongitudeDegrees")!!.toDouble(), it.child("AltitudeMeters")?.toDoubleOrNull() ?: 0.0, time(it.child("Time")))
                }
            }
        }

        /** The "record" messages (position, altitude, timestamp) of a FIT file. */
        private fun parseFit(b: ByteArray): List<Pt> {
            class Def(val order: ByteOrder, val global: Int, val fields: List<Pair<Int, Int>>, val size: Int)
            val defs = HashMap<Int, Def>()
            val pts = ArrayList<Pt>()
            val header = b[0].toInt() and 255
            val end = header + ByteBuffer.wrap(b, 4, 4).order(ByteOrder.LITTLE_ENDIAN).int
            var p = header
            var lastTime = 0L
            while (p < end) {
                val h = b[p++].toInt() and 255
                if (h and 0xC0 == 0x40) {
                    val order = if (b[p + 1].toInt() == 0) ByteOrder.LITTLE_ENDIAN else ByteOrder.BIG_ENDIAN
                    val global = ByteBuffer.wrap(b, p + 2, 2).order(order).short.toInt() and 0xFFFF
                    val fields = (0 until b[p + 4]).map { (b[p + 5 + it * 3].toInt() and 255) to (b[p + 6 + it * 3].toInt() and 255) }
                    p += 5 + fields.size * 3
                    var dev = 0
                    if (h and 0x20 != 0) { val n = b[p++].toInt(); dev = (0 until n).sumOf { b[p + 1 + it * 3].toInt() and 255 }; p += n * 3 }
                    defs[h and 15] = Def(order, global, fields, fields.sumOf { it.second } + dev)
                    continue
                }
                val d = defs[if (h and 0x80 != 0) (h shr 5) and 3 else h and 15] ?: break
                var time = if (h and 0x80 != 0) (lastTime and 31L.inv()) + (h and 31) + (if ((h and 31) < (lastTime and 31)) 32 else 0) else 0L
                var lat = Int.MAX_VALUE; var lon = Int.MAX_VALUE; var ele = 0.0
                var q = p
                for ((num, size) in d.fields) {
                    val v = ByteBuffer.wrap(b, q, size).order(d.order)
                    when {
                        num == 253 && size == 4 -> time = (v.int.toLong() and 0xFFFFFFFFL) + 631065600
                        d.global != 20 -> {}
                        num == 0 && size == 4 -> lat = v.int
                        num == 1 && size == 4 -> lon = v.int
                        num == 2 && size == 2 -> (v.short.toInt() and 0xFFFF).let { if (it != 0xFFFF) ele = it / 5.0 - 500 }
                        num == 78 && size == 4 -> (v.int.toLong() and 0xFFFFFFFFL).let { if (it != 0xFFFFFFFFL) ele = it / 5.0 - 500 }
                    }
                    q += size
                }
                p += d.size
                if (time > 0) lastTime = time
                if (d.global == 20 && lat != Int.MAX_VALUE && lon != Int.MAX_VALUE)
                    pts += Pt(lat * 180.0 / 2147483648.0, lon * 180.0 / 2147483648.0, ele, time)
            }
            return pts
        }

        fun gpx(name: String, segs: List<List<Pt>>) = buildString {
            append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<gpx version=\"1.1\" creator=\"avajp\" xmlns=\"http://www.topografix.com/GPX/1/1\">\n<trk><name>")
            append(name.replace("&", "&amp;").replace("<", "&lt;")).append("</name>\n")
            segs.forEach { seg ->
                append("<trkseg>\n")
                seg.forEach { append("<trkpt lat=\"${it.lat}\" lon=\"${it.lon}\"><ele>${it.ele}</ele>${if (it.time > 0) "<time>${Instant.ofEpochSecond(it.time)}</time>" else ""}</trkpt>\n") }
                append("</trkseg>\n")
            }
            append("</trk>\n</gpx>\n")
        }

        /** A plain picture of one colour. */
        fun picture(size: Int, color: Int) = png(size, size, IntArray(size * size) { color })

        /** The track drawn as a line on white, for the map thumbnails. */
        fun trackPicture(segs: List<List<Pt>>, w: Int = 300, h: Int = 200): ByteArray {
            val px = IntArray(w * h) { 0xFFFFFF }
            val all = segs.flatten()
            if (all.isNotEmpty()) {
                val k = cos(all.sumOf { it.lat } / all.size * Math.PI / 180)
                val x0 = all.minOf { it.lon } * k; val y0 = all.minOf { it.lat }
                val dx = all.maxOf { it.lon } * k - x0; val dy = all.maxOf { it.lat } - y0
                val scale = minOf(w, h) * 0.9 / maxOf(dx, dy, 1e-9)
                fun xy(p: Pt) = (w / 2 + (p.lon * k - x0 - dx / 2) * scale).toInt() to (h / 2 - (p.lat - y0 - dy / 2) * scale).toInt()
                segs.forEach { seg ->
                    seg.map { xy(it) }.zipWithNext { (ax, ay), (bx, by) ->
                        val n = maxOf(abs(bx - ax), abs(by - ay), 1)
                        for (i in 0..n) {
                            val x = ax + (bx - ax) * i / n; val y = ay + (by - ay) * i / n
                            for (ox in 0..1) for (oy in 0..1) if (x + ox in 0 until w && y + oy in 0 until h) px[(y + oy) * w + x + ox] = 0xE53935
                        }
                    }
                }
            }
            return png(w, h, px)
        }

        /** An RGB PNG file from 0xRRGGBB pixels. */
        fun png(w: Int, h: Int, px: IntArray): ByteArray {
            val raw = ByteArrayOutputStream()
            for (y in 0 until h) { raw.write(0); for (x in 0 until w) px[y * w + x].let { raw.write(it shr 16); raw.write(it shr 8); raw.write(it) } }
            val bytes = ByteArrayOutputStream()
            val out = DataOutputStream(bytes)
            fun chunk(type: String, data: ByteArray) {
                val td = type.toByteArray() + data
                out.writeInt(data.size); out.write(td); out.writeInt(CRC32().apply { update(td) }.value.toInt())
            }
            out.write(byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10))
            chunk("IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put(byteArrayOf(8, 2, 0, 0, 0)).array())
            chunk("IDAT", ByteArrayOutputStream().also { z -> DeflaterOutputStream(z).use { raw.writeTo(it) } }.toByteArray())
            chunk("IEND", ByteArray(0))
            return bytes.toByteArray()
        }

        /** JPEG, PNG, GIF, WebP or HEIF by their first bytes. */
        fun isImage(b: ByteArray) = b.size > 12 && (b[0] == 0xFF.toByte() && b[1] == 0xD8.toByte() ||
            String(b, 0, 12, Charsets.ISO_8859_1).let { it.startsWith("\u0089PNG") || it.startsWith("GIF8") || it.startsWith("RIFF") && it.endsWith("WEBP") || it.substring(4, 8) == "ftyp" })
    }
}
