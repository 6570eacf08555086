/*
 * Sets a map camera's zoom to 15 when applied.
 */
package com.gardavan.avajp.screens

import com.utsman.osmandcompose.CameraProperty

class ZoomCameraSetup: (CameraProperty) -> Unit {
    override fun invoke(cs: CameraProperty) {
        cs.zoom = 15.0
    }
}
