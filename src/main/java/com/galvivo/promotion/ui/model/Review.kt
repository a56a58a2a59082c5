package com.galvivo.promotion.ui.model

/**
 * The texts of the review popup: title and message from the server, the labels of its three
 * buttons (ok opens url, next asks later, no declines).
 */
data class Review(
    val title: String,
    val msg: String,
    val ok: String,
    val next: String,
    val no: String,
    val url: String
)
