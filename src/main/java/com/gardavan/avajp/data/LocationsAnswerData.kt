/*
 * Pairs an error code with a location list; both default to zero or empty.
 */
package com.gardavan.avajp.data

import java.util.ArrayList

data class LocationsAnswerData(val error: Int = 0,
                               val locations: ArrayList<LocationData> = arrayListOf())
