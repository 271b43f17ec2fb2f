package com.galridex.veridocsdk.ui.verification.viewmodel

import android.content.Context
import android.graphics.Bitmap
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.galridex.veridocsdk.ui.preference.UserPreferences
import java.io.File
import okhttp3.HttpUrl
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part

/**
 * Holds the chosen pictures of one verification, shared by the screens of OccupationActivity, and
 * sends them to the document-verification server.
 */
class VerificationViewModel(private val context: Context) : ViewModel() {
    val imageFront = MutableLiveData<Bitmap>()
    val imageBack = MutableLiveData<Bitmap>()
    private var imageFrontFile: File? = null
    var imageBackFile: File? = null
    var token: String = ""

    /** true when the server took the upload, false when it refused it or could not be reached. */
    val messageLiveData = MutableLiveData<Boolean>()

    fun setImageFrontFile(file: File) {
        imageFrontFile = file
    }

    fun sendPictures(user: String, method: String, token: String) {
        val text = MediaType.parse("text/plain")
        fun picture(name: String, file: File?) = file?.let {
            MultipartBody.Part.createFormData(name, it.name, RequestBody.create(MediaType.parse("image/jpeg"), it))
        }
        // No address when the app's static config was not read: that send fails.
        val baseUrl = HttpUrl.parse(UserPreferences.getEventId(context, "DocVerificationBaseUrl"))
            ?: return messageLiveData.postValue(false)
        Retrofit.Builder()
            .baseUrl(baseUrl)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(VerificationService::class.java)
            .upload(RequestBody.create(text, user), RequestBody.create(text, method),
                RequestBody.create(text, token), picture("front", imageFrontFile), picture("back", imageBackFile))
            .enqueue(object : Callback<VerificationResponse> {
                // Off Android the callbacks run on OkHttp's thread, so the result is posted.
                override fun onResponse(call: Call<VerificationResponse>, response: Response<VerificationResponse>) {
                    messageLiveData.postValue(response.isSuccessful && response.body()?.success == true)
                }

                override fun onFailure(call: Call<VerificationResponse>, t: Throwable) {
                    messageLiveData.postValue(false)
                }
            })
    }
}

/** The document-verification server's upload; a null picture part is left out. */
interface VerificationService {
    @Multipart
    @POST("verification/upload")
    fun upload(
        @Part("user") user: RequestBody,
        @Part("method") method: RequestBody,
        @Part("token") token: RequestBody,
        @Part front: MultipartBody.Part?,
        @Part back: MultipartBody.Part?
    ): Call<VerificationResponse>
}

class VerificationResponse(val success: Boolean)
