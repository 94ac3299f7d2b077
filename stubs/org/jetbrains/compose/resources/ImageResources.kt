// Stand-in for Compose Multiplatform resources' image decoding (org.jetbrains.compose.resources): decodes
// encoded image bytes (PNG, JPEG, WebP...) with Skia.
package org.jetbrains.compose.resources

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import org.jetbrains.skia.Image

fun ByteArray.decodeToImageBitmap(): ImageBitmap = Image.makeFromEncoded(this).toComposeImageBitmap()
