package com.gardavan.avajp.screens

import android.util.Log
import android.widget.Toast
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Done
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.viewmodel.compose.viewModel
import com.gardavan.avajp.MainViewModel
import com.gardavan.avajp.R
import com.gardavan.avajp.data.SettingsData
import com.utsman.osmandcompose.rememberOverlayManagerState

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingPrivacy(
    viewModel: MainViewModel = viewModel(factory = MainViewModel.factory),
    onBack: () -> Unit,
) {

    val settings by viewModel.allSettings.collectAsState(initial = SettingsData())
    // Held as Float for the UI and converted back with toInt() on save, which truncates, e.g.
    // 250.7f is sent as 250.
    var hideRadius by remember {
        mutableFloatStateOf(0f)
    }
    var hideLat by remember {
        // Shown only until the loaded privacy data replaces them at the first load.
        mutableDoubleStateOf(55.08466)
    }
    var hideLon by remember {
        mutableDoubleStateOf(40.45166)
    }
    var hideStart by remember {
        mutableFloatStateOf(0f)
    }
    var allowSubscribe by remember {
        mutableStateOf(false)
    }
    var hideMap by remember {
        mutableStateOf(false)
    }
    // Passed to zoneSelectCard as the state object itself, not its value, so that card reads the
    // same flag.
    val first = remember {
        mutableStateOf(true)
    }

    // Runs during composition, so it repeats on every recomposition while first is still true and
    // no error is stored. It is skipped while athleteId is 0.
    if (settings.athleteId != 0 && first.value && viewModel.getPrivacyState.value.data.error == null) {
        viewModel.getAthletePrivacy()
        Log.d("my", "Get privacy settings")
    }
    // Copies the loaded values into local state only once. Clearing first stops later
    // recompositions from overwriting the user's edits.
    if (first.value && viewModel.getPrivacyState.value.endReached) {
        hideRadius = viewModel.getPrivacyState.value.data.hide_radius.toFloat()
        hideLat = viewModel.getPrivacyState.value.data.hide_lat
        hideLon = viewModel.getPrivacyState.value.data.hide_lon
        hideStart = viewModel.getPrivacyState.value.data.hide_start.toFloat()
        allowSubscribe = viewModel.getPrivacyState.value.data.allow_subscribe
        hideMap = viewModel.getPrivacyState.value.data.hide_map
        first.value = false
    }
    val overlayManagerState = rememberOverlayManagerState()
    val context = LocalContext.current
    // Switches the action between Done and Refresh. Done saves and becomes Refresh unless
    // setPrivacyState holds an error when read right after the call. Refresh zeroes radius, start
    // and coordinates, then requests the settings again.
    val enableSave = remember {
        mutableStateOf(true)
    }
    Scaffold(
        content = {contentPadding ->
            LazyColumn(
                modifier = Modifier
                    .padding(contentPadding)
                    .fillMaxSize(),
                content = {
                    privacyActivityItem(allowSubscribe, hideMap)
                    zoneSelectCard(hideStart, first, hideLat, hideLon, hideRadius, context, overlayManagerState)
                }
            )
        },
        topBar = {
            TopAppBar(title = { Text(stringResource(R.string.privacy)) },
                navigationIcon = {
                    IconButton(onClick = {
                        onBack()
                    }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack ,"Back")
                    }
                },
                actions = {
                    if (enableSave.value) IconButton(onClick = {
                        viewModel.setAthletePrivacy(hideRadius = hideRadius.toInt(),
                            hideStart = hideStart.toInt(), hideLat = hideLat, hideLong =  hideLon, allowSubscribe = allowSubscribe,
                            hideMap = hideMap)
                        if (viewModel.setPrivacyState.value.data.error!= null) return@IconButton
                        enableSave.value = false
                            }) {
                        Icon(Icons.Default.Done,
                            "Save",)
                    } else IconButton(onClick = { hideRadius = 0f
                        hideStart = 0f
                        hideLat = 0.0
                        hideLon = 0.0
                        viewModel.getAthletePrivacy()
                        if (viewModel.getPrivacyState.value.data.error!= null) return@IconButton
                        Toast.makeText(context ,context.getString(R.string.restored),
                            Toast.LENGTH_LONG).show()
                        }) {
                        Icon(Icons.Default.Refresh,
                            "Refresh",)
                    }
                })
        },
    )
}
