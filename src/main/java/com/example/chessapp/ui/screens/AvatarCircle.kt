/*
 * Draws round profile pictures for the account, connection and game screens; the image and the
 * fallback share one size and circle clip, so layout does not shift when an image appears.
 */
package com.example.chessapp.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import com.example.chessapp.ui.components.decodeChatImage

/** The decoded image in a circle, else a plain filled circle. */
@Composable
fun AvatarCircle(base64: String?, size: Dp) {
    // Keyed on the string, so each distinct value is decoded once; null and undecodable strings
    // both give the fallback.
    val image = remember(base64) { base64?.let(::decodeChatImage) }
    val modifier = Modifier.size(size).clip(CircleShape)
    if (image != null) Image(image.asImageBitmap(), null, modifier, contentScale = ContentScale.Crop) else Box(modifier.background(Color(0xFF51635C)))
}
