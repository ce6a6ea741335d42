package com.bravonor.biographer.data

import android.content.Context
import com.bravonor.biographer.network.BiographerApi
import com.bravonor.biographer.network.EmptyBodyRequest
import com.bravonor.biographer.network.OrderAudiobookRequest
import com.bravonor.biographer.network.OrderBookRequest
import com.bravonor.biographer.network.PollPublishingOrdersRequest
import com.bravonor.biographer.network.PublishingOrderDownloadLinkResponse
import java.util.Locale

// Ordering and publishing-order calls run their remote work inside withAuth and,
// where they change server state, refresh the remote snapshot afterwards.
class BiographerRepository(context: Context) {
    /**
     * Only the application context is passed on, so an Activity is never held here.
     */
    private val api: BiographerApi = BackendClient(context.applicationContext).api()

    suspend fun orderBoundBookLulu(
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
        pageCountOverride: Int? = null,
        quoteSnapshot: Map<String, Any?>? = null,
        coverDesign: Map<String, Any?>? = null,
    ) {
        withAuth {
            val preferredLanguageMode = getPreferredLanguageMode()
            // A blank second street line or email is sent as null, not as an empty string.
            val deliveryAddress = mapOf(
                "name" to shippingName.trim(),
                "street1" to street1.trim(),
                "street2" to street2.trim().ifBlank { null },
                "city" to city.trim(),
                "state_code" to stateCode.trim(),
                "postcode" to postcode.trim(),
                "country_code" to countryCode.trim().uppercase(Locale.US),
                "phone_number" to phoneNumber.trim(),
                "email" to email.trim().ifBlank { null },
            )
            // Quantity is raised to at least 1, so 0 or -3 is sent as 1. Locale.US keeps
            // uppercasing stable under locales such as Turkish, where "i" would not become "I".
            val printJob = mutableMapOf<String, Any>(
                "provider" to "lulu_direct",
                "book_preset_id" to bookPresetId.trim(),
                "quantity" to quantity.coerceAtLeast(1),
                "shipping_level" to shippingOption.trim().uppercase(Locale.US),
                "title" to "My Life Story",
            )
            // A page count is sent only when positive; null, zero or a negative value leaves the
            // key out of the print job.
            if (pageCountOverride != null && pageCountOverride > 0) printJob["page_count"] = pageCountOverride
            if (quoteSnapshot != null) printJob["quote_snapshot"] = quoteSnapshot
            if (coverDesign != null) printJob["cover_design"] = coverDesign
            api.orderBoundBook(
                OrderBookRequest(
                    manuscriptId = manuscriptId.trim().ifBlank { null },
                    preferredLanguageMode = preferredLanguageMode,
                    printJob = printJob,
                    deliveryAddress = deliveryAddress,
                )
            )
            // Runs only after the order call returns without throwing, so a failed order leaves
            // the snapshot as it was.
            refreshRemoteSnapshot()
        }
    }

    suspend fun pollLuluPublishingOrderStatuses(onlyActive: Boolean = true) {
        withAuth {
            api.pollLuluPublishingOrderStatuses(
                PollPublishingOrdersRequest(
                    onlyActive = onlyActive,
                    limit = 100,
                )
            )
            refreshRemoteSnapshot()
        }
    }

    suspend fun clearFailedPublishingOrders() {
        withAuth {
            api.clearFailedPublishingOrders(
                EmptyBodyRequest()
            )
            refreshRemoteSnapshot()
        }
    }

    suspend fun orderAudiobook(
        manuscriptId: String,
        voiceSampleUri: String,
        consentAudioUri: String = "",
    ) {
        withAuth {
            val clientContext = mutableMapOf<String, Any>(
                "delivery_mode" to "chapter_ordered_original_recordings_package",
                "audio_format" to "tar.gz",
            )
            api.orderAudiobook(
                OrderAudiobookRequest(
                    manuscriptId = manuscriptId.trim().ifBlank { null },
                    preferredLanguageMode = getPreferredLanguageMode(),
                    clientContext = clientContext,
                    audioParams = null,
                    showProgress = true,
                )
            )
            refreshRemoteSnapshot()
        }
    }

    /**
     * A read-only lookup, so there is no snapshot refresh; the trimmed id is used as given.
     */
    suspend fun getPublishingOrderDownloadLink(orderId: String): PublishingOrderDownloadLinkResponse = withAuth {
        api.getPublishingOrderDownloadLink(orderId.trim())
    }

}
