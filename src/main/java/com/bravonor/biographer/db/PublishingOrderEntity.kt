/*
 * Room stores each publishing order as one row of the publishing_orders table, keyed by a
 * caller-supplied string id and tied to a user through user_id. Format and shipping details are
 * kept as JSON text that defaults to an empty object, and the provider, artifact and error fields
 * stay null until they are filled in.
 */
package com.bravonor.biographer.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Raw SQL must use the ColumnInfo names exactly: createdAt keeps its camel-case column name, while
 * updated_at and the other columns are snake case.
 */
@Entity(tableName = "publishing_orders")
data class PublishingOrderEntity(
    @PrimaryKey
    val id: String,

    @ColumnInfo(name = "user_id")
    val userId: String,

    @ColumnInfo(name = "order_type")
    val orderType: String,

    @ColumnInfo(name = "manuscript_id")
    val manuscriptId: String? = null,

    val status: String,

    @ColumnInfo(name = "language_mode")
    val languageMode: String,

    @ColumnInfo(name = "format_json")
    val formatJson: String = "{}",

    @ColumnInfo(name = "shipping_json")
    val shippingJson: String = "{}",

    @ColumnInfo(name = "voice_sample_uri")
    val voiceSampleUri: String? = null,

    @ColumnInfo(name = "voice_consent")
    val voiceConsent: Boolean = false,

    @ColumnInfo(name = "provider_name")
    val providerName: String? = null,

    @ColumnInfo(name = "provider_order_id")
    val providerOrderId: String? = null,

    @ColumnInfo(name = "provider_status")
    val providerStatus: String? = null,

    @ColumnInfo(name = "artifact_uri")
    val artifactUri: String? = null,

    @ColumnInfo(name = "error_text")
    val errorText: String? = null,

    @ColumnInfo(name = "createdAt")
    val createdAt: String,

    @ColumnInfo(name = "updated_at")
    val updatedAt: String
)
