package com.bravonor.biographer.data

import com.bravonor.biographer.network.BiographerApi
import com.bravonor.biographer.network.CoverAssetsResponse
import com.bravonor.biographer.network.EnqueueJobResponse
import com.bravonor.biographer.network.GenerateChapterRequest
import com.bravonor.biographer.network.GenerateCoverAssetRequest
import com.bravonor.biographer.network.GenerateFullDraftRequest
import com.bravonor.biographer.network.LuluBookOptionsResponse
import com.bravonor.biographer.network.LuluQuoteBookRequest
import com.bravonor.biographer.network.LuluQuoteBookResponse
import com.bravonor.biographer.network.OrderBookRequest
import com.bravonor.biographer.network.RemoteCoverAsset

import java.io.File
import java.util.Locale

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody

class BiographerRepository(
    private val api: BiographerApi,
) {

    suspend fun generateChapter(chapterKey: String): EnqueueJobResponse = withAuth {
        api.generateChapter(
            GenerateChapterRequest(
                chapterKey = chapterKey,
                languageMode = getPreferredLanguageMode(),
            ),
        )
    }

    suspend fun generateFullDraft(): EnqueueJobResponse = withAuth {
        api.generateFullDraft(GenerateFullDraftRequest(languageMode = getPreferredLanguageMode()))
    }

    suspend fun getCoverAssets(): CoverAssetsResponse = withAuth {
        api.getCoverAssets()
    }

    suspend fun uploadCoverAsset(file: File): Result<Unit> = withAuth {
        // Failures from building the multipart part or from the upload call come back as
        // Result.failure instead of being thrown to the caller.
        runCatching {
            val mediaType = "image/*".toMediaTypeOrNull()
            val requestBody = file.asRequestBody(mediaType)
            val filePart = MultipartBody.Part.createFormData("file", file.name, requestBody)
            api.uploadCoverAsset(filePart)
            // The upload response is discarded, so success carries only Unit.
            Unit
        }
    }

    suspend fun generateCoverAsset(prompt: String): RemoteCoverAsset = withAuth {
        api.generateCoverAsset(GenerateCoverAssetRequest(prompt = prompt))
    }

    suspend fun deleteCoverAsset(assetId: String): Map<String, Any> = withAuth {
        api.deleteCoverAsset(assetId)
    }

    suspend fun getLuluBookOptions(): LuluBookOptionsResponse = withAuth {
        api.getLuluBookOptions()
    }

    suspend fun quoteLuluBoundBook(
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
    ): LuluQuoteBookResponse = withAuth {
        // Inputs are normalized before quoting: a blank manuscriptId, street2 or email is sent as
        // null, quantity below 1 becomes 1 (0 or -3 both quote 1 copy), and the shipping option
        // and country code are upper-cased with Locale.US so the result does not depend on the
        // device locale.
        api.quoteLuluBook(
            LuluQuoteBookRequest(
                manuscriptId = manuscriptId.trim().ifBlank { null },
                bookPresetId = bookPresetId.trim(),
                quantity = quantity.coerceAtLeast(1),
                pageCountOverride = pageCountOverride,
                shippingOption = shippingOption.trim().uppercase(Locale.US),
                shippingAddress = mapOf(
                    "name" to shippingName.trim(),
                    "street1" to street1.trim(),
                    "street2" to street2.trim().ifBlank { null },
                    "city" to city.trim(),
                    "stateCode" to stateCode.trim(),
                    "postcode" to postcode.trim(),
                    "countryCode" to countryCode.trim().uppercase(Locale.US),
                    "phoneNumber" to phoneNumber.trim(),
                    "email" to email.trim().ifBlank { null },
                ),
            ),
        )
    }

    suspend fun orderBoundBook(
        shippingName: String,
        shippingCity: String,
        shippingCountry: String,
    ) = withAuth {
        val languageMode = getPreferredLanguageMode()
        // Trim size and binding are always 6x9 hardcover here; the shipping fields are trimmed but
        // never checked for blank.
        api.orderBoundBook(
            OrderBookRequest(
                languageMode = languageMode,
                format = mapOf(
                    "trim_size" to "6x9",
                    "binding" to "hardcover",
                ),
                shipping = mapOf(
                    "full_name" to shippingName.trim(),
                    "city" to shippingCity.trim(),
                    "country" to shippingCountry.trim(),
                ),
            ),
        )
        // This runs only if the order call returns without throwing, and its value becomes the
        // result of orderBoundBook, since the lambda's last expression is returned.
        refreshRemoteSnapshot()
    }

}
