/*
 * Lays out the publish screen for one manuscript. It collects the view model's format options,
 * price quote, cover assets, busy and status values and manuscript list, and keeps every
 * cover-design, shipping and order field in state remembered here. On entry it clears any earlier
 * quote and asks the view model to load format options and cover assets. Each format dimension
 * shows the first preset's value until the user picks one, and the first preset that fits all five
 * picks becomes the selected preset. All values and change callbacks go to
 * DraftPublishItemContent, whose quote and order callbacks call the view model with the shipping
 * fields held here.
 */
package com.bravonor.biographer.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.bravonor.biographer.rememberImagePicker
import com.bravonor.biographer.viewmodel.MainViewModel
import kotlinx.coroutines.Dispatchers

/**
 * Finds two numbers, each with an optional decimal part, joined by x, X or × with optional spaces
 * around it. Because find scans the whole string, text before or after is ignored, so "8.5 x 11
 * in" gives 8.5 and 11.
 */
private val trimSizePattern = Regex("""(\d+(?:\.\d+)?)\s*[xX×]\s*(\d+(?:\.\d+)?)""")

/** Width over height of a trim size such as "6x9" or "0600X0900"; 6:9 when it cannot be read. */
private fun trimAspectRatio(trimSize: String): Float {
    // No match, as for the empty selection before any preset has loaded, gives 6/9, about 0.667.
    val match = trimSizePattern.find(trimSize) ?: return 6f / 9f
    // Leading zeros vanish in toFloat, so "0600X0900" gives 600 and 900 and a ratio of 600 / 900 ≈
    // 0.667, the same as "6x9".
    val (width, height) = match.destructured
    return width.toFloat() / height.toFloat()
}

/** A preset field that is unset, or an option not chosen, matches anything. */
private fun fits(value: String?, selected: String) =
    value.isNullOrBlank() || selected.isBlank() || value.equals(selected, ignoreCase = true)

/** The options of one format dimension: the server's list, else those its presets use. */
private fun dimensionOptions(listed: List<String>?, fromPresets: List<String?>): List<String> =
    listed?.takeIf { it.isNotEmpty() } ?: fromPresets.filterNotNull().distinct()

/**
 * The manuscriptId only picks selectedFullDraft from the manuscript list, and onBack is run by the
 * Back button. Every field below lives in remember, so it lasts only while this screen stays in
 * the composition and starts from its defaults again on the next visit.
 */
@Composable
internal fun DraftPublishScreen(viewModel: MainViewModel, manuscriptId: String, onBack: () -> Unit) {
    // Each view-model flow is collected with Dispatchers.Main as its context. Any new value
    // recomposes the screen, which recomputes the derived selections below.
    val options by viewModel.luluBookOptions.collectAsState(Dispatchers.Main)
    val quote by viewModel.luluBookQuote.collectAsState(Dispatchers.Main)
    val coverAssets by viewModel.coverAssets.collectAsState(Dispatchers.Main)
    val isBusy by viewModel.isBusy.collectAsState(Dispatchers.Main)
    val busyMessage by viewModel.busyMessage.collectAsState(Dispatchers.Main)
    val status by viewModel.status.collectAsState(Dispatchers.Main)
    val manuscripts by viewModel.manuscripts.collectAsState(Dispatchers.Main)
    // Keyed on Unit, this runs once each time the screen enters the composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        // The form below starts empty, so a quote from an earlier visit is not shown as its own.
        viewModel.clearLuluQuote()
        // Format options and cover assets feed the pickers below; the Refresh callbacks further
        // down call the refresh methods instead.
        viewModel.loadLuluBookOptionsIfNeeded()
        viewModel.loadCoverAssetsIfNeeded()
    }
    // The picker is made once here so the upload callback only has to launch it; each image the
    // user picks is handed to uploadCoverAsset.
    val coverPicker = rememberImagePicker { viewModel.uploadCoverAsset(it) }

    // An empty string means the user has not picked this format dimension yet; the selected values
    // below then fall back to the first preset's value.
    var trimSize by remember { mutableStateOf("") }
    var binding by remember { mutableStateOf("") }
    var interiorType by remember { mutableStateOf("") }
    var printQuality by remember { mutableStateOf("") }
    var coverFinish by remember { mutableStateOf("") }
    var frontCoverPrompt by remember { mutableStateOf("") }
    var backCoverPrompt by remember { mutableStateOf("") }
    // An empty id matches no asset in coverAssets, so no front or back image is passed on until
    // one is chosen.
    var frontCoverImageId by remember { mutableStateOf("") }
    var backCoverImageId by remember { mutableStateOf("") }
    // A scale of 1 and a rotation of 0 degrees leave a chosen image as it is.
    var frontCoverImageScale by remember { mutableFloatStateOf(1f) }
    var frontCoverImageRotationDeg by remember { mutableFloatStateOf(0f) }
    var backCoverImageScale by remember { mutableFloatStateOf(1f) }
    var backCoverImageRotationDeg by remember { mutableFloatStateOf(0f) }
    // Colors and fonts are held as ids. The color ids are turned into hex strings by
    // coverColorHexById when passed down, while font ids go down unchanged.
    var coverBackgroundColorId by remember { mutableStateOf("ivory") }
    var frontTextColorId by remember { mutableStateOf("charcoal") }
    var backTextColorId by remember { mutableStateOf("charcoal") }
    var frontFontId by remember { mutableStateOf("serif") }
    var accentFontId by remember { mutableStateOf("sans") }
    var backFontId by remember { mutableStateOf("serif") }
    var frontTitleText by remember { mutableStateOf("") }
    // Each cover text element has its own X, Y and font size. X and Y start between 0 and 1, the
    // three front elements share X 0.08 and are ordered by rising Y, and sizes fall from title to
    // author.
    var frontTitleX by remember { mutableFloatStateOf(0.08f) }
    var frontTitleY by remember { mutableFloatStateOf(0.12f) }
    var frontTitleFontSize by remember { mutableFloatStateOf(32f) }
    var frontSubtitleText by remember { mutableStateOf("") }
    var frontSubtitleX by remember { mutableFloatStateOf(0.08f) }
    var frontSubtitleY by remember { mutableFloatStateOf(0.3f) }
    var frontSubtitleFontSize by remember { mutableFloatStateOf(16f) }
    var frontAuthorText by remember { mutableStateOf("") }
    var frontAuthorX by remember { mutableFloatStateOf(0.08f) }
    var frontAuthorY by remember { mutableFloatStateOf(0.85f) }
    var frontAuthorFontSize by remember { mutableFloatStateOf(14f) }
    var backHeadingText by remember { mutableStateOf("") }
    var backHeadingX by remember { mutableFloatStateOf(0.08f) }
    var backHeadingY by remember { mutableFloatStateOf(0.1f) }
    var backHeadingFontSize by remember { mutableFloatStateOf(20f) }
    var backBlurbText by remember { mutableStateOf("") }
    var backBlurbX by remember { mutableFloatStateOf(0.08f) }
    var backBlurbY by remember { mutableFloatStateOf(0.25f) }
    var backBlurbFontSize by remember { mutableFloatStateOf(12f) }
    var backFooterText by remember { mutableStateOf("") }
    var backFooterX by remember { mutableFloatStateOf(0.08f) }
    var backFooterY by remember { mutableFloatStateOf(0.9f) }
    var backFooterFontSize by remember { mutableFloatStateOf(10f) }
    // The shipping fields are passed down for editing, and the quote and order lambdas below read
    // them again when they run. A quote or order therefore uses the address as it stands at that
    // moment.
    var shippingName by remember { mutableStateOf("") }
    var shippingStreet1 by remember { mutableStateOf("") }
    var shippingStreet2 by remember { mutableStateOf("") }
    var shippingCity by remember { mutableStateOf("") }
    var shippingStateCode by remember { mutableStateOf("") }
    var shippingPostcode by remember { mutableStateOf("") }
    var shippingCountryCode by remember { mutableStateOf("") }
    var shippingPhoneNumber by remember { mutableStateOf("") }
    var shippingEmail by remember { mutableStateOf("") }
    // Quantity and page count stay as raw text here; the quote and order callbacks receive them as
    // numbers. Quantity starts at "1" and page count starts empty.
    var luluQuantityText by remember { mutableStateOf("1") }
    var luluPageCountText by remember { mutableStateOf("") }
    // Blank means no level has been picked; shippingLevel below then falls back to the server's
    // default level.
    var luluShippingLevel by remember { mutableStateOf("") }
    // Owned here but written only by the content, through onLuluFormMessageChange.
    var luluFormMessage by remember { mutableStateOf("") }

    // Gson can leave absent lists null, hence the orEmpty calls on non-null types.
    val presets = options?.bookPresets.orEmpty()
    // Null when the server sends no dimension lists, in which case each dimension's options come
    // from the values its presets use.
    val dimensions = options?.selectionDimensions
    // Example: if the first preset has trimSize "6x9" and a null binding, the selected trim size
    // is "6x9" and the selected binding is "", which fits every preset's binding. With no presets,
    // all five selections are empty.
    val firstPreset = presets.firstOrNull()
    // Until an option is picked, each dimension shows the first preset's value.
    val selectedTrimSize = trimSize.ifBlank { firstPreset?.trimSize.orEmpty() }
    val selectedBinding = binding.ifBlank { firstPreset?.binding.orEmpty() }
    val selectedInteriorType = interiorType.ifBlank { firstPreset?.interiorType.orEmpty() }
    val selectedPrintQuality = printQuality.ifBlank { firstPreset?.printQuality.orEmpty() }
    val selectedCoverFinish = coverFinish.ifBlank { firstPreset?.coverFinish.orEmpty() }
    // The selected preset is the first one, in server order, whose five fields each fit the
    // selection. A null or blank field, or an empty selection, matches anything, and text is
    // compared without case. Example: with picks "6x9" and "Hardcover", a preset with "6X9" and
    // "Paperback" fails on binding, while a later one with "6x9" and no binding fits. When nothing
    // fits, null goes down as selectedLuluPreset.
    val selectedPreset = presets.firstOrNull {
        fits(it.trimSize, selectedTrimSize) && fits(it.binding, selectedBinding) &&
            fits(it.interiorType, selectedInteriorType) && fits(it.printQuality, selectedPrintQuality) &&
            fits(it.coverFinish, selectedCoverFinish)
    }
    // A non-blank provider name from the options is formatted by formatLuluOptionLabel; when it is
    // absent or blank the fixed default label is used. The label also prefixes the product code
    // label.
    val providerLabel = options?.provider?.takeIf { it.isNotBlank() }?.let(::formatLuluOptionLabel) ?: "Lulu"
    // The picked level wins; otherwise the server's default is used, or an empty string when
    // options have not loaded.
    val shippingLevel = luluShippingLevel.ifBlank { options?.defaultShippingLevel.orEmpty() }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Header and Back button share one list item, so they scroll away together.
        item {
            ScreenHeader("Publish", "Design the cover and order a printed copy of this full draft.")
            PressableTextButton(onClick = onBack) { Text("Back") }
        }
        // DraftPublishItemContent returns a function that is applied to this item's scope with
        // (this); the form is built only when that call runs.
        item {
            // Each option list goes through dimensionOptions, and the preview ratio is recomputed
            // from the selected trim size on every recomposition. Cover images are found by id in
            // coverAssets, so an id whose asset is gone from the list yields no image. The spine
            // font size is fixed at 12, isBusy feeds both printActionBusy and isBusy, and the
            // status is shown only when not blank.
            DraftPublishItemContent(
                printActionBusy = isBusy,
                busyMessage = busyMessage,
                publishStatusVisible = status.isNotBlank(),
                status = status,
                printProviderLabel = providerLabel,
                availableLuluPresets = presets,
                trimSizeOptions = dimensionOptions(dimensions?.trimSizes, presets.map { it.trimSize }),
                selectedLuluTrimSize = selectedTrimSize,
                onSelectedLuluTrimSizeChange = { trimSize = it },
                onClearQuote = { viewModel.clearLuluQuote() },
                bindingOptions = dimensionOptions(dimensions?.bindings, presets.map { it.binding }),
                selectedLuluBinding = selectedBinding,
                onSelectedLuluBindingChange = { binding = it },
                interiorTypeOptions = dimensionOptions(dimensions?.interiorTypes, presets.map { it.interiorType }),
                selectedLuluInteriorType = selectedInteriorType,
                onSelectedLuluInteriorTypeChange = { interiorType = it },
                printQualityOptions = dimensionOptions(dimensions?.printQualities, presets.map { it.printQuality }),
                selectedLuluPrintQuality = selectedPrintQuality,
                onSelectedLuluPrintQualityChange = { printQuality = it },
                coverFinishOptions = dimensionOptions(dimensions?.coverFinishes, presets.map { it.coverFinish }),
                selectedLuluCoverFinish = selectedCoverFinish,
                onSelectedLuluCoverFinishChange = { coverFinish = it },
                selectedLuluPreset = selectedPreset,
                frontCoverPrompt = frontCoverPrompt,
                onFrontCoverPromptChange = { frontCoverPrompt = it },
                backCoverPrompt = backCoverPrompt,
                onBackCoverPromptChange = { backCoverPrompt = it },
                coverAssets = coverAssets,
                selectedTrimAspectRatio = trimAspectRatio(selectedTrimSize),
                coverBackgroundColorId = coverBackgroundColorId,
                frontCoverImage = coverAssets.firstOrNull { it.id == frontCoverImageId },
                frontCoverImageScale = frontCoverImageScale,
                frontCoverImageRotationDeg = frontCoverImageRotationDeg,
                onFrontCoverImageScaleChange = { frontCoverImageScale = it },
                onFrontCoverImageRotationDegChange = { frontCoverImageRotationDeg = it },
                frontTitleText = frontTitleText,
                onFrontTitleTextChange = { frontTitleText = it },
                frontTitleX = frontTitleX,
                frontTitleY = frontTitleY,
                onFrontTitleXChange = { frontTitleX = it },
                onFrontTitleYChange = { frontTitleY = it },
                frontFontId = frontFontId,
                onFrontFontIdChange = { frontFontId = it },
                frontTitleFontSize = frontTitleFontSize,
                onFrontTitleFontSizeChange = { frontTitleFontSize = it },
                frontTextColorId = frontTextColorId,
                onFrontTextColorIdChange = { frontTextColorId = it },
                frontSubtitleText = frontSubtitleText,
                onFrontSubtitleTextChange = { frontSubtitleText = it },
                frontSubtitleX = frontSubtitleX,
                frontSubtitleY = frontSubtitleY,
                onFrontSubtitleXChange = { frontSubtitleX = it },
                onFrontSubtitleYChange = { frontSubtitleY = it },
                accentFontId = accentFontId,
                onAccentFontIdChange = { accentFontId = it },
                frontSubtitleFontSize = frontSubtitleFontSize,
                onFrontSubtitleFontSizeChange = { frontSubtitleFontSize = it },
                frontAuthorText = frontAuthorText,
                onFrontAuthorTextChange = { frontAuthorText = it },
                frontAuthorX = frontAuthorX,
                frontAuthorY = frontAuthorY,
                onFrontAuthorXChange = { frontAuthorX = it },
                onFrontAuthorYChange = { frontAuthorY = it },
                frontAuthorFontSize = frontAuthorFontSize,
                onFrontAuthorFontSizeChange = { frontAuthorFontSize = it },
                backCoverImage = coverAssets.firstOrNull { it.id == backCoverImageId },
                backCoverImageScale = backCoverImageScale,
                backCoverImageRotationDeg = backCoverImageRotationDeg,
                onBackCoverImageScaleChange = { backCoverImageScale = it },
                onBackCoverImageRotationDegChange = { backCoverImageRotationDeg = it },
                backHeadingText = backHeadingText,
                onBackHeadingTextChange = { backHeadingText = it },
                backHeadingX = backHeadingX,
                backHeadingY = backHeadingY,
                onBackHeadingXChange = { backHeadingX = it },
                onBackHeadingYChange = { backHeadingY = it },
                backHeadingFontSize = backHeadingFontSize,
                onBackHeadingFontSizeChange = { backHeadingFontSize = it },
                backTextColorId = backTextColorId,
                onBackTextColorIdChange = { backTextColorId = it },
                backBlurbText = backBlurbText,
                onBackBlurbTextChange = { backBlurbText = it },
                backBlurbX = backBlurbX,
                backBlurbY = backBlurbY,
                onBackBlurbXChange = { backBlurbX = it },
                onBackBlurbYChange = { backBlurbY = it },
                backFontId = backFontId,
                onBackFontIdChange = { backFontId = it },
                backBlurbFontSize = backBlurbFontSize,
                onBackBlurbFontSizeChange = { backBlurbFontSize = it },
                backFooterText = backFooterText,
                onBackFooterTextChange = { backFooterText = it },
                backFooterX = backFooterX,
                backFooterY = backFooterY,
                onBackFooterXChange = { backFooterX = it },
                onBackFooterYChange = { backFooterY = it },
                backFooterFontSize = backFooterFontSize,
                onBackFooterFontSizeChange = { backFooterFontSize = it },
                onCoverBackgroundColorIdChange = { coverBackgroundColorId = it },
                shippingName = shippingName,
                onShippingNameChange = { shippingName = it },
                shippingStreet1 = shippingStreet1,
                onShippingStreet1Change = { shippingStreet1 = it },
                shippingStreet2 = shippingStreet2,
                onShippingStreet2Change = { shippingStreet2 = it },
                luluQuantityText = luluQuantityText,
                luluPageCountText = luluPageCountText,
                frontCoverImageId = frontCoverImageId,
                backCoverImageId = backCoverImageId,
                spineFontSize = 12f,
                backTextColorHex = coverColorHexById(backTextColorId),
                coverBackgroundHex = coverColorHexById(coverBackgroundColorId),
                luluFormMessage = luluFormMessage,
                luluBookQuote = quote,
                onRefreshFormats = { viewModel.refreshLuluBookOptions() },
                providerProductCodeLabel = "$providerLabel product",
                onRefreshCoverAssets = { viewModel.refreshCoverAssets() },
                onFrontCoverImageIdChange = { frontCoverImageId = it },
                onBackCoverImageIdChange = { backCoverImageId = it },
                // The side ("front"/"back") is not sent: an uploaded image is picked as either.
                onUploadCoverAsset = { coverPicker.launch("image/*") },
                onGenerateCoverAsset = { prompt, _ -> viewModel.generateCoverAsset(prompt) },
                onDeleteCoverAsset = { viewModel.deleteCoverAsset(it) },
                shippingCity = shippingCity,
                onShippingCityChange = { shippingCity = it },
                shippingStateCode = shippingStateCode,
                onShippingStateCodeChange = { shippingStateCode = it },
                shippingPostcode = shippingPostcode,
                onShippingPostcodeChange = { shippingPostcode = it },
                shippingCountryCode = shippingCountryCode,
                onShippingCountryCodeChange = { shippingCountryCode = it },
                shippingPhoneNumber = shippingPhoneNumber,
                onShippingPhoneNumberChange = { shippingPhoneNumber = it },
                shippingEmail = shippingEmail,
                onShippingEmailChange = { shippingEmail = it },
                onLuluQuantityTextChange = { luluQuantityText = it },
                onLuluPageCountTextChange = { luluPageCountText = it },
                availableShippingLevels = options?.shippingLevels.orEmpty(),
                luluShippingLevel = shippingLevel,
                onLuluShippingLevelChange = { luluShippingLevel = it },
                frontTextColorHex = coverColorHexById(frontTextColorId),
                isBusy = isBusy,
                onLuluFormMessageChange = { luluFormMessage = it },
                // A page count of 0 stands for "none" (DraftPublishCardContent sends null as 0).
                onQuoteBook = { draftId, presetId, quantity, level, pageCount ->
                    viewModel.quoteLuluBoundBook(
                        draftId, presetId, quantity, level, shippingName, shippingStreet1, shippingStreet2,
                        shippingCity, shippingStateCode, shippingPostcode, shippingCountryCode,
                        shippingPhoneNumber, shippingEmail, pageCount.takeIf { it > 0 },
                    )
                },
                selectedFullDraft = manuscripts.firstOrNull { it.id == manuscriptId },
                onOrderBook = { draftId, presetId, quantity, level, pageCount, coverDesign ->
                    viewModel.orderBoundBookLulu(
                        draftId, presetId, quantity, level, shippingName, shippingStreet1, shippingStreet2,
                        shippingCity, shippingStateCode, shippingPostcode, shippingCountryCode,
                        shippingPhoneNumber, shippingEmail, pageCount.takeIf { it > 0 }, coverDesign,
                    )
                },
            )(this)
        }
    }
}
