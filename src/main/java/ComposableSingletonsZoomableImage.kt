/*
 * Holds one reusable composable lambda that draws an 18 dp, white-tinted icon from the liked
 * drawable.
 */
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.gardavan.avajp.R

internal object `ComposableSingletons$ZoomableImageKt` {
    /**
     * painterResource only works inside composition, so the icon is kept as a composable lambda
     * instead of a stored painter.
     */
    var lambda1: @Composable () -> Unit = {
        Icon(
            painter = painterResource(R.drawable.liked),
            contentDescription = "Close full screen",
            modifier = Modifier.size(18.dp),
            tint = Color.White
        )
    }
}
