/*
 * Response to a job enqueue call, in which every field except async may be null.
 */
package com.bravonor.biographer.network

import com.google.gson.annotations.SerializedName

data class EnqueueJobResponse(
    /** Defaults to true when omitted. */
    val async: Boolean = true,
    val job: RemoteJob? = null,
    @SerializedName("inline_drain") val inlineDrain: Map<String, Any>? = null,
    @SerializedName("pipeline_id") val pipelineId: String? = null,
    val mode: String? = null
)
