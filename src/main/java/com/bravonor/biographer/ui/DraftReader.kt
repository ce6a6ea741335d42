/*
 * Turns draft markdown into a flat list of blocks and shows them either as one scrolling column or
 * as a paged book. parseDraftBlocks works line by line, collecting plain lines into a paragraph
 * until a blank line or another block ends it. DraftBlockView draws one block and both viewers
 * call it; the book view uses a serif font and splits pages at level 1 and 2 headings.
 */
package com.bravonor.biographer.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * One to six # marks, then whitespace; "#Title" with no space, or seven marks, stays paragraph
 * text. The mark count becomes the heading level.
 */
private val headingLine = Regex("""(#{1,6})\s+(.*)""")
/**
 * The pattern must fill the whole trimmed line, so "![a](b) more" is paragraph text. The alt text
 * is matched lazily and the url cannot hold spaces.
 */
private val imageLine = Regex("""!\[(.*?)]\((\S+)\)""")
/**
 * A -, * or + marker needs whitespace after it, so "-item" stays paragraph text.
 */
private val bulletLine = Regex("""[-*+]\s+(.*)""")

/**
 * Reads draft markdown into blocks: "#" headings, "-", "*" or "+" bullets, lines that are only
 * "![alt](url)" as images, and runs of other non-blank lines joined into one paragraph.
 */
internal fun parseDraftBlocks(markdown: String): List<DraftBlock> {
    val blocks = mutableListOf<DraftBlock>()
    val paragraph = mutableListOf<String>()
    fun flush() {
        if (paragraph.isNotEmpty()) blocks.add(DraftBlock.Paragraph(paragraph.joinToString(" ")))
        paragraph.clear()
    }
    // Lines are trimmed first, so indented headings and bullets still match and paragraph lines
    // lose their indentation.
    markdown.lines().map { it.trim() }.forEach { line ->
        val heading = headingLine.matchEntire(line)
        val image = imageLine.matchEntire(line)
        val bullet = bulletLine.matchEntire(line)
        // Any blank line or block line closes the pending paragraph first, which keeps blocks in
        // source order. Example: "Intro", "more", "", "# One", "- a" gives paragraph "Intro more",
        // level 1 heading "One", then bullet "a".
        if (line.isEmpty() || heading != null || image != null || bullet != null) flush()
        when {
            heading != null -> blocks.add(DraftBlock.Heading(heading.groupValues[1].length, heading.groupValues[2].trim()))
            image != null -> blocks.add(DraftBlock.Image(image.groupValues[1], image.groupValues[2]))
            bullet != null -> blocks.add(DraftBlock.Bullet(bullet.groupValues[1]))
            line.isNotEmpty() -> paragraph.add(line)
        }
    }
    // Closes a paragraph that runs to the last line; empty input gives an empty list.
    flush()
    return blocks
}

/**
 * Headings of level 1 and 2 get their own styles, while levels 3 to 6 share one. A null fontFamily
 * keeps the style's own family.
 */
@Composable
private fun DraftBlockView(block: DraftBlock, fontFamily: FontFamily?) {
    when (block) {
        is DraftBlock.Heading -> Text(
            text = block.text,
            style = when (block.level) {
                1 -> MaterialTheme.typography.headlineSmall
                2 -> MaterialTheme.typography.titleLarge
                else -> MaterialTheme.typography.titleMedium
            },
            fontWeight = FontWeight.SemiBold,
            fontFamily = fontFamily,
        )
        is DraftBlock.Paragraph -> Text(block.text, style = MaterialTheme.typography.bodyLarge, fontFamily = fontFamily)
        is DraftBlock.Bullet -> Text("\u2022 ${block.text}", style = MaterialTheme.typography.bodyLarge, fontFamily = fontFamily)
        is DraftBlock.Image -> Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // Nothing is drawn when rememberRemoteBitmap gives null; the caption below still
            // shows.
            rememberRemoteBitmap(block.url)?.let { bitmap ->
                Image(bitmap, contentDescription = block.alt, modifier = Modifier.fillMaxWidth(), contentScale = ContentScale.FillWidth)
            }
            // A blank alt text falls back to showing the url.
            Text(block.alt.ifBlank { block.url }, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/** Plain text view of a draft: every block in one scrolling list. */
@Composable
internal fun DraftMarkdownScrollView(blocks: List<DraftBlock>, modifier: Modifier) {
    LazyColumn(modifier = modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        items(blocks) { DraftBlockView(it, null) }
    }
}

/** Book view of a full draft: one page per chapter (a heading of level 1 or 2), turned with buttons. */
@Composable
internal fun DraftBookPreview(blocks: List<DraftBlock>, modifier: Modifier) {
    // Rebuilt only when blocks change. A page opens at the first block and at each heading of
    // level 1 or 2 that follows content, so [H1 A, P, H2 B, H3 C, P] gives pages [H1 A, P] and [H2
    // B, H3 C, P]. No blocks gives no pages.
    val pages = remember(blocks) {
        val pages = mutableListOf<MutableList<DraftBlock>>()
        blocks.forEach { block ->
            if (pages.isEmpty() || (block is DraftBlock.Heading && block.level <= 2 && pages.last().isNotEmpty())) {
                pages.add(mutableListOf())
            }
            pages.last().add(block)
        }
        pages
    }
    // Also keyed on blocks, so a new draft starts at the first page instead of keeping an index
    // past its end.
    var page by remember(blocks) { mutableIntStateOf(0) }
    Column(modifier = modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // weight(1f) gives the page card all the height the button row leaves.
        Card(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            shape = RoundedCornerShape(6.dp),
            colors = CardDefaults.cardColors(containerColor = Color(0xFFFBF7EE), contentColor = Color(0xFF2B2118)),
        ) {
            LazyColumn(
                modifier = Modifier.fillMaxSize().padding(horizontal = 22.dp, vertical = 18.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // getOrNull keeps an empty draft from failing, and the card is then blank.
                items(pages.getOrNull(page).orEmpty()) { DraftBlockView(it, FontFamily.Serif) }
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The buttons keep page between 0 and the last page index. With no pages the label
            // still reads "Page 1 of 1", and both buttons are disabled because page stays 0.
            PressableTextButton(onClick = { page -= 1 }, enabled = page > 0) { Text("Previous") }
            Text("Page ${page + 1} of ${pages.size.coerceAtLeast(1)}", style = MaterialTheme.typography.bodySmall)
            PressableTextButton(onClick = { page += 1 }, enabled = page < pages.size - 1) { Text("Next") }
        }
    }
}
