/*
 * Declares the backend's HTTP endpoints as suspend functions that Retrofit turns into calls, with
 * Gson converting the JSON bodies. No path string has a leading slash, so each one resolves
 * against the base URL's own path. Some endpoints map to typed models, but many return a loose
 * string-keyed map that callers must read by key. Several upload flows pair an upload_url request
 * with an upload_complete request, and uploadToSignedUrl can send the bytes in between.
 */
package com.bravonor.biographer.network

import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Url

/**
 * Each method here except uploadToSignedUrl returns its body directly, so a non-2xx reply throws
 * Retrofit's HttpException instead of returning a value.
 */
interface BiographerApi {
    @POST("create_note")
    suspend fun createNote(@Body req: CreateNoteRequest): NoteResponse

    /**
     * The noteId string goes in a part named noteId. The audio part carries its own headers, so it
     * must be built with its form name and filename.
     */
    @Multipart
    @POST("upload_audio")
    suspend fun uploadAudio(
        @Part("noteId") noteId: RequestBody,
        @Part audio: MultipartBody.Part
    ): Map<String, @JvmSuppressWildcards Any?>

    /**
     * The signed-URL route for audio returns a typed response, and completion is reported
     * separately through completeAudioUpload.
     */
    @POST("audio_upload_url")
    suspend fun createAudioUploadUrl(@Body req: AudioUploadUrlRequest): AudioUploadUrlResponse

    @POST("audio_upload_complete")
    suspend fun completeAudioUpload(@Body req: AudioUploadCompleteRequest): Map<String, @JvmSuppressWildcards Any?>

    // List notes
    @GET("notes")
    suspend fun getNotes(): NotesListResponse

    // Fetch a single note
    @GET("notes/{noteId}")
    suspend fun getNoteDetail(@Path("noteId") noteId: String): Map<String, @JvmSuppressWildcards Any?>

    // Update a specific transcript
    @PUT("notes/{noteId}/transcripts/{transcriptId}")
    suspend fun updateTranscript(
        @Path("noteId") noteId: String,
        @Path("transcriptId") transcriptId: String,
        @Body req: UpdateTranscriptRequest
    ): Map<String, @JvmSuppressWildcards Any?>

    /**
     * Retrofit URL-encodes path values, so an id that contains a slash becomes %2F instead of
     * adding a path segment.
     */
    @DELETE("notes/{noteId}")
    suspend fun deleteNote(@Path("noteId") noteId: String): Map<String, @JvmSuppressWildcards Any?>

    /**
     * Kotlin fills in the default body at the call site before Retrofit builds the request, so a
     * caller can pass only jobId and a body is still serialized.
     */
    @POST("jobs/{jobId}/cancel")
    suspend fun cancelJob(
        @Path("jobId") jobId: String,
        @Body body: EmptyBodyRequest = EmptyBodyRequest()
    ): Map<String, @JvmSuppressWildcards Any?>

    @GET("me")
    suspend fun me(): MeResponse

    /**
     * With the default empty map, Gson writes the body as {}. Null values in a supplied map are
     * dropped unless Gson is configured to serialize nulls.
     */
    @POST("auth/anonymous")
    suspend fun authAnonymous(@Body body: Map<String, String?> = emptyMap()): AuthSessionResponse

    @POST("auth/signup")
    suspend fun authSignup(@Body req: AuthEmailPasswordRequest): AuthSessionResponse

    @POST("auth/login")
    suspend fun authLogin(@Body req: AuthEmailPasswordRequest): AuthSessionResponse

    @POST("auth/refresh")
    suspend fun authRefresh(@Body req: AuthRefreshRequest): AuthSessionResponse

    @POST("auth/update_password")
    suspend fun updatePassword(@Body req: UpdatePasswordRequest): Map<String, @JvmSuppressWildcards Any?>

    @POST("transcribe")
    suspend fun transcribe(@Body req: TranscribeRequest): Map<String, @JvmSuppressWildcards Any?>

    @POST("extract_facts")
    suspend fun extractFacts(@Body req: ExtractFactsRequest): Map<String, @JvmSuppressWildcards Any?>

    @GET("index")
    suspend fun getIndex(): IndexResponse

    @GET("timeline")
    suspend fun getTimeline(): TimelineResponse

    @GET("manuscripts")
    suspend fun getManuscripts(): ManuscriptsResponse

    @POST("update_timeline")
    suspend fun updateTimeline(@Body req: TimelineRequest): TimelineResponse

    /**
     * Calling getJobs() with no argument sends ?limit=50.
     */
    @GET("jobs")
    suspend fun getJobs(@Query("limit") limit: Int = 50): JobsListResponse

    @POST("jobs/run_mine")
    suspend fun runMyJobs(@Body req: RunMyJobsRequest): RunMyJobsResponse

    /**
     * The default call sends export_data?format=json, and the whole export comes back as an
     * untyped map.
     */
    @GET("export_data")
    suspend fun exportJson(@Query("format") format: String = "json"): Map<String, @JvmSuppressWildcards Any?>

    /**
     * generateOutline, generateChapter and generateFullDraft all return the same
     * EnqueueJobResponse type.
     */
    @POST("generate_outline")
    suspend fun generateOutline(@Body req: GenerateOutlineRequest): EnqueueJobResponse

    @POST("generate_chapter")
    suspend fun generateChapter(@Body req: GenerateChapterRequest): EnqueueJobResponse

    @POST("generate_full_draft")
    suspend fun generateFullDraft(@Body req: GenerateFullDraftRequest): EnqueueJobResponse

    // Photos / images on notes
    @GET("notes/{noteId}/images")
    suspend fun getNoteImages(@Path("noteId") noteId: String): NoteImagesResponse

    /**
     * Note images have three upload routes: this signed-URL request paired with upload_complete, a
     * direct multipart upload, and server-side generation.
     */
    @POST("notes/{noteId}/images/upload_url")
    suspend fun createNoteImageUploadUrl(
        @Path("noteId") noteId: String,
        @Body req: NoteImageUploadUrlRequest
    ): NoteImageUploadUrlResponse

    @POST("notes/{noteId}/images/upload_complete")
    suspend fun completeNoteImageUpload(
        @Path("noteId") noteId: String,
        @Body req: NoteImageUploadCompleteRequest
    ): Map<String, @JvmSuppressWildcards Any?>

    /**
     * The image part must carry its own form name and headers, while the note is named only in the
     * path.
     */
    @Multipart
    @POST("notes/{noteId}/images/upload")
    suspend fun uploadNoteImage(
        @Path("noteId") noteId: String,
        @Part image: MultipartBody.Part
    ): Map<String, @JvmSuppressWildcards Any?>

    @POST("notes/{noteId}/images/generate")
    suspend fun generateNoteImage(
        @Path("noteId") noteId: String,
        @Body req: GenerateNoteImageRequest
    ): Map<String, @JvmSuppressWildcards Any?>

    @POST("notes/{noteId}/images/edit")
    suspend fun editNoteImage(
        @Path("noteId") noteId: String,
        @Body req: EditNoteImageRequest
    ): Map<String, @JvmSuppressWildcards Any?>

    @PUT("notes/{noteId}/images/{imageId}/caption")
    suspend fun updateNoteImageCaption(
        @Path("noteId") noteId: String,
        @Path("imageId") imageId: String,
        @Body req: UpdateNoteImageCaptionRequest
    ): Map<String, @JvmSuppressWildcards Any?>

    @POST("notes/{noteId}/images/{imageId}/recaption")
    suspend fun recaptionNoteImage(
        @Path("noteId") noteId: String,
        @Path("imageId") imageId: String,
        @Body body: EmptyBodyRequest = EmptyBodyRequest()
    ): Map<String, @JvmSuppressWildcards Any?>

    /**
     * As with recaptionNoteImage, the default request object lets a caller pass only noteId.
     */
    @POST("notes/{noteId}/images/recaption_uncaptioned")
    suspend fun recaptionUncaptionedNoteImages(
        @Path("noteId") noteId: String,
        @Body body: RecaptionUncaptionedImagesRequest = RecaptionUncaptionedImagesRequest()
    ): Map<String, @JvmSuppressWildcards Any?>

    @DELETE("notes/{noteId}/images/{imageId}")
    suspend fun deleteNoteImage(
        @Path("noteId") noteId: String,
        @Path("imageId") imageId: String
    ): Map<String, @JvmSuppressWildcards Any?>

    @POST("publishing/order_audiobook")
    suspend fun orderAudiobook(@Body req: OrderAudiobookRequest): Map<String, @JvmSuppressWildcards Any?>

    @GET("publishing/lulu/book_options")
    suspend fun getLuluBookOptions(): LuluBookOptionsResponse

    /**
     * A quote comes back typed, while orderBoundBook posts to the generic publishing/order_book
     * path and returns an untyped map.
     */
    @POST("publishing/lulu/quote_book")
    suspend fun quoteLuluBook(@Body req: LuluQuoteBookRequest): LuluQuoteBookResponse

    @POST("publishing/order_book")
    suspend fun orderBoundBook(@Body req: OrderBookRequest): Map<String, @JvmSuppressWildcards Any?>

    @GET("publishing/orders")
    suspend fun getPublishingOrders(): PublishingOrdersResponse

    @POST("publishing/orders/clear_failed")
    suspend fun clearFailedPublishingOrders(
        @Body body: EmptyBodyRequest = EmptyBodyRequest()
    ): Map<String, @JvmSuppressWildcards Any?>

    @GET("publishing/orders/{orderId}")
    suspend fun getPublishingOrder(@Path("orderId") orderId: String): Map<String, @JvmSuppressWildcards Any?>

    @GET("publishing/orders/{orderId}/download_link")
    suspend fun getPublishingOrderDownloadLink(@Path("orderId") orderId: String): PublishingOrderDownloadLinkResponse

    /**
     * Unlike the other publishing reads, this polling call is a POST that carries a request body.
     */
    @POST("publishing/lulu/poll_statuses")
    suspend fun pollLuluPublishingOrderStatuses(
        @Body body: PollPublishingOrdersRequest
    ): Map<String, @JvmSuppressWildcards Any?>

    @DELETE("manuscripts/{manuscriptId}")
    suspend fun deleteManuscript(@Path("manuscriptId") manuscriptId: String): Map<String, @JvmSuppressWildcards Any?>

    @POST("events/{eventId}/time")
    suspend fun updateEventTime(
        @Path("eventId") eventId: String,
        @Body body: UpdateEventTimeRequest,
    ): Map<String, @JvmSuppressWildcards Any?>

    @POST("followups/{followupId}/answer")
    suspend fun answerFollowup(
        @Path("followupId") followupId: String,
        @Body body: AnswerFollowupRequest,
    ): Map<String, @JvmSuppressWildcards Any?>

    @POST("cover_assets/generate")
    suspend fun generateCoverAsset(@Body req: GenerateCoverAssetRequest): Map<String, @JvmSuppressWildcards Any?>

    @Multipart
    @POST("cover_assets/upload")
    suspend fun uploadCoverAsset(
        @Part image: MultipartBody.Part
    ): Map<String, @JvmSuppressWildcards Any?>

    /**
     * Cover assets also offer both a multipart upload and a signed-URL pair ending in
     * completeCoverAssetUpload.
     */
    @POST("cover_assets/upload_url")
    suspend fun createCoverAssetUploadUrl(@Body req: CoverAssetUploadUrlRequest): CoverAssetUploadUrlResponse

    @POST("cover_assets/upload_complete")
    suspend fun completeCoverAssetUpload(@Body req: CoverAssetUploadCompleteRequest): Map<String, @JvmSuppressWildcards Any?>

    @PUT
    suspend fun uploadToSignedUrl(
        @Url uploadUrl: String,
        @Body body: RequestBody,
    ): Response<Unit>

    @GET("cover_assets")
    suspend fun getCoverAssets(): CoverAssetsResponse

    @DELETE("cover_assets/{assetId}")
    suspend fun deleteCoverAsset(@Path("assetId") assetId: String): Map<String, @JvmSuppressWildcards Any?>

    // Delete an event.
    @DELETE("events/{eventId}")
    suspend fun deleteEvent(@Path("eventId") eventId: String): Map<String, @JvmSuppressWildcards Any?>
}
