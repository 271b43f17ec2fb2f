/*
 * Wraps a single StaticJsonSupplierX in a property that has the same name as this class.
 */
package com.brisaza.model

data class staticJsonSupplier(
    val staticJsonSupplier: StaticJsonSupplierX
)
