/*
 * Wraps a fetched staticJsonSupplier in Success for Repository callbacks.
 */
package com.brisaza.remote.staticJsonSupplier

import com.brisaza.model.staticJsonSupplier

sealed class result {
    data class Success(val data:staticJsonSupplier):result()
}
