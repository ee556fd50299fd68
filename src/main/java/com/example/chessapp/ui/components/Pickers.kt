/*
 * Converts images to and from Base64 and wraps two system requests, picking content and asking for
 * permissions, as composable launchers. Each remember function returns a plain callback that only
 * starts its request; the result reaches the given lambda later, through the activity result.
 */
package com.example.chessapp.ui.components

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import java.io.ByteArrayOutputStream
import java.util.Base64

/**
 * Returns null both when the text is not valid Base64, because the decoder's exception is caught,
 * and when BitmapFactory cannot read the bytes as an image.
 */
fun decodeChatImage(base64: String): Bitmap? = runCatching { Base64.getDecoder().decode(base64).let { BitmapFactory.decodeByteArray(it, 0, it.size) } }.getOrNull()

/** Picks an image, scales it to at most 256 px and hands it on as Base64 JPEG. */
@Composable
fun rememberImagePicker(onPicked: (String) -> Unit): () -> Unit {
    val context = LocalContext.current
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        val bitmap = uri?.let { context.contentResolver.openInputStream(it)?.use(BitmapFactory::decodeStream) } ?: return@rememberLauncherForActivityResult
        // The factor only ever shrinks: 1024×768 gives 0.25 and so 256×192, while 100×50 keeps the
        // factor 1 and its size.
        val scale = minOf(1f, 256f / maxOf(bitmap.width, bitmap.height))
        val out = ByteArrayOutputStream()
        // Each side is kept at least 1 px: for 4000×10 the factor 0.064 would otherwise truncate
        // the height to 0.
        Bitmap.createScaledBitmap(bitmap, (bitmap.width * scale).toInt().coerceAtLeast(1), (bitmap.height * scale).toInt().coerceAtLeast(1), true)
            .compress(Bitmap.CompressFormat.JPEG, 80, out)
        onPicked(Base64.getEncoder().encodeToString(out.toByteArray()))
    }
    return { launcher.launch("image/*") }
}

/** Explains the request in a dialog, then asks the system; [onResult] gets whether all were granted. */
@Composable
fun rememberPermissionRequester(permissions: Array<String>, title: String, text: String, onResult: (Boolean) -> Unit): () -> Unit {
    var explaining by remember { mutableStateOf(false) }
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { onResult(it.values.all { granted -> granted }) }
    if (explaining) {
        AlertDialog(
            onDismissRequest = { explaining = false },
            title = { Text(title) }, text = { Text(text) },
            confirmButton = { TextButton({ explaining = false; launcher.launch(permissions) }) { Text(stringResource(android.R.string.ok)) } },
        )
    }
    // Only opens the explanation; the system request starts on OK, and dismissing the dialog never
    // calls onResult.
    return { explaining = true }
}
