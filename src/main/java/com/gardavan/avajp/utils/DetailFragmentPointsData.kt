package com.gardavan.avajp.utils

/**
 * Класс данных точки трека. Время, дистанция
 * @param time время в секундах от старта
 * @param distance дистанция в км от старта
 */
data class DetailFragmentPointsData(
    val time: Int = 0, val distance: Float = 0f
)
