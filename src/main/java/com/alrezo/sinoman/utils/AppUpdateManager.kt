package com.alrezo.sinoman.utils

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log

import androidx.core.content.FileProvider

import com.alrezo.sinoman.SinomanApplication
import com.alrezo.sinoman.api.ApiClient
import com.alrezo.sinoman.api.models.AppVersion
import com.alrezo.sinoman.api.models.UpdateCheckResponse

import java.io.File
import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * Asks the server for a newer version, downloads its APK into the app's files and hands it to the
 * package installer through the FileProvider.
 */
class AppUpdateManager(private val context: Context) {
    private val TAG = "AppUpdateManager"

    /**
     * Sends the installed version code. Returns null when the check fails, which callers tell
     * apart from "no update".
     */
    suspend fun checkForUpdate(): UpdateCheckResponse? {
        return withContext(Dispatchers.IO) {
            try {
                val versionCode = (context.applicationContext as SinomanApplication).getCurrentVersionCode()
                val response = ApiClient.apiService.checkForUpdate(versionCode)
                if (response.isSuccessful) {
                    response.body()
                } else {
                    Log.e(TAG, "Update check failed: ${response.code()}")
                    null
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error checking for updates", e)
                null
            }
        }
    }

    /**
     * Calls onFileFound when this version's APK was downloaded before, else onNeedDownload. Both
     * run on the caller's thread.
     */
    fun checkAndInstallIfNewer(appVersion: AppVersion, onFileFound: (Uri) -> Unit, onNeedDownload: () -> Unit) {
        val apkFile = getApkFile(appVersion)
        if (apkFile.exists() && apkFile.length() > 0) {
            onFileFound(getUriForFile(apkFile))
        } else {
            onNeedDownload()
        }
    }

    /**
     * Fetches download_url on OkHttp's own thread, so onComplete runs off the main thread. A
     * failed download is only logged and onComplete is not called.
     */
    fun downloadUpdate(appVersion: AppVersion, onComplete: (Uri) -> Unit) {
        val request = Request.Builder().url(appVersion.downloadUrl).build()
        OkHttpClient().newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.e(TAG, "Error downloading update", e)
            }

            override fun onResponse(call: Call, response: Response) {
                response.use {
                    if (!it.isSuccessful) {
                        Log.e(TAG, "Download failed: ${it.code}")
                        return
                    }
                    // Written under a temporary name first, so a broken download never counts as
                    // a found file in checkAndInstallIfNewer.
                    val apkFile = getApkFile(appVersion)
                    val tempFile = File(apkFile.path + ".part")
                    tempFile.outputStream().use { output -> it.body!!.byteStream().copyTo(output) }
                    tempFile.renameTo(apkFile)
                    onComplete(getUriForFile(apkFile))
                }
            }
        })
    }

    fun installUpdate(apkUri: Uri) {
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(apkUri, "application/vnd.android.package-archive")
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
    }

    private fun getApkFile(appVersion: AppVersion): File {
        return File(context.filesDir, "sinoman_update_${appVersion.versionCode}.apk")
    }

    private fun getUriForFile(file: File): Uri {
        return FileProvider.getUriForFile(context, "${context.packageName}.provider", file)
    }
}
