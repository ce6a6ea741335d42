/*
 * Helpers and the card body for publishing a full draft as a printed book. Extension properties
 * expose quote amounts under the names the quote card reads, and the builders turn option ids and
 * cover settings into labels and payload maps with snake_case keys. DividerLabel and
 * OptionDropdown are the section title and selection control reused by the cover and print-option
 * editors. DraftPublishCardContent first checks that a full draft is still selected, then hands
 * every value and callback to DraftPublishColumnContent and draws the result. Values arrive as
 * parameters and edits leave through callbacks, so the card itself stores no form state.
 */
package com.bravonor.biographer.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.bravonor.biographer.db.ManuscriptVersionEntity
import com.bravonor.biographer.network.LuluBookPresetOption
import com.bravonor.biographer.network.LuluQuoteResult
import com.bravonor.biographer.network.LuluShippingLevelOption
import com.bravonor.biographer.network.RemoteCoverAsset

// The quote card reads these names; the quote holds the amounts (as text) under the server's names.
internal val LuluQuoteResult.totalCost: String? get() = retailTotalCustomer
/**
 * Plain getters with no caching, so each read returns the quote's field as it currently stands.
 */
internal val LuluQuoteResult.shippingCost: String? get() = shippingTotalInclTax
/**
 * fees is the fulfillment total including tax.
 */
internal val LuluQuoteResult.fees: String? get() = fulfillmentTotalInclTax

/** "perfect_bound" gives "Perfect Bound", "6x9" stays "6x9". */
internal fun formatLuluOptionLabel(option: String): String =
    option.split('_', '-', ' ').filter { it.isNotBlank() }
        .joinToString(" ") { it.lowercase().replaceFirstChar(Char::titlecase) }

/** Text layer of the cover design payload; x, y and widthRatio are fractions of the cover. */
internal fun buildCoverTextLayerMap(
    text: String,
    x: Float,
    y: Float,
    widthRatio: Double,
    fontId: String,
    fontSize: Int,
    colorHex: String,
    align: String,
): Map<String, Any> = mapOf(
    "text" to text,
    "x" to x,
    "y" to y,
    "width_ratio" to widthRatio,
    "font_id" to fontId,
    "font_size" to fontSize,
    "color_hex" to colorHex,
    "align" to align,
)

/**
 * The keys scale and rotation_deg carry the slider values unchanged, such as 1.5 and -90.0.
 */
internal fun buildCoverImageTransformMap(scale: Float, rotationDeg: Float): Map<String, Any> =
    mapOf("scale" to scale, "rotation_deg" to rotationDeg)

@Composable
internal fun DividerLabel(text: String) {
    // The 4dp vertical padding sets the gap above and below each section title.
    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        // Each divider takes weight 1, so the two split the space beside the label equally and the
        // label sits in the middle.
        HorizontalDivider(modifier = Modifier.weight(1f))
        Text(text, modifier = Modifier.padding(horizontal = 8.dp), style = MaterialTheme.typography.labelLarge)
        HorizontalDivider(modifier = Modifier.weight(1f))
    }
}

/** A label over a button showing the selected option; the button opens a menu of all options. */
@Composable
internal fun OptionDropdown(
    label: String,
    options: List<String>,
    selected: String,
    optionLabel: (String) -> String,
    onSelect: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The open state lives in remember, so each dropdown tracks its own menu, which is closed
    // again when the composable re-enters the composition or the activity is recreated.
    var expanded by remember { mutableStateOf(false) }
    Column(modifier = modifier) {
        Text(label, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        // The Box is the anchor the DropdownMenu positions itself against, which places the menu
        // at the button.
        Box {
            PressableOutlinedButton(onClick = { expanded = true }, modifier = Modifier.fillMaxWidth()) {
                // A blank selection shows Choose without calling optionLabel; a non-blank value is
                // shown through optionLabel even when it is not among options.
                Text(if (selected.isBlank()) "Choose" else optionLabel(selected))
            }
            // Tapping outside or pressing back closes the menu without calling onSelect.
            DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
                // Options appear in list order; picking one closes the menu and then reports it,
                // even when it is already selected.
                options.forEach { option ->
                    DropdownMenuItem(
                        text = { Text(optionLabel(option)) },
                        onClick = {
                            expanded = false
                            onSelect(option)
                        },
                    )
                }
            }
        }
    }
}

@Composable
internal fun LuluOptionSelector(label: String, options: List<String>, selected: String, onSelect: (String) -> Unit) {
    // Always fills the row width, and options are labelled by LuluOptionLabelFormatter.
    OptionDropdown(label, options, selected, LuluOptionLabelFormatter, onSelect, Modifier.fillMaxWidth())
}

@Composable
internal fun NamedColorSelector(label: String, selected: String, onSelect: (String) -> Unit, modifier: Modifier = Modifier) {
    // Offers the cover color ids in table order with title-cased labels, so navy shows as Navy;
    // onSelect receives the id, which coverColorValueById and coverColorHexById turn into a color
    // or a hex string.
    OptionDropdown(label, coverColorIds, selected, { it.replaceFirstChar(Char::titlecase) }, onSelect, modifier)
}

/**
 * Body of the publish card: hands its values to DraftPublishColumnContent, whose quote and order
 * callbacks take a nullable page count (sent here as 0) and a cover design with nullable values.
 */
@Composable
internal fun ColumnScope.DraftPublishCardContent(
    printActionBusy: Boolean,
    busyMessage: String,
    publishStatusVisible: Boolean,
    status: String,
    luluProviderLabel: String,
    luluPresetOptions: List<LuluBookPresetOption>,
    availableTrimSizes: List<String>,
    selectedTrimSize: String,
    onSelectedTrimSizeChange: (String) -> Unit,
    onClearLuluQuote: () -> Unit,
    availableBindings: List<String>,
    selectedBinding: String,
    onSelectedBindingChange: (String) -> Unit,
    availableInteriorTypes: List<String>,
    selectedInteriorType: String,
    onSelectedInteriorTypeChange: (String) -> Unit,
    availablePrintQualities: List<String>,
    selectedPrintQuality: String,
    onSelectedPrintQualityChange: (String) -> Unit,
    availableCoverFinishes: List<String>,
    selectedCoverFinish: String,
    onSelectedCoverFinishChange: (String) -> Unit,
    selectedLuluPreset: LuluBookPresetOption?,
    frontCoverPrompt: String,
    onFrontCoverPromptChange: (String) -> Unit,
    backCoverPrompt: String,
    onBackCoverPromptChange: (String) -> Unit,
    coverAssets: List<RemoteCoverAsset>,
    selectedTrimAspectRatio: Float,
    coverBackgroundColorId: String,
    frontCoverImage: RemoteCoverAsset?,
    frontCoverImageScale: Float,
    frontCoverImageRotationDeg: Float,
    onFrontCoverImageScaleChange: (Float) -> Unit,
    onFrontCoverImageRotationDegChange: (Float) -> Unit,
    frontTitleText: String,
    onFrontTitleTextChange: (String) -> Unit,
    frontTitleX: Float,
    frontTitleY: Float,
    onFrontTitleXChange: (Float) -> Unit,
    onFrontTitleYChange: (Float) -> Unit,
    frontFontId: String,
    onFrontFontIdChange: (String) -> Unit,
    frontTitleFontSize: Float,
    onFrontTitleFontSizeChange: (Float) -> Unit,
    frontTextColorId: String,
    onFrontTextColorIdChange: (String) -> Unit,
    frontSubtitleText: String,
    onFrontSubtitleTextChange: (String) -> Unit,
    frontSubtitleX: Float,
    frontSubtitleY: Float,
    onFrontSubtitleXChange: (Float) -> Unit,
    onFrontSubtitleYChange: (Float) -> Unit,
    accentFontId: String,
    onAccentFontIdChange: (String) -> Unit,
    frontSubtitleFontSize: Float,
    onFrontSubtitleFontSizeChange: (Float) -> Unit,
    frontAuthorText: String,
    onFrontAuthorTextChange: (String) -> Unit,
    frontAuthorX: Float,
    frontAuthorY: Float,
    onFrontAuthorXChange: (Float) -> Unit,
    onFrontAuthorYChange: (Float) -> Unit,
    frontAuthorFontSize: Float,
    onFrontAuthorFontSizeChange: (Float) -> Unit,
    backCoverImage: RemoteCoverAsset?,
    backCoverImageScale: Float,
    backCoverImageRotationDeg: Float,
    onBackCoverImageScaleChange: (Float) -> Unit,
    onBackCoverImageRotationDegChange: (Float) -> Unit,
    backHeadingText: String,
    onBackHeadingTextChange: (String) -> Unit,
    backHeadingX: Float,
    backHeadingY: Float,
    onBackHeadingXChange: (Float) -> Unit,
    onBackHeadingYChange: (Float) -> Unit,
    backHeadingFontSize: Float,
    onBackHeadingFontSizeChange: (Float) -> Unit,
    backTextColorId: String,
    onBackTextColorIdChange: (String) -> Unit,
    backBlurbText: String,
    onBackBlurbTextChange: (String) -> Unit,
    backBlurbX: Float,
    backBlurbY: Float,
    onBackBlurbXChange: (Float) -> Unit,
    onBackBlurbYChange: (Float) -> Unit,
    backFontId: String,
    onBackFontIdChange: (String) -> Unit,
    backBlurbFontSize: Float,
    onBackBlurbFontSizeChange: (Float) -> Unit,
    backFooterText: String,
    onBackFooterTextChange: (String) -> Unit,
    backFooterX: Float,
    backFooterY: Float,
    onBackFooterXChange: (Float) -> Unit,
    onBackFooterYChange: (Float) -> Unit,
    backFooterFontSize: Float,
    onBackFooterFontSizeChange: (Float) -> Unit,
    onCoverBackgroundColorIdChange: (String) -> Unit,
    shippingName: String,
    onShippingNameChange: (String) -> Unit,
    shippingStreet1: String,
    onShippingStreet1Change: (String) -> Unit,
    shippingStreet2: String,
    onShippingStreet2Change: (String) -> Unit,
    luluQuantityText: String,
    luluPageCountText: String,
    luluFrontCoverImageId: String,
    luluBackCoverImageId: String,
    spineFontSize: Float,
    backTextColorHex: String,
    coverBackgroundHex: String,
    luluFormMessage: String,
    luluBookQuote: LuluQuoteResult?,
    onRefreshLuluFormats: () -> Unit,
    luluProviderProductCodeLabel: String,
    onRefreshCoverAssets: () -> Unit,
    onFrontCoverImageIdChange: (String) -> Unit,
    onBackCoverImageIdChange: (String) -> Unit,
    onUploadCoverAsset: (String) -> Unit,
    onGenerateCoverAsset: (String, String) -> Unit,
    onDeleteCoverAsset: (String) -> Unit,
    shippingCity: String,
    onShippingCityChange: (String) -> Unit,
    shippingStateCode: String,
    onShippingStateCodeChange: (String) -> Unit,
    shippingPostalCode: String,
    onShippingPostalCodeChange: (String) -> Unit,
    shippingCountryCode: String,
    onShippingCountryCodeChange: (String) -> Unit,
    shippingPhoneNumber: String,
    onShippingPhoneNumberChange: (String) -> Unit,
    shippingEmail: String,
    onShippingEmailChange: (String) -> Unit,
    onLuluQuantityTextChange: (String) -> Unit,
    onLuluPageCountTextChange: (String) -> Unit,
    availableShippingLevels: List<LuluShippingLevelOption>,
    selectedShippingLevel: String,
    onShippingLevelChange: (String) -> Unit,
    frontTextColorHex: String,
    isBusy: Boolean,
    onFormMessageChange: (String) -> Unit,
    onQuoteBook: (String, String, Int, String, Int) -> Unit,
    selectedFullDraft: ManuscriptVersionEntity?,
    onOrderBook: (String, String, Int, String, Int, Map<String, Any>?) -> Unit,
) {
    // The publish route can outlive its draft (deleted elsewhere); the form needs one to send.
    if (selectedFullDraft == null) {
        // For a missing draft nothing else is composed, so none of the callbacks can fire.
        EmptyState("This full draft is no longer available.")
        return
    }
    // Mostly a one-to-one hand-off, though some names differ on the receiving side:
    // luluProviderLabel becomes printProviderLabel, shippingPostalCode becomes shippingPostcode
    // and selectedShippingLevel becomes luluShippingLevel. The form message callback turns a null
    // message into an empty string before it reaches onFormMessageChange. The built object is then
    // drawn by calling its Content inside this column scope.
    DraftPublishColumnContent(
        printActionBusy = printActionBusy,
        busyMessage = busyMessage,
        publishStatusVisible = publishStatusVisible,
        status = status,
        printProviderLabel = luluProviderLabel,
        providerProductCodeLabel = luluProviderProductCodeLabel,
        availableLuluPresets = luluPresetOptions,
        luluBookQuote = luluBookQuote,
        luluFormMessage = luluFormMessage,
        selectedLuluPreset = selectedLuluPreset,
        trimSizeOptions = availableTrimSizes,
        selectedLuluTrimSize = selectedTrimSize,
        onSelectedLuluTrimSizeChange = onSelectedTrimSizeChange,
        bindingOptions = availableBindings,
        selectedLuluBinding = selectedBinding,
        onSelectedLuluBindingChange = onSelectedBindingChange,
        interiorTypeOptions = availableInteriorTypes,
        selectedLuluInteriorType = selectedInteriorType,
        onSelectedLuluInteriorTypeChange = onSelectedInteriorTypeChange,
        printQualityOptions = availablePrintQualities,
        selectedLuluPrintQuality = selectedPrintQuality,
        onSelectedLuluPrintQualityChange = onSelectedPrintQualityChange,
        coverFinishOptions = availableCoverFinishes,
        selectedLuluCoverFinish = selectedCoverFinish,
        onSelectedLuluCoverFinishChange = onSelectedCoverFinishChange,
        onRefreshFormats = onRefreshLuluFormats,
        coverAssets = coverAssets,
        onRefreshCoverAssets = onRefreshCoverAssets,
        onFrontCoverImageIdChange = onFrontCoverImageIdChange,
        onBackCoverImageIdChange = onBackCoverImageIdChange,
        onFrontCoverImageScaleChange = onFrontCoverImageScaleChange,
        onFrontCoverImageRotationDegChange = onFrontCoverImageRotationDegChange,
        onBackCoverImageScaleChange = onBackCoverImageScaleChange,
        onBackCoverImageRotationDegChange = onBackCoverImageRotationDegChange,
        frontCoverPrompt = frontCoverPrompt,
        onFrontCoverPromptChange = onFrontCoverPromptChange,
        backCoverPrompt = backCoverPrompt,
        onBackCoverPromptChange = onBackCoverPromptChange,
        frontCoverImage = frontCoverImage,
        backCoverImage = backCoverImage,
        frontCoverImageScale = frontCoverImageScale,
        backCoverImageScale = backCoverImageScale,
        frontCoverImageRotationDeg = frontCoverImageRotationDeg,
        backCoverImageRotationDeg = backCoverImageRotationDeg,
        selectedTrimAspectRatio = selectedTrimAspectRatio,
        frontTitleText = frontTitleText,
        onFrontTitleTextChange = onFrontTitleTextChange,
        frontTitleX = frontTitleX,
        frontTitleY = frontTitleY,
        onFrontTitleXChange = onFrontTitleXChange,
        onFrontTitleYChange = onFrontTitleYChange,
        frontFontId = frontFontId,
        onFrontFontIdChange = onFrontFontIdChange,
        frontTitleFontSize = frontTitleFontSize,
        onFrontTitleFontSizeChange = onFrontTitleFontSizeChange,
        frontTextColorId = frontTextColorId,
        onFrontTextColorIdChange = onFrontTextColorIdChange,
        frontSubtitleText = frontSubtitleText,
        onFrontSubtitleTextChange = onFrontSubtitleTextChange,
        frontSubtitleX = frontSubtitleX,
        frontSubtitleY = frontSubtitleY,
        onFrontSubtitleXChange = onFrontSubtitleXChange,
        onFrontSubtitleYChange = onFrontSubtitleYChange,
        accentFontId = accentFontId,
        onAccentFontIdChange = onAccentFontIdChange,
        frontSubtitleFontSize = frontSubtitleFontSize,
        onFrontSubtitleFontSizeChange = onFrontSubtitleFontSizeChange,
        frontAuthorText = frontAuthorText,
        onFrontAuthorTextChange = onFrontAuthorTextChange,
        frontAuthorX = frontAuthorX,
        frontAuthorY = frontAuthorY,
        onFrontAuthorXChange = onFrontAuthorXChange,
        onFrontAuthorYChange = onFrontAuthorYChange,
        frontAuthorFontSize = frontAuthorFontSize,
        onFrontAuthorFontSizeChange = onFrontAuthorFontSizeChange,
        backHeadingText = backHeadingText,
        onBackHeadingTextChange = onBackHeadingTextChange,
        backHeadingX = backHeadingX,
        backHeadingY = backHeadingY,
        onBackHeadingXChange = onBackHeadingXChange,
        onBackHeadingYChange = onBackHeadingYChange,
        backHeadingFontSize = backHeadingFontSize,
        onBackHeadingFontSizeChange = onBackHeadingFontSizeChange,
        backTextColorId = backTextColorId,
        onBackTextColorIdChange = onBackTextColorIdChange,
        backBlurbText = backBlurbText,
        onBackBlurbTextChange = onBackBlurbTextChange,
        backBlurbX = backBlurbX,
        backBlurbY = backBlurbY,
        onBackBlurbXChange = onBackBlurbXChange,
        onBackBlurbYChange = onBackBlurbYChange,
        backFontId = backFontId,
        onBackFontIdChange = onBackFontIdChange,
        backBlurbFontSize = backBlurbFontSize,
        onBackBlurbFontSizeChange = onBackBlurbFontSizeChange,
        backFooterText = backFooterText,
        onBackFooterTextChange = onBackFooterTextChange,
        backFooterX = backFooterX,
        backFooterY = backFooterY,
        onBackFooterXChange = onBackFooterXChange,
        onBackFooterYChange = onBackFooterYChange,
        backFooterFontSize = backFooterFontSize,
        onBackFooterFontSizeChange = onBackFooterFontSizeChange,
        coverBackgroundColorId = coverBackgroundColorId,
        onCoverBackgroundColorIdChange = onCoverBackgroundColorIdChange,
        shippingName = shippingName,
        onShippingNameChange = onShippingNameChange,
        shippingStreet1 = shippingStreet1,
        onShippingStreet1Change = onShippingStreet1Change,
        shippingStreet2 = shippingStreet2,
        onShippingStreet2Change = onShippingStreet2Change,
        shippingCity = shippingCity,
        onShippingCityChange = onShippingCityChange,
        shippingStateCode = shippingStateCode,
        onShippingStateCodeChange = onShippingStateCodeChange,
        shippingPostcode = shippingPostalCode,
        onShippingPostcodeChange = onShippingPostalCodeChange,
        shippingCountryCode = shippingCountryCode,
        onShippingCountryCodeChange = onShippingCountryCodeChange,
        shippingPhoneNumber = shippingPhoneNumber,
        onShippingPhoneNumberChange = onShippingPhoneNumberChange,
        shippingEmail = shippingEmail,
        onShippingEmailChange = onShippingEmailChange,
        luluQuantityText = luluQuantityText,
        onLuluQuantityTextChange = onLuluQuantityTextChange,
        luluPageCountText = luluPageCountText,
        onLuluPageCountTextChange = onLuluPageCountTextChange,
        availableShippingLevels = availableShippingLevels,
        luluShippingLevel = selectedShippingLevel,
        onLuluShippingLevelChange = onShippingLevelChange,
        frontCoverImageId = luluFrontCoverImageId,
        backCoverImageId = luluBackCoverImageId,
        spineFontSize = spineFontSize,
        frontTextColorHex = frontTextColorHex,
        backTextColorHex = backTextColorHex,
        coverBackgroundHex = coverBackgroundHex,
        isBusy = isBusy,
        onLuluFormMessageChange = { message -> onFormMessageChange(message.orEmpty()) },
        onDeleteCoverAsset = onDeleteCoverAsset,
        onUploadCoverAsset = onUploadCoverAsset,
        onGenerateCoverAsset = onGenerateCoverAsset,
        onQuoteBook = { manuscriptId, presetId, quantity, level, pageCount ->
            onQuoteBook(manuscriptId, presetId, quantity, level, pageCount ?: 0)
        },
        onClearQuote = onClearLuluQuote,
        selectedFullDraft = selectedFullDraft,
        onOrderBook = { manuscriptId, presetId, quantity, level, pageCount, coverDesign ->
            @Suppress("UNCHECKED_CAST")
            onOrderBook(manuscriptId, presetId, quantity, level, pageCount ?: 0, coverDesign as Map<String, Any>)
        },
    ).run { Content() }
}
