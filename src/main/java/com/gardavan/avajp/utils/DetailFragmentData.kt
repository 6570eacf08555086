package com.gardavan.avajp.utils

/**
 * Splits of a track for DetailFragment.
 * @param points one entry per split: its time in seconds and distance in metres
 * @param length split length in metres
 * @param max longest split time in seconds
 * @param min shortest split time in seconds
 */
data class DetailFragmentData(
    val points: List<DetailFragmentPointsData> = listOf(),
    val length: Int = 1000,
    val max: Int = 0,
    val min: Int = 0
)

/**
 * Cuts the track into splits of length metres. Each point's distance is the step from the point
 * before it, and time is in seconds; the gaps between segments are not counted. The rest of the
 * track after the last whole split becomes a shorter last split.
 */
fun getDetailsCircles(pointsData: List<List<DetailPointsData>>, length: Int): DetailFragmentData {
    val points = mutableListOf<DetailFragmentPointsData>()
    var distance = 0f
    var time = 0
    pointsData.forEach { segment ->
        segment.zipWithNext { a, b ->
            distance += b.distance
            time += b.time - a.time
            if (distance >= length) {
                points.add(DetailFragmentPointsData(time, distance))
                distance = 0f
                time = 0
            }
        }
    }
    if (distance > 0f) points.add(DetailFragmentPointsData(time, distance))
    return DetailFragmentData(points, length, points.maxOfOrNull { it.time } ?: 0, points.minOfOrNull { it.time } ?: 0)
}
