/*
 * Declares the Retrofit GET call for the JSON config, with the path resolved against the client's
 * base URL.
 */
package com.brisaza.remote.staticJsonSupplier

import com.brisaza.model.staticJsonSupplier
import retrofit2.Call
import retrofit2.http.GET

interface static_ {
    @GET("apps/operator/wrappers/casino/config/android/staticJsonSupplier.json")
    fun getJson():Call<staticJsonSupplier>
}
