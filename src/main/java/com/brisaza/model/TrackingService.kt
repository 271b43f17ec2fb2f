/*
 * Holds an Active flag and a BaseUrl string for tracking, the same shape as DocVerification.
 */
package com.brisaza.model

data class TrackingService(
    val Active: String,
    val BaseUrl: String
)
