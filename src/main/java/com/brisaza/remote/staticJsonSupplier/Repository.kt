/*
 * Delivers fetched data asynchronously to a callback that takes a result.
 */
package com.brisaza.remote.staticJsonSupplier

interface Repository {
    fun getData(callback: (result) -> Unit)
}
