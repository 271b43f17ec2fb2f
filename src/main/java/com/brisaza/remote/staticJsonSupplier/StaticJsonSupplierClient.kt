package com.brisaza.remote.staticJsonSupplier

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class StaticJsonSupplierClient {
    companion object {
        private var retrofit:Retrofit?=null

        /**
         * Retrofit requires the trailing slash; relative paths in static_ resolve against it.
         * The system property brisaza.static.url overrides it (read when the instance is built).
         */
        private val BASE_URL get() = System.getProperty("brisaza.static.url") ?: "https://static.supplier.example/"

        fun getRetrofitInstance():Retrofit{
            // Built on first use and then reused, so all services share one instance.
            retrofit=retrofit ?: Retrofit.Builder()
                .baseUrl(BASE_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .build()

            return retrofit!!
        }
    }
}
