package com.gardavan.avajp

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.gardavan.avajp.ui.theme.AvajpTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            AvajpTheme {
                Scaffold { padding ->
                    Text(stringResource(R.string.app_name), Modifier.padding(padding))
                }
            }
        }
    }
}
