/*
 * Holds an Active flag and a BaseUrl for document verification, both as strings.
 */
package com.brisaza.model

data class DocVerification(
    val Active: String,
    val BaseUrl: String
)
