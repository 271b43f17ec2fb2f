/*
 * Implements Repository by creating a static_ service from the shared Retrofit instance and
 * enqueuing its JSON request. A non-null response body is wrapped in result.Success and passed to
 * the callback.
 */
package com.brisaza.remote.staticJsonSupplier

import com.brisaza.model.staticJsonSupplier
import retrofit2.Call
import retrofit2.Response

class staticRepository:Repository {

    override fun getData(callback: (result) -> Unit) {
       StaticJsonSupplierClient.getRetrofitInstance().create(static_::class.java).getJson()
            .enqueue(object :retrofit2.Callback<staticJsonSupplier>{
                // Failures are ignored; the callback is not invoked.
                override fun onFailure(call: retrofit2.Call<staticJsonSupplier>, t: Throwable) {
                }

                override fun onResponse(call: Call<staticJsonSupplier>, response: Response<staticJsonSupplier>) {

                    // A null body, such as from a non-2xx status, means the callback is never
                    // called.
                    response.body()?.let { callback(result.Success(it)) }
                }


            })
    }
}
