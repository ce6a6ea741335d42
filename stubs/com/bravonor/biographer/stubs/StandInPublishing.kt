// Part of the stand-in for the app's backend (which can't be had here): the print and audiobook
// service. Its own small catalogue of book presets and shipping levels, quotes computed from
// preset, quantity, page count and shipping level, orders that poll_statuses moves along, and
// audiobook packages served by the stand-in. No payment is taken.
package com.bravonor.biographer.stubs

private class Preset(
    val id: String, val label: String, val binding: String, val interior: String, val quality: String,
    val trim: String, val pod: String, val minPages: Int, val maxPages: Int, val base: Double, val perPage: Double,
)

private class ShippingLevel(val code: String, val first: Double, val extra: Double)

private val PRESETS = listOf(
    Preset("paperback_6x9_bw", "Paperback 6\u00d79, black & white", "paperback", "bw", "standard", "6x9",
        "0600X0900BWSTDPB060UW444MXX", 32, 800, 2.50, 0.013),
    Preset("hardcover_6x9_bw", "Hardcover 6\u00d79, black & white", "hardcover", "bw", "standard", "6x9",
        "0600X0900BWSTDCW060UW444MXX", 24, 800, 10.00, 0.013),
    Preset("hardcover_8.5x11_color", "Hardcover 8.5\u00d711, premium colour", "hardcover", "color", "premium", "8.5x11",
        "0850X1100FCPRECW080CW444GXX", 24, 480, 12.00, 0.15),
)

private val SHIPPING = listOf(
    ShippingLevel("MAIL", 3.99, 0.99), ShippingLevel("PRIORITY_MAIL", 8.99, 1.50), ShippingLevel("GROUND", 6.99, 1.00),
    ShippingLevel("EXPEDITED", 14.99, 2.00), ShippingLevel("EXPRESS", 24.99, 3.00),
)

private const val FULFILLMENT = 1.25

private val NEXT_STATUS = mapOf(
    "submitted" to ("in_production" to "IN_PRODUCTION"), "in_production" to ("shipped" to "SHIPPED"),
    "shipped" to ("delivered" to "DELIVERED"), "queued" to ("processing" to "PROCESSING"), "processing" to ("ready" to "DONE"),
)

private var orderNumber = 1000

internal fun StandInUser.dispatchPublishing(q: StandInRequest): Any? {
    val body = q.json
    q.at("GET", "publishing/lulu/book_options")?.let { return catalogue() }
    q.at("POST", "publishing/lulu/quote_book")?.let {
        val preset = preset(body.s("bookPresetId"), body.s("podPackageId"))
        val quote = quote(
            preset, body.n("quantity")?.toInt() ?: 1, (body.n("pageCount") ?: body.n("pageCountOverride"))?.toInt(),
            body.s("manuscriptId"), body.s("shippingOption"),
        )
        return mapOf("provider" to "lulu", "quote" to quote, "catalog" to null)
    }
    q.at("POST", "publishing/order_book")?.let { return orderBook(body) }
    q.at("POST", "publishing/order_audiobook")?.let { return orderAudiobook(body) }
    q.at("GET", "publishing/orders")?.let { return mapOf("orders" to orders.values.sortedByDescending { it["created_at"] as String }) }
    q.at("POST", "publishing/orders/clear_failed")?.let {
        val failed = orders.values.filter { it["status"] == "failed" || it["status"] == "cancelled" }
        failed.forEach { orders.remove(it["id"]) }
        return ok("cleared" to failed.size)
    }
    q.at("POST", "publishing/lulu/poll_statuses")?.let {
        val polled = orders.values.filter { !body.flag("onlyActive", true) || it["status"] in NEXT_STATUS }
            .take(body.n("limit")?.toInt() ?: 100)
        polled.forEach { advance(it) }
        return ok("polled" to polled.size, "orders" to polled)
    }
    q.at("GET", "publishing/orders/*/download_link")?.let { (orderId) ->
        val order = order(orderId)
        if (order["order_type"] != "audiobook") fail(400, "not_downloadable", "Only audiobook orders have a download")
        if (order["status"] != "ready") fail(409, "not_ready", "Order $orderId is ${order["status"]}")
        return mapOf(
            "order_id" to orderId, "order_type" to "audiobook", "download_url" to server.viewUrl(order["artifact_uri"] as String),
            "expires_in_seconds" to 3600, "price_cents" to order["price_cents"], "currency" to "USD",
            "audio_format" to order["audio_format"], "payment_required" to false,
        )
    }
    return null
}

private fun catalogue() = mapOf(
    "provider" to "lulu", "global_shipping" to true, "client_markup_editable" to false, "pricing_mode" to "provider_cost",
    "country_code_format" to "iso_3166_1_alpha_2", "currency_mode" to "USD", "default_shipping_level" to SHIPPING[0].code,
    "shipping_levels" to SHIPPING.map {
        mapOf("code" to it.code, "label" to it.code.lowercase().replace('_', ' '), "description" to "${it.first} USD + ${it.extra} per extra copy")
    },
    "selection_dimensions" to mapOf(
        "trim_sizes" to PRESETS.map { it.trim }.distinct(), "bindings" to PRESETS.map { it.binding }.distinct(),
        "interior_types" to PRESETS.map { it.interior }.distinct(), "print_qualities" to PRESETS.map { it.quality }.distinct(),
        "cover_finishes" to listOf("matte"),
    ),
    "book_presets" to PRESETS.map {
        mapOf(
            "id" to it.id, "label" to it.label, "description" to "${it.base} USD + ${it.perPage} per page",
            "binding" to it.binding, "interior_type" to it.interior, "print_quality" to it.quality, "trim_size" to it.trim,
            "paper_tone" to "white", "cover_finish" to "matte",
            "lulu_bind_type" to if (it.binding == "hardcover") "casewrap" else "perfect", "min_page_count" to it.minPages,
            "max_page_count" to it.maxPages, "pod_package_id" to it.pod,
        )
    },
)

private fun preset(id: String?, pod: String?): Preset =
    PRESETS.firstOrNull { it.id == id || (id == null && it.pod == pod) } ?: fail(400, "unknown_book_preset", "No book preset ${id ?: pod}")

private fun StandInUser.manuscript(manuscriptId: String?): Row? = if (manuscriptId != null) {
    manuscripts[manuscriptId] ?: fail(404, "manuscript_not_found", "No manuscript $manuscriptId")
} else {
    manuscripts.values.sortedByDescending { (if (it["draft_type"] == "full") "1" else "0") + it["created_at"] }.firstOrNull()
}

private fun StandInUser.quote(
    preset: Preset, quantity: Int, pageCount: Int?, manuscriptId: String?, level: String?,
): Map<String, Any?> {
    val shipping = SHIPPING.firstOrNull { it.code.equals(level ?: SHIPPING[0].code, true) }
        ?: fail(400, "unknown_shipping_level", "No shipping level $level")
    val warnings = mutableListOf<String>()
    val words = manuscript(manuscriptId)?.let { (it["content_markdown"] as String).split(Regex("\\s+")).size } ?: 0
    val wanted = pageCount ?: ((words / 250 + 4 + 1) / 2 * 2)
    val pages = wanted.coerceIn(preset.minPages, preset.maxPages)
    if (pages != wanted) warnings += "Page count $wanted is outside ${preset.minPages}-${preset.maxPages}; quoted for $pages"
    val copies = quantity.coerceAtLeast(1)
    val lineItems = (preset.base + preset.perPage * pages) * copies
    val shippingCost = shipping.first + shipping.extra * (copies - 1)
    val total = lineItems + shippingCost + FULFILLMENT
    fun money(value: Double) = "%.2f".format(java.util.Locale.US, value)
    val totals = listOf("provider" to total, "line_items" to lineItems, "shipping" to shippingCost, "fulfillment" to FULFILLMENT)
        .flatMap { (name, value) -> listOf("${name}_total_excl_tax" to money(value), "${name}_total_incl_tax" to money(value)) }
    return mapOf(
        "book_preset_id" to preset.id, "book_preset_label" to preset.label, "pod_package_id" to preset.pod,
        "quantity" to copies, "page_count" to pages, "page_count_estimated" to (pageCount == null), "currency" to "USD",
        "shipping_option" to shipping.code, "provider_total_tax" to money(0.0), "markup_pct" to 0.0,
        "markup_amount_excl_tax" to money(0.0), "retail_total_customer" to money(total), "warnings" to warnings,
    ) + totals
}

/** Both shapes the app sends: format{trim_size,binding} with shipping{full_name,city,country}, or a print job with a delivery address. */
private fun StandInUser.orderBook(body: Map<*, *>): Map<String, Any?> {
    // The app sends format and shipping as {} along with a print job and a delivery address.
    val format = body.m("format")?.takeIf { it.isNotEmpty() } ?: body.m("printJob") ?: body.m("print_job") ?: emptyMap<String, Any?>()
    val address = body.m("shipping")?.takeIf { it.isNotEmpty() } ?: body.m("deliveryAddress") ?: body.m("shippingAddress") ?: emptyMap<String, Any?>()
    val name = address.s("full_name") ?: address.s("name")
    val country = address.s("country") ?: address.s("country_code") ?: address.s("countryCode")
    if (name == null || address.s("city") == null || country == null) {
        fail(400, "invalid_shipping", "Shipping needs a name, a city and a country")
    }
    val preset = format.s("book_preset_id")?.let { preset(it, null) }
        ?: PRESETS.firstOrNull { it.trim == format.s("trim_size") && it.binding == format.s("binding") } ?: PRESETS[0]
    val manuscript = manuscript(body.s("manuscriptId")) ?: fail(409, "no_manuscript", "Generate a draft before ordering a book")
    val quote = quote(
        preset, format.n("quantity")?.toInt() ?: 1, format.n("page_count")?.toInt(), manuscript["id"] as String,
        format.s("shipping_level"),
    )
    val order = newOrder("print_book", manuscript, body, format + ("quote" to quote), address, format.s("provider") ?: "lulu")
    order["provider_status"] = "CREATED"
    order["price_cents"] = Math.round((quote["retail_total_customer"] as String).toDouble() * 100)
    return ok("order" to order, "quote" to quote, "payment_required" to false)
}

private fun StandInUser.orderAudiobook(body: Map<*, *>): Map<String, Any?> {
    val format = body.m("format") ?: body.m("clientContext") ?: emptyMap<String, Any?>()
    if (body.s("voiceSampleUri") != null && !body.flag("voiceConsent", true)) {
        fail(400, "voice_consent_required", "A voice sample needs the speaker's consent")
    }
    val manuscript = manuscript(body.s("manuscriptId")) ?: fail(409, "no_manuscript", "Generate a draft before ordering an audiobook")
    val order = newOrder("audiobook", manuscript, body, format, emptyMap<String, Any?>(), "standin_audio")
    order["voice_sample_uri"] = body.s("voiceSampleUri")
    order["voice_consent"] = body.flag("voiceConsent", true)
    order["provider_status"] = "QUEUED"
    order["audio_format"] = format.s("audio_format") ?: "tar.gz"
    order["price_cents"] = 499 + (manuscript["content_markdown"] as String).length / 1000 * 10
    return ok("order" to order, "payment_required" to false)
}

private fun StandInUser.newOrder(
    type: String, manuscript: Row, body: Map<*, *>, format: Map<*, *>, shipping: Map<*, *>, provider: String,
): Row {
    val stamp = now()
    val order = row(
        "id" to newId("order"), "order_type" to type, "manuscript_id" to manuscript["id"],
        "status" to if (type == "audiobook") "queued" else "submitted",
        "language_mode" to (body.s("languageMode") ?: body.s("preferredLanguageMode") ?: manuscript["language_mode"]),
        "format_json" to BackendStandIn.gson.toJson(format), "shipping_json" to BackendStandIn.gson.toJson(shipping),
        "voice_consent" to false, "provider_name" to provider, "provider_order_id" to "${provider.uppercase()}-${++orderNumber}",
        "created_at" to stamp, "updated_at" to stamp,
    )
    orders[order["id"] as String] = order
    return order
}

private fun StandInUser.order(orderId: String): Row = orders[orderId] ?: fail(404, "order_not_found", "No order $orderId")

/** One step along: print submitted → in_production → shipped → delivered; audiobook queued → processing → ready. */
private fun StandInUser.advance(order: Row) {
    val (status, providerStatus) = NEXT_STATUS[order["status"]] ?: return
    order["status"] = status
    order["provider_status"] = providerStatus
    order["updated_at"] = now()
    if (status != "ready") return
    val manuscript = manuscripts[order["manuscript_id"]]
    val noteOrder = (sortedEvents().map { it["note_id"] as String } + notes.values.sortedBy { it["recorded_at"] as String }.map { it["id"] as String })
        .distinct()
    val recordings = noteOrder.mapNotNull { noteId -> server.blobAt(notes[noteId]?.get("audio_storage_uri") as String?)?.let { noteId to it } }
    val files = listOf("00_manuscript.md" to ((manuscript?.get("content_markdown") as String?) ?: "").toByteArray()) +
        recordings.mapIndexed { index, (noteId, blob) -> "%02d_%s.m4a".format(index + 1, noteId) to blob.bytes }
    val storageUri = "standin://audiobooks/$id/${order["id"]}.tar.gz"
    server.storeBlob(storageUri, tarGz(files), "application/gzip")
    order["artifact_uri"] = storageUri
}
