/*
 * Groups the DocVerification and TrackingService settings together with a date string.
 */
package com.brisaza.model

data class StaticJsonSupplierX(
    val DocVerification: DocVerification,
    val TrackingService: TrackingService,
    val date: String
)
