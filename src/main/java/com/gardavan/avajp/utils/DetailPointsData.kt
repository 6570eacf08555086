package com.gardavan.avajp.utils

/**
 * Класс данных точки трека. Время, дистанция, высота
 * @param time время в секундах от старта
 * @param distance дистанция в км от старта
 * @param elevation высота над уровнем моря
 */
data class DetailPointsData(
    val time: Int = 0, val distance: Float = 0f, val elevation: Float = 0f
)
