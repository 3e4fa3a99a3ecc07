/*
 * Builds an activation request from a pin code, a stored version id and this app's package and
 * version details, then passes it to a Retrofit client whose Gson converter uses a fixed date
 * format. The returned Call is not run here, so callers decide whether to execute it or enqueue
 * it.
 */
package com.calletro.plugin.xray.remoteprovision

import com.calletro.util.AppContext
import com.calletro.util.AppData
import com.calletro.util.OSUtil
import com.google.gson.GsonBuilder
import models.ActivationBody
import models.ActivationRequest
import models.ActivationResponse
import models.AppInfo
import okhttp3.OkHttpClient
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class RemoteBucket {
    companion object {
        /**
         * Built once, when the companion object is first used, so every activation call shares
         * this client and base URL.
         */
        private val zappApi: IZapp =
            Retrofit.Builder()
                .addConverterFactory(
                    GsonConverterFactory.create(GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS").create())
                )
                .baseUrl("https://platform.example/api/v1/apps/")
                .client(OkHttpClient.Builder().build())
                .build()
                .create(IZapp::class.java)

        /**
         * Built on first use because it reads the app context, and later calls reuse the same
         * values.
         */
        private val appInfo: AppInfo by lazy {
            AppInfo(
                OSUtil.getPackageName(),
                OSUtil.getAppVersion(AppContext.get()),
                OSUtil.getAppVersionCode(AppContext.get()).toString()
            )
        }

        @JvmStatic
        fun activateBucket(pinCode: String): Call<ActivationResponse> {
            val body = ActivationBody(
                ActivationRequest(
                    AppData.getProperty("zappVersionId"),
                    appInfo,
                    pinCode
                )
            )
            return zappApi.activateBucket(body)
        }
    }
}
