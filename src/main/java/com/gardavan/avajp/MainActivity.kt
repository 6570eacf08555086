/*
 * Hosts the Compose UI and finishes VK sign-in from redirect intents. Both the launching intent
 * and any later one go through vkSignIn. It checks the returned state against vkState, exchanges
 * the code for a token and passes the result to the shared view model. The same view model is
 * handed to the navigation graph.
 */
package com.gardavan.avajp

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.lifecycle.lifecycleScope
import androidx.navigation.compose.rememberNavController
import com.gardavan.avajp.botton_navigation.BottomBar
import com.gardavan.avajp.botton_navigation.NavigationGraph
import com.gardavan.avajp.repository.RetrofitHelper
import com.gardavan.avajp.screens.vkState
import com.gardavan.avajp.ui.theme.AvajpTheme
import com.gardavan.avajp.utils.OtherUtil
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    /**
     * MainViewModel.factory builds this view model and it is kept across configuration changes, so
     * the graph and the sign-in share one instance.
     */
    private val viewModel: MainViewModel by viewModels { MainViewModel.factory }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        vkSignIn(intent)
        setContent {
            AvajpTheme {
                val navController = rememberNavController()
                // One flag, read by BottomBar and written by destinations inside NavigationGraph.
                val visible = remember { mutableStateOf(true) }
                Scaffold(bottomBar = { BottomBar(navController, visible) }) { padding ->
                    Box(Modifier.padding(padding)) {
                        NavigationGraph(navController, visible, viewModel, this@MainActivity)
                    }
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        vkSignIn(intent)
    }

    /** The VK ID redirect (vkYOUR_VK_APP_ID://vk.com, screens/Login.kt): when it brings back the state of the attempt, trade its code for a token, then sign in. */
    private fun vkSignIn(intent: Intent?) {
        val uri = intent?.data ?: return
        val code = uri.getQueryParameter("code") ?: return
        // A missing or mismatched state stops here, so only a redirect that answers the current
        // attempt is exchanged.
        if (vkState == null || uri.getQueryParameter("state") != vkState) return
        // Cleared before the network call, so a second delivery of the same intent returns early
        // and does not exchange the code twice.
        vkState = null
        lifecycleScope.launch {
            val response = RetrofitHelper.authService.getVKToken(
                0, "", OtherUtil.CODE_VERIFIER, uri.getQueryParameter("device_id") ?: "", code, "vkYOUR_VK_APP_ID://vk.com"
            )
            // A response without a body skips vkLogin, and nothing else reports it.
            response.body()?.let { viewModel.vkLogin(it.access_token, it.user_id) }
        }
    }
}
