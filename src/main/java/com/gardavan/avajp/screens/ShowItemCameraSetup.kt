/*
 * Camera setup callback that fixes the map zoom at 15.0.
 */
package com.gardavan.avajp.screens

import com.utsman.osmandcompose.CameraProperty

internal object ShowItemCameraSetup : (CameraProperty) -> Unit {
    override fun invoke(p1: CameraProperty) {
        p1.zoom = 15.0
    }
}
