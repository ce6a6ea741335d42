// Part of the stand-in for the app's backend (which can't be had here): requests, replies, JSON
// and multipart helpers, timestamps, and the small renderer and packer the stand-in uses for
// images and audiobook downloads.
package com.bravonor.biographer.stubs

import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.UUID
import java.util.zip.GZIPOutputStream
import javax.imageio.ImageIO

internal typealias Row = MutableMap<String, Any?>

internal class StandInError(val code: Int, val error: String, message: String) : Exception(message)

internal fun fail(code: Int, error: String, message: String): Nothing = throw StandInError(code, error, message)

internal class Reply(val code: Int, val body: Any?, val contentType: String = "application/json", val raw: ByteArray? = null)

internal class Part(val name: String?, val fileName: String?, val contentType: String, val bytes: ByteArray)

internal class StandInRequest(
    val method: String,
    val path: List<String>,
    val query: Map<String, String>,
    val authorization: String?,
    val contentType: String,
    val bytes: ByteArray,
) {
    val json: Map<*, *> by lazy {
        if (bytes.isEmpty() || "json" !in contentType) emptyMap<String, Any?>()
        else BackendStandIn.gson.fromJson(String(bytes), Map::class.java) ?: emptyMap<String, Any?>()
    }

    /** The values of the `*` segments when method and path match the pattern, else null. */
    fun at(method: String, pattern: String): List<String>? {
        val want = pattern.split('/')
        if (method != this.method || want.size != path.size) return null
        if (want.indices.any { want[it] != "*" && want[it] != path[it] }) return null
        return want.indices.filter { want[it] == "*" }.map { path[it] }
    }

    /** The parts of a multipart/form-data body. */
    val parts: List<Part> by lazy {
        val boundary = contentType.substringAfter("boundary=", "").trim('"').takeIf { it.isNotEmpty() }
            ?: fail(400, "bad_request", "Expected a multipart body")
        val text = String(bytes, Charsets.ISO_8859_1)
        text.split("--$boundary").drop(1).filter { !it.startsWith("--") }.mapNotNull { chunk ->
            val headerEnd = chunk.indexOf("\r\n\r\n").takeIf { it >= 0 } ?: return@mapNotNull null
            val headers = chunk.substring(0, headerEnd)
            val body = chunk.substring(headerEnd + 4).removeSuffix("\r\n")
            fun attr(name: String) = Regex("$name=\"([^\"]*)\"").find(headers)?.groupValues?.get(1)
            val type = Regex("(?i)content-type:\\s*([^\\r\\n]+)").find(headers)?.groupValues?.get(1)?.trim()
            Part(attr("name"), attr("filename"), type ?: "application/octet-stream", body.toByteArray(Charsets.ISO_8859_1))
        }
    }

    fun filePart(): Part = parts.firstOrNull { it.fileName != null } ?: fail(400, "bad_request", "No file part")
}

internal fun Map<*, *>.s(key: String): String? = (this[key] as? String)?.trim()?.takeIf { it.isNotEmpty() }

internal fun Map<*, *>.n(key: String): Number? = this[key] as? Number ?: (this[key] as? String)?.toDoubleOrNull()

internal fun Map<*, *>.m(key: String): Map<*, *>? = this[key] as? Map<*, *>

internal fun Map<*, *>.flag(key: String, fallback: Boolean): Boolean = this[key] as? Boolean ?: fallback

internal fun newId(prefix: String) = "${prefix}_${UUID.randomUUID().toString().replace("-", "").take(16)}"

private val stampFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC)
private var lastStamp = 0L

/** ISO-8601 UTC timestamps of one fixed layout, strictly increasing, so they also sort as strings. */
@Synchronized
internal fun now(): String {
    lastStamp = maxOf(lastStamp + 1, Instant.now().toEpochMilli())
    return stampFormat.format(Instant.ofEpochMilli(lastStamp))
}

internal fun row(vararg pairs: Pair<String, Any?>): Row = linkedMapOf(*pairs)

/** A small PNG of its own, drawn from the prompt: bands of colour taken from the prompt's words. */
internal fun renderPng(prompt: String, source: ByteArray? = null): ByteArray {
    val base = source?.let { runCatching { ImageIO.read(ByteArrayInputStream(it)) }.getOrNull() }
    val width = 96
    val height = 64
    val image = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
    val words = prompt.lowercase().split(Regex("\\W+")).filter { it.isNotEmpty() }.ifEmpty { listOf(prompt) }
    for (y in 0 until height) {
        val tint = Color(words[y * words.size / height].hashCode() and 0xFFFFFF)
        for (x in 0 until width) {
            val under = base?.let { Color(it.getRGB(x * it.width / width, y * it.height / height)) }
            image.setRGB(x, y, if (under == null) tint.rgb else Color(
                (under.red * 3 + tint.red) / 4, (under.green * 3 + tint.green) / 4, (under.blue * 3 + tint.blue) / 4,
            ).rgb)
        }
    }
    return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
}

/** "W×H" of an image the JDK can read, else null. */
internal fun imageSize(bytes: ByteArray): String? =
    runCatching { ImageIO.read(ByteArrayInputStream(bytes)) }.getOrNull()?.let { "${it.width}×${it.height}" }

/** A tar.gz holding the given files in order. */
internal fun tarGz(files: List<Pair<String, ByteArray>>): ByteArray {
    val out = ByteArrayOutputStream()
    GZIPOutputStream(out).use { gz ->
        for ((name, bytes) in files) {
            val header = ByteArray(512)
            fun put(offset: Int, text: String) = text.toByteArray().copyInto(header, offset)
            put(0, name.take(99))
            put(100, "0000644")
            put(108, "0000000")
            put(116, "0000000")
            put(124, "%011o".format(bytes.size))
            put(136, "%011o".format(Instant.now().epochSecond))
            put(148, "        ")
            header[156] = '0'.code.toByte()
            put(257, "ustar")
            put(263, "00")
            put(148, "%06o".format(header.sumOf { it.toInt() and 0xFF }) + "\u0000 ")
            gz.write(header)
            gz.write(bytes)
            gz.write(ByteArray((512 - bytes.size % 512) % 512))
        }
        gz.write(ByteArray(1024))
    }
    return out.toByteArray()
}
