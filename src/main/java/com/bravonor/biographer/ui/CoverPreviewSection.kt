/*
 * Draws a scaled preview of a book cover and the controls that edit it. Color and font ids map to
 * Compose values through ordered tables, and the same ids feed the dropdowns and the hex strings.
 * The preview takes its width from the parent and its height from the trim aspect ratio, then
 * scales each text layer's position and size to that box. Edits go out through the callbacks in
 * CoverTextLayerSpec and return as new parameters, so the section holds no edit state of its own.
 * The cover image is fetched from its URL on the IO dispatcher and appears once decoded.
 */
package com.bravonor.biographer.ui

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bravonor.biographer.network.RemoteCoverAsset
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * linkedMapOf keeps insertion order, so the color dropdown lists these ids in this order.
 */
private val coverColors = linkedMapOf(
    "ivory" to Color(0xFFF6F0E1),
    "white" to Color(0xFFFFFFFF),
    "charcoal" to Color(0xFF2E2E2E),
    "black" to Color(0xFF000000),
    "navy" to Color(0xFF1F2F4F),
    "forest" to Color(0xFF2F4A3A),
    "burgundy" to Color(0xFF6B1F2A),
    "gold" to Color(0xFFC9A227),
)
/**
 * Ids only; NamedColorSelector offers these as its options.
 */
internal val coverColorIds = coverColors.keys.toList()

/** An unknown id gives ivory. */
internal fun coverColorValueById(id: String): Color = coverColors[id] ?: coverColors.getValue("ivory")

/** "navy" gives "#1F2F4F". */
internal fun coverColorHexById(id: String): String =
    String.format("#%06X", coverColorValueById(id).toArgb() and 0xFFFFFF)

/**
 * Keys are the ids stored on text layers; an id not in the map gives a null font family, and Text
 * then uses its default font.
 */
private val coverFonts = linkedMapOf("serif" to FontFamily.Serif, "sans" to FontFamily.SansSerif, "mono" to FontFamily.Monospace)

/** Loads an image from a URL off the main thread; null until loaded, and when it fails. */
@Composable
internal fun rememberRemoteBitmap(url: String?): ImageBitmap? =
    produceState<ImageBitmap?>(null, url) {
        // Keyed on url, so a new url restarts the load. Any failure, including a null url or bytes
        // that do not decode, is caught and yields null, and the caller then shows no image.
        value = withContext(Dispatchers.IO) {
            runCatching { URL(url).openStream().use { BitmapFactory.decodeStream(it)?.asImageBitmap() } }.getOrNull()
        }
    }.value

/** One text layer of a cover preview with its editor's callbacks; x and y are fractions of the cover. */
internal class CoverTextLayerSpec(
    val label: String,
    val text: String,
    val onTextChange: (String) -> Unit,
    val x: Float,
    val y: Float,
    val onXChange: (Float) -> Unit,
    val onYChange: (Float) -> Unit,
    val fontId: String,
    val onFontIdChange: (String) -> Unit,
    val fontSize: Float,
    val onFontSizeChange: (Float) -> Unit,
    val colorId: String,
    val onColorIdChange: (String) -> Unit,
)

@Composable
private fun LabeledSlider(label: String, value: Float, range: ClosedFloatingPointRange<Float>, onChange: (Float) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Shows the value with two decimals, such as Scale 1.50, in a fixed 96dp column so the
        // sliders line up.
        Text("$label ${"%.2f".format(value)}", modifier = Modifier.width(96.dp), style = MaterialTheme.typography.bodySmall)
        Slider(value = value, onValueChange = onChange, valueRange = range, modifier = Modifier.weight(1f))
    }
}

/**
 * A cover drawn at the trim's aspect ratio (image, then text layers; font sizes are points on a
 * 6-inch-wide cover, scaled to the preview), followed by the image transform and layer editors.
 */
@Composable
internal fun CoverPreviewSection(
    title: String,
    aspectRatio: Float,
    background: Color,
    image: RemoteCoverAsset?,
    imageScale: Float,
    imageRotationDeg: Float,
    onImageScaleChange: (Float) -> Unit,
    onImageRotationDegChange: (Float) -> Unit,
    transformLabel: String,
    layers: List<CoverTextLayerSpec>,
) {
    // DividerLabel titles the section the same way as the publish card's other sections.
    DividerLabel(title)
    BoxWithConstraints(
        modifier = Modifier.fillMaxWidth(0.7f).aspectRatio(aspectRatio).clipToBounds().background(background),
    ) {
        // Until the bitmap loads, or when there is no image, only the background color shows.
        rememberRemoteBitmap(image?.viewUrl)?.let { bitmap ->
            Image(
                bitmap = bitmap,
                contentDescription = title,
                modifier = Modifier.fillMaxSize().graphicsLayer {
                    scaleX = imageScale
                    scaleY = imageScale
                    rotationZ = imageRotationDeg
                },
                contentScale = ContentScale.Crop,
            )
        }
        // Blank layers are left out of the preview but still get editors below.
        layers.filter { it.text.isNotBlank() }.forEach { layer ->
            Text(
                text = layer.text,
                modifier = Modifier.offset(maxWidth * layer.x, maxHeight * layer.y).width(maxWidth * 0.84f),
                color = coverColorValueById(layer.colorId),
                fontFamily = coverFonts[layer.fontId],
                fontSize = (layer.fontSize * maxWidth.value / 432f).sp,
            )
        }
    }
    Text(transformLabel, fontWeight = FontWeight.Medium)
    // Image scale runs from half to triple size, and rotation runs from -180 to 180 degrees.
    LabeledSlider("Scale", imageScale, 0.5f..3f, onImageScaleChange)
    LabeledSlider("Rotation", imageRotationDeg, -180f..180f, onImageRotationDegChange)
    // Every layer gets an editor, blank ones included, so an empty layer can be filled in.
    layers.forEach { layer ->
        Text(layer.label, fontWeight = FontWeight.Medium)
        OutlinedTextField(
            value = layer.text,
            onValueChange = layer.onTextChange,
            modifier = Modifier.fillMaxWidth().bringIntoViewOnFocus(),
            label = { Text("${layer.label} text") },
        )
        LabeledSlider("X", layer.x, 0f..1f, layer.onXChange)
        LabeledSlider("Y", layer.y, 0f..1f, layer.onYChange)
        // Font size in points, from 8 to 72.
        LabeledSlider("Size", layer.fontSize, 8f..72f, layer.onFontSizeChange)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Labels title-case the id, so serif shows as Serif, while the id itself goes back
            // through onFontIdChange.
            OptionDropdown("Font", coverFonts.keys.toList(), layer.fontId, { it.replaceFirstChar(Char::titlecase) }, layer.onFontIdChange, Modifier.weight(1f))
            NamedColorSelector("Color", layer.colorId, layer.onColorIdChange, Modifier.weight(1f))
        }
    }
}
