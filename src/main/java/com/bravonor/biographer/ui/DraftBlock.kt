/*
 * Models a draft as a closed set of block kinds: headings with a level, paragraphs, bullets and
 * images.
 */
package com.bravonor.biographer.ui

internal sealed class DraftBlock {
    data class Heading(val level: Int, val text: String) : DraftBlock()
    data class Paragraph(val text: String) : DraftBlock()
    data class Bullet(val text: String) : DraftBlock()
    data class Image(val alt: String, val url: String) : DraftBlock()
}
