/*
 * Turns an SVG string into a circular portrait, or shows fallback text on a tinted circle.
 * Portrait converts its dp size to pixels and calls render, which looks in a shared map keyed by
 * pixel size and SVG text. On a miss, render parses the SVG, draws it into a square bitmap and
 * stores the result. A null or unparseable SVG gives null, which selects the fallback.
 */
package fr.caltanor.android.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.caverock.androidsvg.SVG

// One in-memory LRU cache for the whole app, kept across recompositions.
// Capped at 64 entries to keep memory bounded.
private val cache = object : LinkedHashMap<String, ImageBitmap>(64, 0.75f, true) {
    // Access order makes every read count as use, so the least recently used entry is dropped once
    // an insert takes the map past 64.
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, ImageBitmap>?) = size > 64
}

/**
 * The lock is held through parsing and drawing, so concurrent callers wait for each other.
 */
private fun render(svg: String, px: Int): ImageBitmap? = synchronized(cache) {
    // Pixel size is part of the key, so one SVG at 120 and 192 px is cached twice.
    val key = "$px:$svg"
    cache[key]?.let { return it }
    // Parse failures are not cached, so a bad SVG is parsed again on every call.
    val s = runCatching { SVG.getFromString(svg) }.getOrNull() ?: return null
    s.setDocumentWidth(px.toFloat())
    s.setDocumentHeight(px.toFloat())
    val bitmap = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888)
    s.renderToCanvas(Canvas(bitmap))
    val image = bitmap.asImageBitmap()
    cache[key] = image
    image
}

/** SVG portrait when present, initials fallback otherwise. */
@Composable
fun Portrait(svg: String?, fallback: String, size: Dp = 40.dp) {
    // The default 40.dp gives 120 px, whatever the screen density.
    val px = (size.value * 3).toInt() // render at 3x the dp size
    // The SVG render happens once per (svg, px); recompositions reuse the image.
    val image = remember(svg, px) { svg?.let { render(it, px) } }
    if (image != null) {
        Image(bitmap = image, contentDescription = null,
            modifier = Modifier.size(size).clip(CircleShape))
    } else {
        Box(
            modifier = Modifier.size(size).clip(CircleShape)
                .background(MaterialTheme.colorScheme.surfaceVariant),
            contentAlignment = Alignment.Center,
        ) {
            // Text is half the dp size, so 40.dp gives 20.sp.
            Text(fallback, fontSize = (size.value * 0.5f).sp)
        }
    }
}
