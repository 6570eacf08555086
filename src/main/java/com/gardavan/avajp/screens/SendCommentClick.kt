/*
 * Handles a click that posts the typed comment to the server. On a zero error code it appends the
 * comment locally, clears the input and scrolls the comment list. The network call runs on an IO
 * coroutine. The sending flag is set true before the call and reset on every path that finishes,
 * including exceptions. The scroll is launched in the supplied scope, not the IO one.
 */
package com.gardavan.avajp.screens

import android.content.Context
import android.util.Log
import android.widget.Toast
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.gardavan.avajp.data.ActivityData
import com.gardavan.avajp.data.CommentAnswer
import com.gardavan.avajp.data.CommentsData
import com.gardavan.avajp.data.SettingsData
import com.gardavan.avajp.repository.RetrofitHelper
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class SendCommentClick (
    private val settings: State<SettingsData>,
    private val sendingComment: MutableState<Boolean>,
    private val activity: MutableState<ActivityData>,
    private val newComment: MutableState<String>,
    private val itemComment: MutableIntState,
    private val coroutineScope: CoroutineScope,
    private val context: Context,
    private val lazyCommentsState: LazyListState
    ) :() -> Unit {
    override fun invoke() {
        // A new IO scope is created for each click, so the request is not bound to the supplied
        // scope's lifetime.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                Log.d("svhttp", "Sending comment")
                sendingComment.value = true
                // Token, activity id and text are read at send time. The text is read again below
                // to build the local comment.
                val response = RetrofitHelper.authService.addComment(settings.value.token, activity.value.activity_id, newComment.value)
                if (response.isSuccessful) {
                    val answer: CommentAnswer? = response.body()
                    answer?.let {
                        // An error value of 0 counts as success. Any other value only logs and
                        // shows a short toast on the main thread.
                        if (answer.error == 0) {
                            // The timestamp is the client's clock in UTC, formatted as
                            // year-month-day hour:minute:second.
                            val now: LocalDateTime = LocalDateTime.now(ZoneOffset.UTC)

                            // The comments field is reassigned with a new list from plus. Both
                            // this field and the count are changed inside the same ActivityData,
                            // so the state object itself is not replaced.
                            activity.value.comments = activity.value.comments
                                .plus(
                                    CommentsData(
                                        comment_id = it.comment_id,
                                        athlete_id = settings.value.athleteId,
                                        athlete = settings.value.athleteName,
                                        date = now.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")),
                                        text = newComment.value
                                    )
                                )
                            activity.value.comments_count += 1
                            // The text is cleared only after the new comment has captured it.
                            newComment.value = ""
                            // Counts comments added here, e.g. 0 becomes 1 after the first
                            // successful send.
                            itemComment.intValue += 1

                            coroutineScope.launch {
                                // Анимированно скроллим
                                val indexLastComment = activity.value.comments.size
                                lazyCommentsState.animateScrollToItem(indexLastComment)
                            }
                        } else {
                            Log.d("svhttp", "Get data failure")

                            // Toast требует поток с Looper
                            withContext(Dispatchers.Main) {
                                Toast.makeText(
                                    context,
                                    "asd",
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                        }
                    }
                }else{
                    // On an HTTP error the error body is closed, and no message is shown.
                    response.errorBody()?.close()
                }
                // Reached on success, on a non-zero error and on a null body alike.
                sendingComment.value = false

            } catch (e: Exception) {
                Log.d("svhttp", "Error getting information", e)
                sendingComment.value = false
            }
        }
    }
}
