/*
 * Defines two composables. Test shows a green greeting above a full-width, cropped drawable
 * recoloured by a fixed colour matrix, followed by a Material 3 list item. GreetingPreview renders
 * two centred texts for the Android Studio preview.
 */
package com.gardavan.avajp.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.tooling.preview.Preview
import com.gardavan.avajp.R

@Composable
fun Test() {
    val context = LocalContext.current
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(text = "Hello", color = Color.Green)
        // Fixed colour matrix used to recolour the map image
        val colorMatrix = ColorMatrix(
            floatArrayOf(
                1.1f, -0.8f, -4.2f, 2.4f, 200f,
                -2.9f, 2.3f, -1.8f, 1.3f, 220f,
                -2.7f, -2.2f, 2.1f, 1.9f, 195f,
                1.0f, 0.0f, 0.0f, 0.0f, 1.0f))
        val image =painterResource(id = R.drawable.testmap)
        // The 4x5 matrix maps each pixel's RGBA to new values: the first four columns weight the
        // input channels and the fifth adds an offset on the 0-255 scale.
        val filter = ColorFilter.colorMatrix(colorMatrix)
        Image(painter = image, contentDescription = "hesd",
            modifier = Modifier.fillMaxWidth(),
            contentScale = ContentScale.Crop,
            colorFilter = filter
        )
    }

// ListItem is emitted after the Column, not inside it, so it is placed by whatever layout calls
// Test.
ListItem(
    headlineContent = { Text("One line list item with 24x24 icon") },
        modifier = Modifier,
        supportingContent = { Text("Secondary text") },
        trailingContent = { Text("meta") }
    )

}



@Preview(showBackground = true)
@Composable
fun GreetingPreview() {
    // Fills the preview area and centres both texts vertically and horizontally.
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(text ="head")
        Text(text ="foot")
    }
}
