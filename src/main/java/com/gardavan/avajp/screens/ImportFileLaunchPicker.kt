/*
 * Launches the given activity-result launcher with a fixed list of MIME types as its input. The
 * chosen Uri, or null, is delivered to whatever callback that launcher was registered with.
 */
package com.gardavan.avajp.screens

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher

class ImportFileLaunchPicker(private val launcherFile: ManagedActivityResultLauncher<Array<String>, Uri?>) :
    Function0<Unit> {
    override fun invoke() {
        launcherFile.launch(
            arrayOf(
                "application/gpx",
                "image/*",
                "application/fit",
                "application/octet-stream"
            )
        )
    }

}
