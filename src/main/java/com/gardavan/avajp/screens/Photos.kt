/*
 * Shows the photos of one activity as a full-screen, zoomable pager with a strip of thumbnails
 * below it, and lets the athlete who owns them edit captions. Once settings supply a token,
 * getPhotos loads the list on an IO coroutine and writes it into the remembered photos, progress
 * and loadingResponse states, which decide whether a spinner, an error box or the pager is shown.
 * The pager reports the page in view through currentPhoto, which the deletion check at the top of
 * the content reads. Caption edits change the local list first and are then sent through the view
 * model.
 */
package com.gardavan.avajp.screens

import android.content.res.Configuration
import android.util.Log
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.pullrefresh.PullRefreshIndicator
import androidx.compose.material.pullrefresh.pullRefresh
import androidx.compose.material.pullrefresh.rememberPullRefreshState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.SubcomposeAsyncImage
import coil.request.ImageRequest
import com.gardavan.avajp.MainViewModel
import com.gardavan.avajp.R
import com.gardavan.avajp.data.PhotoData
import com.gardavan.avajp.data.PhotoListAnswer
import com.gardavan.avajp.data.SettingsData
import com.gardavan.avajp.repository.RetrofitHelper
import com.gardavan.avajp.utils.CaptionDialog
import com.gardavan.avajp.utils.ErrorBox
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.NonCancellable
import net.engawapg.lib.zoomable.rememberZoomState
import net.engawapg.lib.zoomable.zoomable

@OptIn(
    ExperimentalMaterialApi::class, ExperimentalMaterialApi::class,
    ExperimentalMaterialApi::class, ExperimentalFoundationApi::class, ExperimentalFoundationApi::class, ExperimentalFoundationApi::class,
    ExperimentalMaterial3Api::class
)
@Composable
fun Photos(
    athleteId: Int?,
    activityId: Int?, startPhotoId: Int?,
    viewModel: MainViewModel = viewModel(factory = MainViewModel.factory),
    onClick: () -> Unit
) {
    // Until the settings flow emits, a default SettingsData stands in, so the token check below
    // waits for real settings.
    val settings by viewModel.allSettings.collectAsState(initial = SettingsData())
    var photos = remember { mutableStateOf(emptyList<PhotoData>()) }
    var progress = remember { mutableStateOf(false) }
    var refreshing = remember { mutableStateOf(false) }
    // Holds a string resource id for the load error, and 0 while there is none; the content branch
    // turns a non-zero value into an ErrorBox text.
    val loadingResponse = remember { mutableIntStateOf(0) }
    // The photo that the pager currently shows, kept so the deletion check can tell which photo to
    // drop.
    val currentPhoto = remember { mutableStateOf(PhotoData()) }
    val coroutineScope = rememberCoroutineScope()
    val configuration = LocalConfiguration.current

    // The launcher drawable's intrinsic size is the only content size given to the zoom state.
    val painter = painterResource(id = R.drawable.ic_launcher_foreground)
    // One zoom state serves every page, so zoom and pan are shared rather than kept per photo.
    val zoomState = rememberZoomState(contentSize = painter.intrinsicSize)
    var showBars = remember { mutableStateOf(true) }
    val showCaptionDialog = remember { mutableStateOf(false) }
    var captionText = remember { mutableStateOf("")}

    // The load starts only when the token check passes, and activityId must be non-null here or
    // the !! throws.
    if (settings.token != "")
    // Because the key is a constant, recomposition does not restart the load; it runs again only
    // if the effect leaves and re-enters composition.
    LaunchedEffect(NonCancellable.key) {
        getPhotos(activityId!!, settings.token, photos, loadingResponse, progress)
    }

    Scaffold(topBar = {
        if(showBars.value)
        TopAppBar(
            title = {
                Text(text = stringResource(id = R.string.text_photos))
            },
            navigationIcon = {
                IconButton(onClick = onClick) {
                    Icon(imageVector = Icons.Filled.ArrowBack, contentDescription = "")
                }
            },
            actions = {
            },
            colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.Transparent.copy(alpha = 0.3f)))
    },
        content = { innerPadding ->
            if(!viewModel.deletePhotoState.value.isLoading && viewModel.deletePhotoState.value.endReached &&
                viewModel.deletePhotoState.value.error == 0
                ){
                // Starts with one blank PhotoData, then adds every loaded photo whose photo_id
                // differs from the one on screen.
                val tempData = arrayListOf(PhotoData())
                // This block runs on each recomposition while deletePhotoState reports a finished,
                // error-free deletion, not just once per deletion.
                photos.value.forEach {
                    if(it.photo_id != currentPhoto.value.photo_id)
                    tempData.add(it)
                }
                // Resets the tracked photo to a blank PhotoData, so a second pass filters against
                // that blank photo's id instead.
                currentPhoto.value = PhotoData()
                if(tempData.size == 0)
                    onClick()
                else {
                    // The list shown afterwards comes from the view model's oneActivityData, not
                    // from tempData, which is only logged.
                    photos.value = viewModel.oneActivityData.value.photos
                    Log.d("my", "Photos size = ${photos.value.size}, new: ${tempData.size}" )
                }
            }
            val pullLoadingState = rememberPullRefreshState(refreshing = progress.value,
                onRefresh = {
                    refreshing.value = true
                })

            if (progress.value){
                // While a load is running, a centred spinner replaces the whole screen, error and
                // pager alike.
                Row(modifier = Modifier
                    .fillMaxSize()
                    .padding(innerPadding),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically){
                    CircularProgressIndicator()
                }
            }else if(loadingResponse.intValue != 0)
                Box(modifier = Modifier
                    .pullRefresh(pullLoadingState)) {
                    Column(modifier = Modifier.fillMaxSize(),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally){
                        // The resource id stored by getPhotos is resolved to text here.
                        ErrorBox(stringResource(loadingResponse.intValue))
                    }
                    // The indicator's spinning follows progress, the same flag that drives the
                    // full-screen spinner.
                    PullRefreshIndicator(progress.value, pullLoadingState,
                        Modifier.align(alignment = Alignment.TopCenter))
                }

            else{
                Box(modifier = Modifier
                    .pullRefresh(pullLoadingState)
                    .fillMaxSize()
                ) {
                    if (photos.value.isNotEmpty()) {
                        // pageCount reads photos.value inside the lambda, so the pager picks up a
                        // new size when the list is replaced.
                        val pagerState = rememberPagerState(pageCount = { photos.value.size })
                        // Runs once when the pager first enters composition; the scroll is
                        // launched in the screen's own scope rather than the effect's.
                        LaunchedEffect(true) {
                            coroutineScope.launch(Dispatchers.Main) {
                                if (startPhotoId != null) {
                                    // startPhotoId is used directly as a page index, not matched
                                    // against photo_id; for example, 2 opens the third photo.
                                    pagerState.scrollToPage(startPhotoId)
                                }
                            }
                        }

                        HorizontalPager(
                            state = pagerState,
                            modifier = Modifier.fillMaxSize()
                        ) { page ->
                            val screenHeight = configuration.screenHeightDp.dp
                            // Full-size URL is BASE_URL plus img/photos/athleteId/activityId/name;
                            // for athlete 5, activity 12 and name a.jpg it ends in
                            // img/photos/5/12/a.jpg.
                            SubcomposeAsyncImage(
                                model = ImageRequest.Builder(LocalContext.current)
                                    .data("${RetrofitHelper.BASE_URL}img/photos/$athleteId/$activityId/${photos.value[page].name}")
                                    .build(),
                                loading = {
                                    CircularProgressIndicator(
                                        modifier = Modifier
                                            .size(screenHeight / 5)
                                    )
                                },
                                contentDescription = photos.value[page].caption,
                                contentScale = if(configuration.orientation == Configuration.ORIENTATION_PORTRAIT)
                                    {
                                        // Portrait fills the width and may upscale, while any
                                        // other orientation uses Inside, which only shrinks the
                                        // image to fit.
                                        ContentScale.FillWidth
                                    }else{ContentScale.Inside},
                                modifier = Modifier
                                    .fillMaxSize()
                                    .zoomable(zoomState, onTap = { offset ->
                                        if(showBars.value)showBars.value = false
                                        else showBars.value = true
                                    })
                            )
                            // Only the page the pager shows sets currentPhoto, not the neighbours
                            // it composes around it. The deletion filter above relies on it.
                            if (page == pagerState.currentPage) LaunchedEffect(photos.value[page]) { currentPhoto.value = photos.value[page] }
                        }

                        // The bottom overlay, with the caption row and thumbnail strip, is drawn
                        // over the pager and hides with the top bar when a tap toggles showBars.
                        Box(modifier = Modifier.align(alignment = Alignment.BottomCenter)) {
                            if(showBars.value)
                            Column(modifier = Modifier
                                .fillMaxWidth()
                                .background(color = Color.Transparent.copy(alpha = 0.3f)),
                                    horizontalAlignment = Alignment.Start

                            )
                            {
                                Row(modifier = Modifier
                                    .fillMaxWidth(),
                                    horizontalArrangement = Arrangement.SpaceBetween,
                                    verticalAlignment = Alignment.CenterVertically){
                                    // While a caption update is in flight, a spinner takes the
                                    // caption's place.
                                    if (viewModel.captionState.value.isLoading){
                                        CircularProgressIndicator(modifier = Modifier.width(24.dp))
                                    }
                                    else {
                                        // Captions are read-only unless the screen's athleteId is
                                        // non-null and equals the athlete in settings; then the
                                        // text and the pencil both open the dialog.
                                        if (athleteId == null || settings.athleteId != athleteId)
                                        Text(modifier = Modifier.fillMaxWidth(),
                                            textAlign = TextAlign.Center,
                                            text = photos.value[pagerState.currentPage].caption
                                        )
                                        else {
                                        Text(textAlign = TextAlign.Center,
                                            modifier = Modifier.clickable {
                                                showCaptionDialog.value = true
                                                // The dialog is seeded with the caption of the page
                                                // shown now, read through pagerState.currentPage.
                                                captionText.value = photos.value[pagerState.currentPage].caption
                                            },
                                            text = photos.value[pagerState.currentPage].caption
                                        )
                                        IconButton(onClick = {
                                            showCaptionDialog.value = true
                                            captionText.value = photos.value[pagerState.currentPage].caption
                                        }) {
                                            androidx.compose.material3.Icon(imageVector = Icons.Default.Edit,
                                                contentDescription = null)
                                        }
                                        }
                                    }
                                }
                                LazyRow(modifier = Modifier
                                    .fillMaxWidth(),
                                    horizontalArrangement = Arrangement.SpaceAround
                                ){
                                    // Each thumbnail uses the full-size path with an s_ prefix on
                                    // the file name, for example s_a.jpg for a.jpg.
                                    items(photos.value)
                                    {data ->
                                        val screenHeight = LocalConfiguration.current.screenHeightDp.dp
                                        SubcomposeAsyncImage(
                                            model = ImageRequest.Builder(LocalContext.current)
                                                .data("${RetrofitHelper.BASE_URL}img/photos/$athleteId/$activityId/s_${data.name}")
                                                .build(),
                                            loading = {
                                                CircularProgressIndicator(
                                                    modifier = Modifier
                                                        .size(screenHeight / 5))
                                            },
                                            contentDescription = data.caption,
                                            modifier = Modifier
                                                .height(screenHeight / 5)
                                                .clickable(
                                                    onClick = {
                                                        coroutineScope.launch(Dispatchers.Main) {
                                                            // indexOf returns the first element equal to data,
                                                            // so two equal entries both lead to the first one's
                                                            // page.
                                                            pagerState.scrollToPage(
                                                                photos.value.indexOf(
                                                                    data
                                                                )
                                                            )
                                                        }
                                                    }
                                                )
                                        )
                                    }
                                }
                            }
                            if(showCaptionDialog.value) {
                                // On confirm, the local list is replaced by a copy with the new
                                // caption at the current page, so the text changes at once. The
                                // server call only follows when activityId is non-null.
                                CaptionDialog(
                                    captionText.value, confirm = { text ->
                                        val indexPhoto = pagerState.currentPage
                                        val photo = photos.value[indexPhoto]
                                        photos.value = photos.value.toMutableList().apply {
                                            set(indexPhoto, photo.copy(caption = text))
                                        }
                                        if (activityId != null)
                                            viewModel.setCaption(
                                                photoId = photos.value[indexPhoto].photo_id,
                                                caption = text
                                            )
                                    },
                                    cancel = { showCaptionDialog.value = false }
                                )
                            }
                        }
                    }
                    else{
                        // Shown when the load succeeded but returned no photos; pull-to-refresh is
                        // still attached to the surrounding box.
                        Text(text = stringResource(id = R.string.text_no_photo))
                    }
                    PullRefreshIndicator(progress.value, pullLoadingState,
                        Modifier.align(alignment = Alignment.TopCenter))
                }
            }
    })
}

/**
 * Loads one activity's photo list and reports through the three states passed in, which the Photos
 * composable reads. A failure leaves a string resource id in loadingResponse, and every branch
 * clears progressBar once the outcome is known.
 */
fun getPhotos (activityId: Int, token: String, photos: MutableState<List<PhotoData>>,
                         loadingResponse: MutableState<Int>, progressBar: MutableState<Boolean>) {
    // The coroutine runs in a fresh scope on the IO dispatcher, not tied to the composable, so it
    // keeps going if the screen leaves composition. It writes Compose state from that background
    // thread.
    CoroutineScope(Dispatchers.IO).launch(Dispatchers.IO){
        try {
            // Setting the flag first makes Photos show its full-screen spinner for the whole
            // request.
            progressBar.value = true
            val response = RetrofitHelper.authService.getActivityPhoto(token, activityId)
            // isSuccessful is true only for 2xx HTTP codes. Any other code, or a 2xx answer without
            // a body or with a non-zero error field, is reported as a server error.
            if (response.isSuccessful && response.body()?.error == 0) {
                val photoAnswer: PhotoListAnswer? = response.body()

                if (photoAnswer != null) {
                    // Repeats the error check made above, so on this path it always holds.
                    if (photoAnswer.error == 0) {
                        photos.value = photoAnswer.photos
                        progressBar.value = false
                        Log.d("my", "Loaded ${photos.value.size} photo" )
                    }
                }
            }
            else {
                // Covers non-2xx codes, a missing body and a non-zero error field alike; the photo
                // list keeps its previous contents.
                loadingResponse.value = R.string.error_server
                progressBar.value = false
            }

        } catch (e: IOException) {
                // IOException is caught before the general Exception, so I/O and parsing failures
                // report error_unexpected rather than error_connect.
                loadingResponse.value = R.string.error_unexpected
                Log.e("Logging", "Error JSON parse", e)
                progressBar.value = false
        } catch (e : Exception) {
            Log.e("svhttp", "ACT Error Authentication", e)
            // Any other exception, including one from the service call, is reported as a
            // connection error.
            loadingResponse.value = R.string.error_connect
            progressBar.value = false
        }
    }
}
