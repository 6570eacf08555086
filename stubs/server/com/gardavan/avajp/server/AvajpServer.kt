/*
 * AvajpServer: a small working stand-in for the app's own backend (interfaces/MainAPI.kt, every
 * "/?route=..." call), for the pictures the app loads from it (userpics, photos, club and award
 * images, map thumbnails) and for the VK sign-in token exchange ("/access_token"), on a loopback port.
 * All state is in memory (Store.kt), seeded from stubs/server/seed.json (read from the working
 * directory: the project's root).
 * Tests: AvajpServer.start() before RetrofitHelper is first used; it returns "http://127.0.0.1:PORT/"
 * and sets the system property "avajp.server" (RetrofitHelper.BASE_URL) to it when unset.
 * Standalone: main([port]).
 */
package com.gardavan.avajp.server

import com.gardavan.avajp.server.Store.Companion.climbOf
import com.gardavan.avajp.server.Store.Companion.date
import com.gardavan.avajp.server.Store.Companion.declineOf
import com.gardavan.avajp.server.Store.Companion.dist
import com.gardavan.avajp.server.Store.Companion.epoch
import com.gardavan.avajp.server.Store.Companion.gson
import com.gardavan.avajp.server.Store.Companion.isImage
import com.gardavan.avajp.server.Store.Companion.length
import com.gardavan.avajp.server.Store.Companion.now
import com.gardavan.avajp.server.Store.Companion.round
import java.io.File
import java.net.InetAddress
import java.net.URLDecoder
import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.UUID
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartReader
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

object AvajpServer {
    private var server: MockWebServer? = null
    private var base = ""
    val store by lazy { Store(gson.fromJson(File("stubs/server/seed.json").readText(), Seed::class.java)) }

    /** Starts the server once (on a free port unless one is given) and returns its base URL. */
    @Synchronized
    fun start(port: Int = 0): String {
        if (server == null) {
            server = MockWebServer().apply { dispatcher = Api(this); start(InetAddress.getByName("127.0.0.1"), port) }
            base = "http://127.0.0.1:${server!!.port}/"
            if (System.getProperty("avajp.server") == null) System.setProperty("avajp.server", base)
        }
        return base
    }

    @JvmStatic
    fun main(args: Array<String>) {
        println("avajp server: " + start(args.firstOrNull()?.toInt() ?: 0))
        Thread.currentThread().join()
    }

    /** One request: its route, query, form or multipart fields and the caller's token. */
    private class Req(r: RecordedRequest) {
        val url = r.requestUrl!!
        val route = url.queryParameter("route")
        val path = url.pathSegments.filter { it.isNotEmpty() }
        val token = r.getHeader("token")?.removePrefix("E-Token ")
        val body: ByteArray = r.body.readByteArray()
        val type = r.getHeader("Content-Type")?.toMediaTypeOrNull()
        val form: Map<String, String> = if (type?.subtype != "x-www-form-urlencoded") mapOf() else
            String(body).split("&").filter { it.isNotEmpty() }.associate {
                URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("=", ""), "UTF-8")
            }
        val parts = mutableMapOf<String, ByteArray>()

        init {
            type?.parameter("boundary")?.let { boundary ->
                MultipartReader(Buffer().write(body), boundary).use { reader ->
                    while (true) {
                        val part = reader.nextPart() ?: break
                        val name = Regex("name=\"([^\"]*)\"").find(part.headers["Content-Disposition"] ?: "")?.groupValues?.get(1) ?: continue
                        parts[name] = part.body.readByteArray()
                    }
                }
            }
        }

        fun str(name: String) = form[name] ?: parts[name]?.let { String(it) } ?: url.queryParameter(name) ?: ""
        fun int(name: String) = str(name).trim().toIntOrNull()
        fun double(name: String) = str(name).trim().toDoubleOrNull()
        fun bool(name: String) = str(name).trim().let { it == "1" || it == "true" }
        fun has(name: String) = url.queryParameter(name) != null
    }

    private class Api(val server: MockWebServer) : Dispatcher() {
        val s = store

        override fun dispatch(request: RecordedRequest): MockResponse {
            server.takeRequest(0, TimeUnit.SECONDS) // the request log is not kept
            val q = Req(request)
            return synchronized(s) { q.route?.let { route(q, it) } ?: static(q) }
        }

        fun json(body: Any) = MockResponse().setHeader("Content-Type", "application/json; charset=utf-8").setBody(gson.toJson(body))
        fun bytes(b: ByteArray, type: String) = MockResponse().setHeader("Content-Type", type).setBody(Buffer().write(b))
        fun status(code: Int) = MockResponse().setResponseCode(code)

        /** What each answer holds besides "error" when it fails, so the app's classes get no nulls. */
        val shapes: Map<String, Map<String, Any>> = mapOf(
            "api/login" to mapOf("api_key" to ""), "api/login/vkID" to mapOf("api_key" to ""),
            "api/athlete/registration" to mapOf("reasons" to listOf<Int>()),
            "api/athlete/statistics" to mapOf("last_activity" to mapOf<String, Any>(), "this_week" to mapOf<String, Any>()),
            "api/clubs" to mapOf("last_activity" to mapOf<String, Any>(), "this_week" to mapOf<String, Any>()),
            "api/activity" to mapOf("activities" to listOf<Any>()), "api/activity/athlete" to mapOf("activities" to listOf<Any>()),
            "api/activity/show" to mapOf("members" to listOf<Any>()),
            "api/athlete/follows" to mapOf("follows" to listOf<Any>()), "api/athlete/followers" to mapOf("followers" to listOf<Any>()),
            "api/photo/add" to mapOf("photos" to listOf<Any>()), "api/activity/photos" to mapOf("photos" to listOf<Any>()),
            "api/segments" to mapOf("segments" to listOf<Any>()), "api/segments/show" to mapOf("attempts" to listOf<Any>()),
        )

        fun session(a: Athlete) = UUID.randomUUID().toString().replace("-", "").also { s.sessions[it] = a.id }

        fun athleteJson(a: Athlete, me: Int): Map<String, Any?> {
            val own = a.id == me
            val loc = s.location(a.locationId)
            return mapOf(
                "error" to 0, "athlete_id" to a.id, "firstname" to a.firstname, "lastname" to a.lastname,
                "telephone" to if (own) a.telephone else "", "region" to (loc?.region ?: ""), "location" to (loc?.name ?: ""),
                "location_id" to a.locationId, "gender" to a.gender, "email" to if (own) a.email else "",
                "date_modify" to a.avatarVersion, "birthday" to a.birthday, "lat" to (loc?.lat ?: 0.0), "lon" to (loc?.lon ?: 0.0),
                "hide_lat" to if (own) a.hideLat else 0.0, "hide_lon" to if (own) a.hideLon else 0.0,
                "hide_radius" to if (own) a.hideRadius else 0, "hide_map" to a.hideMap, "allow_subscribe" to a.allowSubscribe,
                "subscribed" to (s.follow(me, a.id)?.let { if (it.confirmed) 1 else 2 } ?: 0),
                "newsletter" to a.newsletter, "about" to a.about,
            )
        }

        fun personJson(a: Athlete, role: Int) =
            mapOf("athlete_id" to a.id, "firstname" to a.firstname, "lastname" to a.lastname, "version" to a.avatarVersion, "role" to role)

        fun photoJson(p: Photo) = mapOf("photo_id" to p.id, "name" to p.name, "caption" to p.caption, "lat" to 0.0, "lon" to 0.0)

        fun activityJson(a: Activity, me: Int): Map<String, Any?> {
            val comments = s.comments.filter { it.activityId == a.id }
            val likes = s.likes.filter { it.activityId == a.id }
            val members = s.eventMembers.filter { it.first == a.id }
            return mapOf(
                "error" to 0, "activity_id" to a.id, "title" to a.title, "description" to a.description, "distance" to a.distance,
                "date_added" to date(a.dateAdded), "date_start" to date(a.dateStart), "date_end" to date(a.dateEnd),
                "athlete" to s.nameOf(a), "athlete_id" to a.athleteId, "time" to a.time, "climb" to a.climb, "decline" to a.decline,
                "speed" to a.speed, "max_speed" to a.maxSpeed, "type" to a.type, "access" to a.access,
                "photos" to s.photos.filter { it.activityId == a.id }.map { photoJson(it) }, "sport" to a.sport,
                "comments_count" to comments.size,
                "comments" to comments.map {
                    mapOf("comment_id" to it.id, "athlete_id" to it.athleteId, "athlete" to (s.athlete(it.athleteId)?.name ?: ""),
                        "date" to date(it.date), "activity_id" to it.activityId, "text" to it.text)
                },
                "like_count" to likes.size,
                "likes" to likes.map { mapOf("like_id" to it.id, "athlete_id" to it.athleteId, "athlete" to (s.athlete(it.athleteId)?.name ?: "")) },
                "like" to likes.any { it.athleteId == me },
                "attempts" to s.effortsOf(a).map { e ->
                    mapOf("title" to e.segment.name, "segment_id" to e.segment.id, "time" to e.time, "distance" to e.segment.distance,
                        "place" to 1 + s.board(e.segment, me).count { it.activity.athleteId != a.athleteId && it.time < e.time })
                },
                "club_id" to a.clubId, "equipment_id" to a.equipmentId,
                "equipment_name" to (s.equipments.firstOrNull { it.id == a.equipmentId }?.name ?: ""), "club_name" to a.clubName,
                "member" to members.any { it.second == me },
                "members" to members.map { mapOf("athlete_id" to it.second, "name" to (s.athlete(it.second)?.name ?: "")) },
                "member_count" to members.size,
            )
        }

        fun feed(list: List<Activity>, q: Req, me: Int): Map<String, Any> {
            val page = maxOf(q.int("page") ?: 1, 1)
            val items = list.sortedWith(compareByDescending<Activity> { it.dateStart }.thenByDescending { it.id }).drop((page - 1) * 10).take(10)
            return mapOf("error" to 0, "page" to page, "next_page" to if (items.isEmpty()) 0 else page + 1, "activities" to items.map { activityJson(it, me) })
        }

        fun period(list: List<Activity>) =
            mapOf("total" to list.size, "distance" to round(list.sumOf { it.distance }, 2), "climb" to list.sumOf { it.climb }, "time" to list.sumOf { it.time })

        fun utc(t: Long) = Instant.ofEpochSecond(t).atZone(ZoneOffset.UTC)

        fun statistics(t: Athlete): Map<String, Any> {
            val mine = s.activities.filter { it.athleteId == t.id }
            val last = mine.maxWithOrNull(compareBy<Activity> { it.dateStart }.thenBy { it.id })
            val monday = LocalDate.now(ZoneOffset.UTC).with(DayOfWeek.MONDAY).atStartOfDay().toEpochSecond(ZoneOffset.UTC)
            val week = mine.filter { it.dateStart >= monday }
            return mapOf(
                "error" to 0, "followers" to s.follows.count { it.followee == t.id && it.confirmed },
                "follows" to s.follows.count { it.follower == t.id && it.confirmed }, "activities" to mine.size,
                "last_activity" to mapOf("title" to (last?.title ?: ""), "activity_id" to (last?.id ?: 0), "date" to (last?.let { date(it.dateStart) } ?: "")),
                "this_week" to mapOf("distance" to round(week.sumOf { it.distance }, 2), "climb" to week.sumOf { it.climb }, "time" to week.sumOf { it.time }),
            )
        }

        fun challengeJson(c: Challenge, me: Int) = mapOf(
            "error" to 0, "challenge_id" to c.id, "name" to c.name, "description" to c.description, "start" to c.start, "end" to c.end,
            "sport" to c.sport, "parameter" to c.parameter, "value" to c.value, "type" to c.type,
            "member" to s.challengeMembers.contains(c.id to me), "members" to s.challengeMembers.count { it.first == c.id },
            "ready" to s.progress(c, me).first,
        )

        fun segmentJson(g: Segment, me: Int) = mapOf(
            "error" to 0, "segment_id" to g.id, "name" to g.name, "distance" to round(g.distance, 1), "sport" to g.sport,
            "date_added" to g.date_added, "elevation" to climbOf(g.track), "descent" to declineOf(g.track),
            "attempts" to s.board(g, me).take(10).map {
                mapOf("speed" to round(g.distance / it.time * 3.6, 1), "time" to it.time, "athlete_id" to it.activity.athleteId,
                    "athlete_name" to s.nameOf(it.activity), "activity_id" to it.activity.id, "activity_name" to it.activity.title, "date" to date(it.date))
            },
        )

        /** A new activity of the caller, or error 10 with the one it repeats. */
        fun add(me: Athlete, a: Activity, same: (Activity) -> Boolean): Map<String, Any> {
            s.activities.firstOrNull { it.athleteId == me.id && it.type == a.type && same(it) }?.let { return mapOf("error" to 10, "activity_id" to it.id) }
            s.activities += a
            return mapOf("error" to 0, "activity_id" to a.id, "link" to "", "text" to "")
        }

        fun route(q: Req, route: String): MockResponse {
            val me = q.token?.let { s.sessions[it] }?.let { s.athlete(it) }
            if (route == "api/activity/gpx" || route == "api/segments/gpx" || route == "api/activity/mapimage") {
                if (me == null) return status(401)
                if (route == "api/segments/gpx")
                    return s.segments.firstOrNull { it.id == q.int("segment_id") }?.let { bytes(Store.gpx(it.name, it.track).toByteArray(), "application/gpx+xml") } ?: status(404)
                val a = s.activity(q.int("activity_id") ?: 0)?.takeIf { it.track.isNotEmpty() } ?: return status(404)
                if (!s.canSee(a, me.id) || a.athleteId != me.id && s.athlete(a.athleteId)?.hideMap == true) return status(403)
                val track = s.shownTrack(a, me.id)
                return if (route == "api/activity/mapimage") bytes(Store.trackPicture(track), "image/png")
                else bytes(Store.gpx(a.title, track).toByteArray(), "application/gpx+xml")
            }
            val public = route in listOf("api/login", "api/login/vkID", "api/athlete/registration", "api/tools/locationSearch")
            val answer = if (me == null && !public) mapOf("error" to 402) else answer(q, route, me)
            return answer?.let { json(if (it["error"] == 0 || it.size > 1) it else it + (shapes[route] ?: mapOf())) } ?: status(404)
        }

        /** The JSON answer of a route (null: no such route). me is null only on the routes that need no token. */
        fun answer(q: Req, route: String, me: Athlete?): Map<String, Any?>? {
            val id = me?.id ?: 0
            fun fail(code: Int) = mapOf("error" to code)
            val ok = mapOf("error" to 0)
            // The athlete named by athlete_id (or, on the follow lists, activity_id), else the caller
            val target = (q.int("athlete_id") ?: q.int("activity_id").takeIf { route.startsWith("api/athlete/follow") })?.let { s.athlete(it) }
                ?: me.takeIf { !q.has("athlete_id") && !(q.has("activity_id") && route.startsWith("api/athlete/follow")) }
            return when (route) {
                "api/login" -> s.athletes.firstOrNull { it.email.isNotEmpty() && it.email.equals(q.str("login").trim(), true) && it.password == q.str("password") }
                    ?.let { mapOf("error" to 0, "api_key" to session(it)) } ?: mapOf("error" to 401, "text" to "Wrong e-mail or password", "api_key" to "")
                "api/login/vkID" -> {
                    val vk = q.int("user_id")
                    if (q.token.isNullOrEmpty() || vk == null || s.vkTokens[q.token] != vk) fail(402)
                    else mapOf("error" to 0, "api_key" to session(s.athletes.firstOrNull { it.vkUserId == vk }
                        ?: Athlete(s.nextId(), "", UUID.randomUUID().toString(), "VK", "$vk", vkUserId = vk).also { s.athletes += it }))
                }
                "api/athlete/registration" -> {
                    val email = q.str("email").trim()
                    val reasons = listOfNotNull(10.takeIf { q.str("firstname").isBlank() }, 11.takeIf { q.str("lastname").isBlank() },
                        if (!Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(email)) 12 else 13.takeIf { s.athletes.any { it.email.equals(email, true) } },
                        16.takeIf { q.str("password").trim().length < 8 })
                    if (reasons.isNotEmpty()) mapOf("error" to 400, "reasons" to reasons) else {
                        val a = Athlete(s.nextId(), email, q.str("password").trim(), q.str("firstname").trim(), q.str("lastname").trim(),
                            q.str("about"), q.str("birthday"), q.int("gender") ?: 0, q.int("location_id") ?: 0,
                            newsletter = q.bool("newsletter"), allowSubscribe = q.bool("allow_subscribe"))
                        s.athletes += a
                        mapOf("error" to 0, "api_key" to session(a), "athlete_id" to a.id)
                    }
                }
                "api/athlete/logout" -> { s.sessions.remove(q.token); ok }
                "api/athlete" -> target?.let { athleteJson(it, id) } ?: fail(404)
                "api/athlete/edit" -> {
                    if (q.str("firstname").isBlank() || q.str("lastname").isBlank()) fail(400) else {
                        me!!.firstname = q.str("firstname").trim(); me.lastname = q.str("lastname").trim(); me.about = q.str("about")
                        me.birthday = q.str("birthday"); me.gender = q.int("gender") ?: me.gender; me.locationId = q.int("location_id") ?: me.locationId
                        me.allowSubscribe = q.bool("allow_subscribe"); me.newsletter = q.bool("newsletter")
                        ok
                    }
                }
                "api/athlete/uploadUserpic" -> q.parts["userpic"]?.takeIf { isImage(it) }?.let {
                    me!!.avatar = it
                    me.avatarVersion = maxOf(now().toInt(), me.avatarVersion + 1)
                    mapOf("error" to 0, "version" to me.avatarVersion)
                } ?: fail(400)
                "api/athlete/statistics" -> target?.let { statistics(it) } ?: fail(404)
                "api/clubs" -> statistics(me!!)
                "api/athlete/fullStatistic" -> target?.let { t ->
                    val sport = q.int("sport") ?: 0
                    val list = s.activities.filter { it.athleteId == t.id && it.type < 2 && (sport == 0 || it.sport == sport) }
                    val today = LocalDate.now(ZoneOffset.UTC)
                    val year = q.int("year") ?: today.year
                    mapOf("error" to 0,
                        "month" to period(list.filter { utc(it.dateStart).let { d -> d.year == today.year && d.monthValue == today.monthValue } }),
                        "year" to period(list.filter { utc(it.dateStart).year == year }), "total" to period(list),
                        "longest" to (list.maxByOrNull { it.distance }?.let { mapOf("activity_id" to it.id, "distance" to it.distance) } ?: mapOf()),
                        "years" to (list.map { utc(it.dateStart).year } + today.year).distinct().sortedDescending())
                } ?: fail(404)
                "api/athlete/achievements" -> target?.let { t ->
                    mapOf("error" to 0, "achievements" to s.segments.mapNotNull { g ->
                        val mine = s.efforts(id).filter { it.segment.id == g.id && it.activity.athleteId == t.id }
                        mine.minByOrNull { it.time }?.let { best ->
                            val place = s.board(g, id).indexOfFirst { it.activity.athleteId == t.id } + 1
                            mapOf("segment_id" to g.id, "segment_name" to g.name, "title" to (listOf("1st place", "2nd place", "3rd place").getOrNull(place - 1) ?: "Personal record"),
                                "date" to date(best.date), "distance" to round(g.distance, 1), "times" to mine.size, "sport" to g.sport)
                        }
                    })
                } ?: fail(404)
                "api/athlete/awards" -> target?.let { t ->
                    mapOf("error" to 0,
                        "awards" to s.challenges.filter { s.challengeMembers.contains(it.id to t.id) }.mapNotNull { c ->
                            s.progress(c, t.id).second?.let { utc(it) }?.let { d -> mapOf("challenge_id" to c.id, "name" to c.name, "year" to d.year, "month" to d.monthValue, "sport" to c.sport) }
                        },
                        "awards_event" to s.eventMembers.filter { it.second == t.id }.mapNotNull { s.activity(it.first) }.filter { it.dateEnd < now() }
                            .map { mapOf("name" to it.title, "date" to date(it.dateStart), "event_id" to it.id) })
                } ?: fail(404)
                "api/athlete/follows", "api/athlete/followers" -> target?.let { t ->
                    val followers = route.endsWith("followers")
                    val list = s.follows.filter { (if (followers) it.followee else it.follower) == t.id && (t.id == id || it.confirmed) }
                    mapOf("error" to 0, (if (followers) "followers" else "follows") to list.mapNotNull { f ->
                        s.athlete(if (followers) f.follower else f.followee)?.let { personJson(it, if (f.confirmed) 1 else 0) }
                    })
                } ?: fail(404)
                "api/athlete/follow" -> {
                    val t = s.athlete(q.int("athlete_id") ?: 0)
                    val f = t?.let { s.follow(id, it.id) }
                    when {
                        t == null -> fail(404)
                        t.id == id -> fail(405)
                        f != null -> { s.follows -= f; mapOf("error" to 0, "id" to t.id, "role" to 0) }
                        else -> {
                            s.follows += Follow(id, t.id, t.allowSubscribe)
                            if (t.allowSubscribe) s.notify(t.id, 4, id, "<b>${me!!.name}</b> started following you")
                            else s.notify(t.id, 5, id, "<b>${me!!.name}</b> asks to follow you")
                            mapOf("error" to 0, "id" to t.id, "role" to if (t.allowSubscribe) 1 else 2)
                        }
                    }
                }
                "api/athlete/confirmFollower" -> s.follow(q.int("follower_id") ?: 0, id)?.let {
                    it.confirmed = true
                    s.notify(it.follower, 5, id, "<b>${me!!.name}</b> confirmed your follow request")
                    ok
                } ?: fail(404)
                "api/athlete/removeFollower" -> s.follow(q.int("follower_id") ?: 0, id)?.let { s.follows -= it; ok } ?: fail(404)
                "api/athlete/unsubscribe" -> s.follow(id, q.int("athlete_id") ?: 0)?.let { s.follows -= it; ok } ?: fail(404)
                "api/athlete/mapAccess" -> if (listOf("hide_lat", "hide_lon", "hide_radius", "hide_start", "hide_map", "allow_subscribe").any { q.has(it) }) {
                    me!!.hideLat = q.double("hide_lat") ?: 0.0; me.hideLon = q.double("hide_lon") ?: 0.0; me.hideRadius = q.int("hide_radius") ?: 0
                    me.hideStart = q.int("hide_start") ?: 0; me.hideMap = q.bool("hide_map"); me.allowSubscribe = q.bool("allow_subscribe")
                    ok
                } else mapOf("error" to 0, "hide_radius" to me!!.hideRadius, "hide_lat" to me.hideLat, "hide_lon" to me.hideLon,
                    "hide_map" to me.hideMap, "hide_start" to me.hideStart, "allow_subscribe" to me.allowSubscribe)
                "api/athlete/getEquipments" -> mapOf("error" to 0, "equipments" to s.equipments.filter { e ->
                    e.athleteId == id && q.int("sport").let { it == null || e.sport == it || e.sport == 0 }
                }.map { mapOf("equipment_id" to it.id, "name" to it.name, "description" to it.description, "sport" to it.sport, "weight" to it.weight) })
                "api/athlete/setEquipment" -> {
                    val reasons = listOfNotNull(10.takeIf { q.str("name").isBlank() }, 12.takeIf { q.int("sport") !in 0..9 }, 13.takeIf { (q.int("weight") ?: -1) < 0 })
                    val e = q.int("equipment_id")?.let { eid -> s.equipments.firstOrNull { it.id == eid } ?: return fail(404) }
                    when {
                        e != null && e.athleteId != id -> fail(403)
                        reasons.isNotEmpty() -> mapOf("error" to 400, "reasons" to reasons)
                        e != null -> {
                            e.name = q.str("name").trim(); e.description = q.str("description"); e.sport = q.int("sport")!!; e.weight = q.int("weight")!!
                            mapOf("error" to 0, "equipment_id" to e.id)
                        }
                        else -> Equipment(s.nextId(), id, q.str("name").trim(), q.str("description"), q.int("sport")!!, q.int("weight")!!)
                            .also { s.equipments += it }.let { mapOf("error" to 0, "equipment_id" to it.id) }
                    }
                }
                "api/athlete/deleteEquipment" -> s.equipments.firstOrNull { it.id == q.int("equipment_id") }?.let { e ->
                    if (e.athleteId != id) fail(403) else {
                        s.equipments -= e
                        s.activities.filter { it.equipmentId == e.id }.forEach { it.equipmentId = 0 }
                        ok
                    }
                } ?: fail(404)
                "api/athlete/search" -> {
                    val name = q.str("name").trim()
                    mapOf("error" to 0, "total_page" to 1, "athletes" to s.athletes.filter {
                        name.isNotEmpty() && ("${it.firstname} ${it.lastname}".contains(name, true) || "${it.lastname} ${it.firstname}".contains(name, true))
                    }.map { athleteJson(it, id) })
                }
                "api/clubs/joinEvent" -> {
                    val a = q.int("event_id")?.let { s.activity(it) ?: return fail(404) }
                    when {
                        a == null || a.type <= 4 -> fail(400)
                        s.eventMembers.remove(a.id to id) -> mapOf("error" to 0, "status" to false)
                        else -> { s.eventMembers += a.id to id; mapOf("error" to 0, "status" to true) }
                    }
                }
                "api/activity" -> feed(s.activities.filter { s.canSee(it, id) && (it.athleteId == id || it.type > 4 || s.follow(id, it.athleteId)?.confirmed == true) }, q, id)
                "api/activity/athlete" -> target?.let { t -> feed(s.activities.filter { it.athleteId == t.id && s.canSee(it, id) }, q, id) } ?: fail(404)
                "api/activity/add" -> {
                    val segs = q.parts["track"]?.let { Store.parseTrack(it) } ?: listOf()
                    if (segs.isEmpty()) return fail(400)
                    val pts = segs.flatten()
                    val distance = segs.sumOf { length(it) }
                    val time = segs.sumOf { (it.last().time - it.first().time).toInt() }
                    val start = pts.first().time.takeIf { it > 0 } ?: now()
                    add(me!!, Activity(s.nextId(), id, 0, q.str("title"), q.str("description"), q.int("visible") ?: 0, q.int("sport") ?: 0,
                        q.int("equipment") ?: 0, now(), start, maxOf(pts.last().time, start), round(distance / 1000, 2), time, climbOf(segs), declineOf(segs),
                        if (time > 0) round(distance / time * 3.6, 1) else 0.0,
                        round(segs.flatMap { seg -> seg.zipWithNext { a, b -> if (b.time > a.time) dist(a, b) / (b.time - a.time) * 3.6 else 0.0 } }.maxOrNull() ?: 0.0, 1),
                        segs)) { it.dateStart == start }
                }
                "api/activity/add_post" -> now().let { t ->
                    add(me!!, Activity(s.nextId(), id, 2, q.str("title"), q.str("description"), q.int("visible") ?: 0, 0, 0, t, t, t)) { false }
                }
                "api/activity/add_manual" -> {
                    val start = epoch(q.str("date"))
                    val distance = q.double("distance") ?: 0.0
                    val time = q.int("time") ?: 0
                    if (start == 0L || time <= 0 || distance < 0) return fail(400)
                    add(me!!, Activity(s.nextId(), id, 1, q.str("title"), q.str("description"), q.int("visible") ?: 0, q.int("sport") ?: 0,
                        q.int("equipment") ?: 0, now(), start, start + time, round(distance, 2), time, q.int("climb") ?: 0,
                        speed = round(distance / time * 3600, 1))) { it.dateStart == start && it.distance == round(distance, 2) }
                }
                else -> activityRoute(q, route, me)
            }
        }

        /** The routes about one activity, photo, comment, challenge, notification list, location or segment. */
        fun activityRoute(q: Req, route: String, me: Athlete?): Map<String, Any?>? {
            val id = me?.id ?: 0
            fun fail(code: Int) = mapOf("error" to code)
            val ok = mapOf("error" to 0)
            val a = s.activity(q.int("activity_id") ?: 0)
            return when (route) {
                "api/activity/show" -> when { a == null -> fail(404); !s.canSee(a, id) -> fail(403); else -> activityJson(a, id) }
                "api/activity/photos" -> when {
                    a == null -> fail(404); !s.canSee(a, id) -> fail(403)
                    else -> mapOf("error" to 0, "photos" to s.photos.filter { it.activityId == a.id }.map { photoJson(it) })
                }
                "api/activity/edit" -> when {
                    a == null -> fail(404); a.athleteId != id -> fail(403)
                    else -> {
                        a.title = q.str("title"); a.description = q.str("description"); a.sport = q.int("sport") ?: a.sport
                        a.access = q.int("access") ?: a.access; a.equipmentId = q.int("equipment") ?: a.equipmentId
                        ok
                    }
                }
                "api/activity/delete" -> when {
                    a == null -> fail(404); a.athleteId != id -> fail(403)
                    else -> {
                        s.activities -= a
                        s.photos.removeAll { it.activityId == a.id }; s.comments.removeAll { it.activityId == a.id }
                        s.likes.removeAll { it.activityId == a.id }; s.eventMembers.removeAll { it.first == a.id }
                        s.notifications.removeAll { it.objectId == a.id && it.type < 4 }
                        ok
                    }
                }
                "api/activity/like" -> when {
                    a == null -> fail(404); a.athleteId == id || !s.canSee(a, id) -> fail(403)
                    else -> {
                        if (s.likes.none { it.activityId == a.id && it.athleteId == id }) {
                            s.likes += Like(s.nextId(), a.id, id)
                            if (a.athleteId != 0) s.notify(a.athleteId, 0, a.id, "<b>${me!!.name}</b> liked your activity <b>${a.title}</b>")
                        }
                        mapOf("error" to 0, "total" to s.likes.count { it.activityId == a.id })
                    }
                }
                "api/photo/add" -> when {
                    a == null -> fail(404); a.athleteId != id -> fail(403)
                    q.parts["images"]?.let { isImage(it) } != true -> fail(400)
                    else -> {
                        val p = s.nextId().let { Photo(it, a.id, "$it.jpg", q.parts["images"]!!) }
                        s.photos += p
                        mapOf("error" to 0, "photos" to listOf(mapOf("error" to 0, "id" to p.id, "href" to "${base}img/photos/$id/${a.id}/${p.name}", "name" to p.name)))
                    }
                }
                "api/photo/delete", "api/photo/setCaption" -> s.photos.firstOrNull { it.id == q.int("photo_id") }?.let { p ->
                    when {
                        s.activity(p.activityId)?.athleteId != id -> fail(403)
                        route.endsWith("delete") -> { s.photos -= p; ok }
                        else -> { p.caption = q.str("caption"); ok }
                    }
                } ?: fail(404)
                "api/comment/add" -> when {
                    a == null -> fail(404); !s.canSee(a, id) -> fail(403); q.str("text").isBlank() -> fail(400)
                    else -> {
                        val c = Comment(s.nextId(), a.id, id, q.str("text"), now())
                        s.comments += c
                        if (a.athleteId != id && a.athleteId != 0) s.notify(a.athleteId, 1, a.id, "<b>${me!!.name}</b> commented on <b>${a.title}</b>: ${c.text}")
                        mapOf("error" to 0, "comment_id" to c.id)
                    }
                }
                "api/comment/delete" -> s.comments.firstOrNull { it.id == q.int("comment_id") }?.let { c ->
                    if (c.athleteId != id && s.activity(c.activityId)?.athleteId != id) fail(403) else { s.comments -= c; ok }
                } ?: fail(404)
                "api/challenges" -> mapOf("error" to 0, "challenges" to s.challenges.filter { c -> q.int("sport").let { it == null || it == c.sport } }
                    .sortedWith(compareBy<Challenge> { epoch(it.end) < now() }.thenByDescending { epoch(it.start) }).map { challengeJson(it, id) })
                "api/challenges/show" -> s.challenges.firstOrNull { it.id == q.int("challenge_id") }?.let { challengeJson(it, id) } ?: fail(404)
                "api/challenges/join" -> {
                    val c = q.int("challenge_id")?.let { cid -> s.challenges.firstOrNull { it.id == cid } ?: return fail(404) }
                    when {
                        c == null -> fail(400)
                        s.challengeMembers.remove(c.id to id) -> mapOf("error" to 0, "status" to false)
                        else -> { s.challengeMembers += c.id to id; mapOf("error" to 0, "status" to true) }
                    }
                }
                "api/tools/notifications" -> mapOf("error" to 0, "notifications" to s.notifications.filter { it.recipient == id }.reversed()
                    .drop((maxOf(q.int("page") ?: 1, 1) - 1) * 50).take(50)
                    .map { mapOf("notification_id" to it.id, "text" to it.text, "date_added" to date(it.date), "type" to it.type, "object_id" to it.objectId, "status" to it.read) })
                "api/tools/totalNotification" -> mapOf("error" to 0, "total" to s.notifications.count { it.recipient == id && it.read == ((q.int("status") ?: 0) != 0) })
                "api/tools/readNotifications" -> { if (q.bool("all")) s.notifications.filter { it.recipient == id }.forEach { it.read = true }; ok }
                "api/tools/deleteNotifications" -> { s.notifications.removeAll { it.recipient == id }; ok }
                "api/tools/locationSearch" -> {
                    val lat = q.double("lat"); val lon = q.double("lon")
                    val found = if (lat != null && lon != null) s.locations.sortedBy { dist(Pt(it.lat, it.lon), Pt(lat, lon)) }.take(5)
                    else s.locations.filter { it.name.contains(q.str("name").trim(), true) }.take(20)
                    mapOf("error" to 0, "locations" to found.map { mapOf("location_id" to it.id, "location" to it.name, "region" to it.region) })
                }
                "api/segments" -> {
                    val lat1 = q.double("lat1"); val lat2 = q.double("lat2"); val lon1 = q.double("lon1"); val lon2 = q.double("lon2")
                    fun inside(v: Double, a: Double?, b: Double?) = (a == null || v >= minOf(a, b ?: a)) && (b == null || v <= maxOf(b, a ?: b))
                    mapOf("error" to 0, "segments" to s.segments.filter { g ->
                        val p = g.track[0].first()
                        q.int("sport").let { it == null || it == 0 || it == g.sport } && inside(p.lat, lat1, lat2) && inside(p.lon, lon1, lon2)
                    }.map { segmentJson(it, id) })
                }
                "api/segments/show" -> s.segments.firstOrNull { it.id == q.int("segment_id") }?.let { segmentJson(it, id) } ?: fail(404)
                else -> null
            }
        }

        /** Pictures under /img/... and the VK token exchange at /access_token. */
        fun static(q: Req): MockResponse {
            val p = q.path
            val n = p.getOrNull(p.size - 1)?.substringBefore(".")?.toIntOrNull()
            return when {
                p == listOf("access_token") -> {
                    val code = q.str("code")
                    // code_verifier is only checked to be non-empty here. In a PKCE token
                    // exchange, the real endpoint checks it against the code challenge sent with
                    // the authorization request.
                    if (code.isEmpty() || q.str("code_verifier").isEmpty()) json(mapOf("error" to "invalid_request")).setResponseCode(400) else {
                        // The user id is derived from the code alone and falls in 1 to 100 000
                        // 000, so the same code always yields the same user. The real service
                        // returns the id of the account that signed in.
                        val user = (code.hashCode() and 0x7fffffff) % 100000000 + 1
                        val token = UUID.randomUUID().toString().replace("-", "").also { s.vkTokens[it] = user }
                        json(mapOf("access_token" to token, "expires_in" to 86400, "user_id" to user, "email" to "", "phone" to "", "phone_access_key" to ""))
                    }
                }
                p.size == 4 && p[0] == "img" && p[1] == "userpic" -> {
                    val a = p[2].toIntOrNull()?.let { s.athlete(it) }
                    a?.avatar?.let { bytes(it, "image/jpeg") }
                        ?: if (a != null || p[2] == "0") bytes(Store.picture((n ?: 64).coerceIn(1, 512), 0xBDBDBD), "image/png") else status(404)
                }
                p.size == 5 && p[0] == "img" && p[1] == "photos" -> s.photos.firstOrNull {
                    it.activityId == p[3].toIntOrNull() && it.name == p[4].removePrefix("s_") && s.activity(it.activityId)?.athleteId == p[2].toIntOrNull()
                }?.let { bytes(it.bytes, "image/jpeg") } ?: status(404)
                p.size == 3 && p[0] == "img" && p[1] == "clubs" && s.clubs.any { it.id == n } -> bytes(Store.picture(128, 0x1E88E5 + n!! * 0x2211), "image/png")
                p.size == 4 && p.take(3) == listOf("img", "challenges", "awards") && s.challenges.any { it.id == n } ->
                    bytes(Store.picture(128, 0xFFB300 - n!! * 0x1100), "image/png")
                else -> status(404)
            }
        }
    }
}
