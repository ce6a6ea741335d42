package com.bravonor.biographer.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

// Launchers that start the Lulu book, quote, cover upload, cover generation and cover
// deletion work on the IO dispatcher and report any failure through the status flow.
class MainViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Starts as "Ready"; the launchers below write to it only when their work fails.
     */
    private val _status = MutableStateFlow("Ready")

    fun refreshLuluBookOptions(silent: Boolean = false) {
        // Launched in viewModelScope, so the work is cancelled once this ViewModel is cleared, and
        // it runs on the IO dispatcher to keep network and file work off the main thread.
        viewModelScope.launch(Dispatchers.IO) {
            val result = runWithProgress("Refreshing print presets...") {
                refreshLuluBookOptionsBody(silent)
            }
            // Only a failed Result writes the status here. On success this launcher leaves _status
            // untouched.
            result.exceptionOrNull()?.let { _status.value = "Lulu book options failed: ${it.message}" }
        }
    }

    /**
     * Every field is forwarded unchanged; any checking of quantity, address or the page-count
     * override is left to quoteLuluBoundBookBody.
     */
    fun quoteLuluBoundBook(
        manuscriptId: String,
        bookPresetId: String,
        quantity: Int,
        shippingOption: String,
        shippingName: String,
        street1: String,
        street2: String,
        city: String,
        stateCode: String,
        postcode: String,
        countryCode: String,
        phoneNumber: String,
        email: String,
        pageCountOverride: Int?
    ) {
        viewModelScope.launch(Dispatchers.IO) {
            val result = runWithProgress("Getting print quote...") {
                quoteLuluBoundBookBody(
                    manuscriptId = manuscriptId,
                    bookPresetId = bookPresetId,
                    quantity = quantity,
                    shippingOption = shippingOption,
                    shippingName = shippingName,
                    street1 = street1,
                    street2 = street2,
                    city = city,
                    stateCode = stateCode,
                    postcode = postcode,
                    countryCode = countryCode,
                    phoneNumber = phoneNumber,
                    email = email,
                    pageCountOverride = pageCountOverride
                )
            }
            result.exceptionOrNull()?.let { _status.value = "Print quote failed: ${it.message}" }
        }
    }

    /**
     * Takes only a name, city and country, unlike the Lulu variant, which needs a full address and
     * a preset.
     */
    fun orderBoundBook(
        shippingName: String,
        shippingCity: String,
        shippingCountry: String
    ) {
        viewModelScope.launch(Dispatchers.IO) {
            val result = runWithProgress("Creating bound-book order...") {
                orderBoundBookBody(shippingName, shippingCity, shippingCountry)
            }
            result.exceptionOrNull()?.let { _status.value = "Bound-book order failed: ${it.message}" }
        }
    }

    /**
     * coverDesign defaults to null, so callers without a design can omit it. Like
     * pageCountOverride, it is passed through as given.
     */
    fun orderBoundBookLulu(
        manuscriptId: String,
        bookPresetId: String,
        quantity: Int,
        shippingOption: String,
        shippingName: String,
        street1: String,
        street2: String,
        city: String,
        stateCode: String,
        postcode: String,
        countryCode: String,
        phoneNumber: String,
        email: String,
        pageCountOverride: Int?,
        coverDesign: Map<String, Any>? = null
    ) {
        viewModelScope.launch(Dispatchers.IO) {
            val result = runWithProgress("Creating print order...") {
                orderBoundBookLuluBody(
                    manuscriptId = manuscriptId,
                    bookPresetId = bookPresetId,
                    quantity = quantity,
                    shippingOption = shippingOption,
                    shippingName = shippingName,
                    street1 = street1,
                    street2 = street2,
                    city = city,
                    stateCode = stateCode,
                    postcode = postcode,
                    countryCode = countryCode,
                    phoneNumber = phoneNumber,
                    email = email,
                    pageCountOverride = pageCountOverride,
                    coverDesign = coverDesign
                )
            }
            result.exceptionOrNull()?.let { _status.value = "Print order failed: ${it.message}" }
        }
    }

    /**
     * The file is handed to the body as is. Whether it exists or is readable is not checked here.
     */
    fun uploadCoverAsset(imageFile: File) {
        viewModelScope.launch(Dispatchers.IO) {
            val result = runWithProgress("Uploading cover asset...") { uploadCoverAssetBody(imageFile) }
            result.exceptionOrNull()?.let { _status.value = "Cover upload failed: ${it.message}" }
        }
    }

    fun generateCoverAsset(prompt: String) {
        viewModelScope.launch(Dispatchers.IO) {
            val result = runWithProgress("Generating cover asset...") { generateCoverAssetBody(prompt) }
            result.exceptionOrNull()?.let { _status.value = "Cover generation failed: ${it.message}" }
        }
    }

    /**
     * Each call launches its own coroutine, so two deletes of the same assetId can run at once.
     */
    fun deleteCoverAsset(assetId: String) {
        viewModelScope.launch(Dispatchers.IO) {
            val result = runWithProgress("Deleting cover asset...") { deleteCoverAssetBody(assetId) }
            result.exceptionOrNull()?.let { _status.value = "Delete cover asset failed: ${it.message}" }
        }
    }

}
