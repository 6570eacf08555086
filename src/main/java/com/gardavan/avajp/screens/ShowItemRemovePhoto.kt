/*
 * Removes one photo from the picked-photo state by rebuilding the list without every entry equal
 * to uri, then assigns the new list back so readers of the state see the change.
 */
package com.gardavan.avajp.screens

import android.net.Uri
import android.util.Log
import androidx.compose.runtime.MutableState
import java.io.File

internal class ShowItemRemovePhoto(private val selectImageUris: MutableState<List<Uri>>, private val uri: Uri?) :
                () -> Unit {
                override fun invoke() {
                    val data = mutableListOf<Uri>()
                    selectImageUris.value.forEach { if(it != uri) data.add(it) else {
                        // Only file-scheme Uris have their backing file deleted; other entries are
                        // just dropped from the list, and a failed delete is logged, not rethrown.
                        if(uri?.scheme == "file")
                            try {
                                File(uri.path!!).delete()
                            } catch(e: Exception) {
                                Log.e("io", "Fail delete photo")
                            }
                    } }
                    selectImageUris.value = data.toList()
                    selectImageUris.value = data
                }
            }
