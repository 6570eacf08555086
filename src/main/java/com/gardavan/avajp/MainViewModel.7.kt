package com.gardavan.avajp

import android.util.Log
import androidx.compose.runtime.MutableState
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.gardavan.avajp.data.EquipmentData
import com.gardavan.avajp.repository.RetrofitHelper
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Runs equipment requests on the activities API and publishes each outcome through
 * getEquipmentState and setEquipmentState. Error fields hold 0 on success and otherwise a string
 * resource id, except where noted.
 */
class MainViewModel : ViewModel() {

    // Get
    fun getEquipments(sport: Int?) {
        // State is written from the IO dispatcher, not the main thread.
        viewModelScope.launch(Dispatchers.IO) {
            // This changes the current state object in place rather than assigning a new one. Each
            // outcome below then assigns a copy with loading = false.
            getEquipmentState.value.loading = true
            try {
                val mainAPI = RetrofitHelper.activitiesList
                val result1 = mainAPI.getEquipments(newToken, sport)
                if (result1.isSuccessful) {
                    // A successful response with no body leaves the state untouched, so loading
                    // stays as set above.
                    result1.body()?.let { body ->
                        when (body.error) {
                            0 -> {
                                Log.d("svhttp", "Success request for get notifications, no error")
                                getEquipmentState.value = getEquipmentState.value.copy(
                                    loading = false,
                                    data = body.equipments,
                                    error = 0
                                )
                            }
                            // The server reports its own codes in body.error, separately from the
                            // HTTP status checked above.
                            403 -> {
                                getEquipmentState.value = getEquipmentState.value.copy(
                                    loading = false,
                                    error = R.string.error_forbidden_activity
                                )
                            }
                            402 -> {
                                getEquipmentState.value = getEquipmentState.value.copy(
                                    loading = false,
                                    error = R.string.error_402
                                )
                            }
                            else -> {
                                getEquipmentState.value = getEquipmentState.value.copy(
                                    loading = false,
                                    error = R.string.error_unknown
                                )
                            }
                        }
                    }
                } else {
                    getEquipmentState.value = getEquipmentState.value.copy(
                        loading = false,
                        error = R.string.error_server
                    )
                }
            } catch (e: IOException) {
                // IOException must be caught before Exception because it is a subclass; reversing
                // the order would route it to error_connect.
                Log.e("Logging", "Error JSON parse", e)
                getEquipmentState.value = getEquipmentState.value.copy(
                    loading = false,
                    error = R.string.error_unexpected
                )
            } catch (e: Exception) {
                Log.e("svhttp", "ACT Error Authentication", e)
                getEquipmentState.value = getEquipmentState.value.copy(
                    loading = false,
                    error = R.string.error_connect
                )
            }
        }
    }

    // Set
    lateinit var setEquipmentState: MutableState<SetEquipmentState>
    /**
     * A null equipmentId creates a new item. Otherwise the item with that id is updated.
     */
    fun setEquipment(equipmentId: Int?, data: EquipmentData) {
        viewModelScope.launch(Dispatchers.IO) {
            setEquipmentState.value.loading = true
            try {
                val mainAPI = RetrofitHelper.activitiesList
                val result1 = mainAPI.setEquipment(newToken, equipmentId, data.name, data.description, data.sport, data.weight)
                if (result1.isSuccessful) {
                    result1.body()?.let { body ->
                        when (body.error) {
                            0 -> {
                                // success is true on every outcome of this request, so it marks
                                // completion only. The error field tells whether the save worked.
                                setEquipmentState.value = setEquipmentState.value.copy(
                                    loading = false,
                                    success = true,
                                    error = 0
                                )
                                // The list held by getEquipmentState is rebuilt locally so the
                                // screen need not reload it from the server.
                                val newList = mutableListOf<EquipmentData>()
                                if (equipmentId != null) { // existing equipment
                                    getEquipmentState.value.data.forEach { item ->
                                        val equipmentId1 = item.equipment_id
                                        if (equipmentId == null || equipmentId1 != equipmentId) {
                                            newList.add(EquipmentData(
                                                item.equipment_id,
                                                item.name,
                                                item.description,
                                                item.sport,
                                                item.weight
                                            ))
                                        } else {
                                            // The edited item keeps its position in the list. Only
                                            // the four submitted fields change.
                                            newList.add(EquipmentData(
                                                equipmentId,
                                                data.name,
                                                data.description,
                                                data.sport,
                                                data.weight
                                            ))
                                        }
                                    }
                                } else { // new equipment
                                    // A new item goes at the end and takes the id assigned by the
                                    // server. If body.equipment_id is null, the !! throws, and the
                                    // Exception handler replaces the success state with
                                    // error_connect.
                                    newList.addAll(getEquipmentState.value.data)
                                    newList.add(
                                        EquipmentData(
                                            body.equipment_id!!,
                                            data.name,
                                            data.description,
                                            data.sport,
                                            data.weight
                                        )
                                    )
                                }
                                // Assigning a copy, rather than editing the old list, is what
                                // gives observers a new value. loading in getEquipmentState is not
                                // touched here.
                                getEquipmentState.value = getEquipmentState.value.copy(
                                    data = newList
                                )
                            }
                            403 -> {
                                setEquipmentState.value = setEquipmentState.value.copy(
                                    loading = false,
                                    success = true,
                                    error = R.string.error_forbidden_activity
                                )
                            }
                            // Unlike the other branches, this stores the raw code 400 rather than
                            // a string resource id, so readers must check for it before resolving
                            // a string.
                            400 -> {
                                setEquipmentState.value = setEquipmentState.value.copy(
                                    loading = false,
                                    success = true,
                                    error = 400
                                )
                            }
                            // Only this branch passes body.reasons on to the state.
                            402 -> {
                                setEquipmentState.value = setEquipmentState.value.copy(
                                    loading = false,
                                    success = true,
                                    error = R.string.error_402,
                                    reasons = body.reasons
                                )
                            }
                            else -> {
                                setEquipmentState.value = setEquipmentState.value.copy(
                                    loading = false,
                                    success = true,
                                    error = R.string.error_unknown
                                )
                            }
                        }
                    }
                } else {
                    setEquipmentState.value = setEquipmentState.value.copy(
                        loading = false,
                        success = true,
                        error = R.string.error_server
                    )
                }
            } catch (e: IOException) {
                Log.e("Logging", "Error JSON parse", e)
                setEquipmentState.value = setEquipmentState.value.copy(
                    loading = false,
                    success = true,
                    error = R.string.error_unexpected
                )
            } catch (e: Exception) {
                Log.e("svhttp", "ACT Error Authentication", e)
                setEquipmentState.value = setEquipmentState.value.copy(
                    loading = false,
                    success = true,
                    error = R.string.error_connect
                )
            }
        }
    }

    // Delete
    fun deleteEquipment(equipmentId: Int) {
        // Deletion reports through setEquipmentState, the same state that setEquipment uses, and
        // never sets success.
        viewModelScope.launch(Dispatchers.IO) {
            setEquipmentState.value.loading = true
            try {
                val mainAPI = RetrofitHelper.activitiesList
                val result1 = mainAPI.deleteEquipment(newToken, equipmentId)
                if (result1.isSuccessful) {
                    result1.body()?.let { body ->
                        when (body.error) {
                            0 -> {
                                setEquipmentState.value = setEquipmentState.value.copy(
                                    loading = false,
                                    error = 0
                                )
                                // If ids repeat, index ends at the last match, and only that one
                                // entry is removed.
                                var index = -1
                                getEquipmentState.value.data.forEachIndexed { idx, values ->
                                    if (values.equipment_id == equipmentId) index = idx
                                }
                                // An id not found in the local list leaves it unchanged, even
                                // though the server reported success.
                                if (index >= 0) {
                                    val newList = getEquipmentState.value.data.toMutableList()
                                    newList.removeAt(index)
                                    getEquipmentState.value = getEquipmentState.value.copy(
                                        data = newList,
                                    )
                                }
                            }
                            403 -> {
                                setEquipmentState.value = setEquipmentState.value.copy(
                                    loading = false,
                                    error = R.string.error_forbidden_activity
                                )
                            }
                            402 -> {
                                setEquipmentState.value = setEquipmentState.value.copy(
                                    loading = false,
                                    error = R.string.error_402
                                )
                            }
                            else -> {
                                setEquipmentState.value = setEquipmentState.value.copy(
                                    loading = false,
                                    error = R.string.error_unknown
                                )
                            }
                        }
                    }
                } else {
                    setEquipmentState.value = setEquipmentState.value.copy(
                        loading = false,
                        error = R.string.error_server
                    )
                }
            } catch (e: IOException) {
                Log.e("Logging", "Error JSON parse", e)
                setEquipmentState.value = setEquipmentState.value.copy(
                    loading = false,
                    error = R.string.error_unexpected
                )
            } catch (e: Exception) {
                Log.e("svhttp", "ACT Error Authentication", e)
                setEquipmentState.value = setEquipmentState.value.copy(
                    loading = false,
                    error = R.string.error_connect
                )
            }
        }
    }

}
