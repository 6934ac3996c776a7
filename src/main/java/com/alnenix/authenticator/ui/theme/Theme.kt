package com.alnenix.authenticator.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.colorResource
import com.alnenix.authenticator.R

@Composable
fun HkAuthTheme(content: @Composable () -> Unit) {
    val navy = colorResource(R.color.hk_navy)
    val blue = colorResource(R.color.hk_blue)
    val white = colorResource(R.color.hk_white)
    MaterialTheme(
        colorScheme = lightColorScheme(
            primary = navy,
            onPrimary = white,
            secondary = blue,
            onSecondary = white,
            background = white,
            surface = white,
        ),
        content = content,
    )
}
