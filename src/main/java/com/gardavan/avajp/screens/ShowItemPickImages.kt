/*
 * Launches the system photo picker restricted to images. The picked Uris are not returned by this
 * call; they arrive as a list through the result callback registered with the launcher.
 */
package com.gardavan.avajp.screens

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import android.net.Uri

internal class ShowItemPickImages(private val multiPhotoPickLauncher: ManagedActivityResultLauncher<PickVisualMediaRequest, List<@JvmSuppressWildcards Uri>>) :
                    () -> Unit {
                    override fun invoke() {
                        // ImageOnly keeps videos out of the picker, and launch returns at once
                        // without waiting for a choice.
                        multiPhotoPickLauncher.launch(
                            PickVisualMediaRequest(
                                ActivityResultContracts.PickVisualMedia.ImageOnly
                            )
                        )
                    }
                }
