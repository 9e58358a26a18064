/*
 * Uploads a local file to object storage and returns a URL for it, trying several routes in turn
 * until one yields a URL. uploadFileSync checks the file and looks up a token from saved
 * preferences or the OpenIM client by reflection. Files under 5 MB go first to the S3-compatible
 * store through the AWS SDK, then as a multipart form POST to API endpoints. Larger files, or
 * small ones where both fail, run a three-step flow: init with the backend, PUT the whole file to
 * a signed URL, then complete with the returned ETag. Failures after the token check end in
 * tryUploadWithSdk. All calls share one lazily built OkHttpClient and one Gson, and
 * ensureBucketsPublicRead separately sets bucket policies on its own thread behind a volatile
 * flag.
 */
package com.example.bluechat.util

import android.content.Context
import android.util.Log
import com.amazonaws.ClientConfiguration
import com.amazonaws.Protocol
import com.amazonaws.auth.AWSCredentials
import com.amazonaws.auth.BasicAWSCredentials
import com.amazonaws.services.s3.AmazonS3Client
import com.amazonaws.services.s3.S3ClientOptions
import com.amazonaws.services.s3.model.CannedAccessControlList
import com.amazonaws.services.s3.model.ObjectMetadata
import com.amazonaws.services.s3.model.PutObjectRequest
import com.example.bluechat.Config
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import io.openim.android.sdk.OpenIMClient
import java.io.File
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlin.io.extension
import kotlin.math.max
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * 文件上传管理器
 * 统一处理图片、视频等文件上传到OpenIM对象存储服务
 * 依次尝试 MinIO 直传、简单上传，以及分片上传流程：InitiateMultipartUpload -> 直传文件 -> 通知后端 CompleteMultipartUpload
 */
object FileUploadManager {
    private const val TAG = "FileUploadManager"
    
    // Track if bucket policy has been applied (to avoid doing it on every upload)
    @Volatile
    private var bucketPolicyApplied = false
    
    /**
     * Ensure all required buckets have public read policy
     */
    fun ensureBucketsPublicRead() {
        // The flag becomes true only after a background run in which every bucket succeeded. Calls
        // made while a run is still in progress see false and start another thread.
        if (bucketPolicyApplied) return
        
        // Network work runs on a new thread, so this method returns before any bucket is touched
        // and reports no result to the caller.
        Thread {
            try {
                val endpoint = Config.OBJECT_STORAGE_URL.trimEnd()
                // A blank endpoint or key ends the thread quietly with the flag still false, so a
                // later call tries again.
                if (endpoint.isBlank() || Config.MINIO_ACCESS_KEY.isBlank() || Config.MINIO_SECRET_KEY.isBlank()) {
                    return@Thread
                }
                
                val useHttp = endpoint.startsWith("http://")
                val credentials = BasicAWSCredentials(Config.MINIO_ACCESS_KEY, Config.MINIO_SECRET_KEY)
                
                val clientConfig = ClientConfiguration().apply {
                    protocol = if (useHttp) Protocol.HTTP else Protocol.HTTPS
                    signerOverride = "AWSS3V4SignerType"
                }
                
                val s3Client = AmazonS3Client(credentials, clientConfig).apply {
                    setEndpoint(endpoint)
                    // Path-style access puts the bucket in the URL path, as endpoint/bucket/key.
                    // This matches the URLs that uploadToMinioWithS3Sdk and constructDirectUrl
                    // build by hand.
                    setS3ClientOptions(S3ClientOptions.builder().setPathStyleAccess(true).build())
                }
                
                // These are the same bucket names used elsewhere: "123456" receives the S3 SDK
                // uploads and "openim" appears in constructDirectUrl.
                val buckets = listOf("openim", "123456")
                var applied = true
                for (bucket in buckets) {
                    try {
                        // An error from the existence check is treated as "absent", so
                        // createBucket is tried next. Any error from that lands in the per-bucket
                        // catch below.
                        val exists = runCatching { s3Client.doesBucketExist(bucket) }.getOrDefault(false)
                        if (!exists) {
                            s3Client.createBucket(bucket)
                            Log.i(TAG, "ensureBucketsPublicRead: created bucket $bucket")
                        }
                        
                        // The policy grants anonymous s3:GetObject on every key in the bucket.
                        // This lets the plain, unsigned URLs returned by the upload methods be
                        // fetched directly.
                        val policy = """
                            {
                                "Version": "2012-10-17",
                                "Statement": [
                                    {
                                        "Effect": "Allow",
                                        "Principal": {"AWS": ["*"]},
                                        "Action": ["s3:GetObject"],
                                        "Resource": ["arn:aws:s3:::$bucket/*"]
                                    }
                                ]
                            }
                        """.trimIndent()
                        
                        s3Client.setBucketPolicy(bucket, policy)
                        Log.i(TAG, "ensureBucketsPublicRead: set public read policy on bucket $bucket")
                    } catch (e: Exception) {
                        // One failing bucket does not stop the loop, and the remaining buckets are
                        // still processed. The flag stays false, so the whole run repeats on the
                        // next call.
                        applied = false
                        Log.e(TAG, "ensureBucketsPublicRead: failed for bucket $bucket", e)
                    }
                }
                
                bucketPolicyApplied = applied
                Log.i(TAG, "ensureBucketsPublicRead: done")
            } catch (e: Exception) {
                // Catches errors raised while building the credentials or client, outside the
                // per-bucket loop.
                Log.e(TAG, "ensureBucketsPublicRead: failed", e)
            }
        }.start()
    }
    
    // HTTP客户端
    private val client by lazy {
        // The client is built on first use and shared by every HTTP call in this object. Its write
        // timeout is double the others because request bodies carry whole files.
        OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()
    }
    
    private val gson = Gson()
    
    /**
     * 同步上传文件（阻塞调用）
     * @param context 上下文
     * @param file 要上传的文件
     * @param contentType 文件类型（如 "image/jpeg", "video/mp4"）
     * @return 文件URL，失败返回null
     */
    fun uploadFileSync(
        context: Context,
        file: File,
        contentType: String
    ): String? {
        Log.i(TAG, "uploadFileSync: Starting upload for ${file.name}, size: ${file.length()} bytes")
        
        // Missing or zero-length files are rejected before any network call. Because of this,
        // initMultipartUpload never computes part counts for size 0 on this path.
        if (!file.exists() || file.length() == 0L) {
            Log.e(TAG, "File does not exist or is empty: ${file.absolutePath}")
            return null
        }
        
        // 获取token
        val token = getImToken()
        // Without a token the method goes straight to tryUploadWithSdk, which returns null. The S3
        // SDK route, although it needs no token, is not tried in this case.
        if (token.isNullOrBlank()) {
            Log.e(TAG, "No IM token available - this is likely why upload is failing!")
            Log.e(TAG, "Please check if user is properly logged in and token is saved")
            // 尝试使用OpenIM SDK直接上传文件
            return tryUploadWithSdk(file, contentType)
        }
        
        Log.i(TAG, "uploadFileSync: Got IM token: ${token.take(20)}...")
        
        try {
            // 对于小文件（< 5MB），先尝试简化上传流程
            if (file.length() < 5 * 1024 * 1024) {
                Log.i(TAG, "uploadFileSync: Trying direct MinIO upload for small file")
                
                // 首先尝试直接MinIO上传
                val directUrl = tryDirectMinioUpload(file, contentType)
                if (!directUrl.isNullOrBlank()) {
                    Log.i(TAG, "Direct MinIO upload successful: $directUrl")
                    return directUrl
                }
                
                Log.w(TAG, "Direct MinIO upload failed, trying simple upload")
                // With three arguments this resolves to the overload that loops over its own
                // endpoint list. The four-argument overload sends a single request.
                val simpleUrl = trySimpleUpload(token, file, contentType)
                if (!simpleUrl.isNullOrBlank()) {
                    Log.i(TAG, "Simple upload successful: $simpleUrl")
                    return simpleUrl
                }
                
                Log.w(TAG, "Simple upload failed, falling back to multipart")
            }
            
            // 1. 初始化分片上传
            Log.i(TAG, "uploadFileSync: Step 1 - Initializing multipart upload")
            // A null result means every init endpoint failed or the hash could not be computed.
            val uploadInfo = initMultipartUpload(token, file, contentType)
            if (uploadInfo == null) {
                Log.e(TAG, "Failed to init multipart upload - trying SDK upload as fallback")
                return tryUploadWithSdk(file, contentType)
            }
            
            Log.i(TAG, "uploadFileSync: Upload initialized, uploadId: ${uploadInfo.uploadId}")
            
            // 2. 上传文件内容
            Log.i(TAG, "uploadFileSync: Step 2 - Uploading file content to: ${uploadInfo.uploadUrl.take(100)}...")
            // The whole file is sent as one PUT to the first signed URL. The returned ETag becomes
            // part 1 in the completion request of step 3.
            val partEtag = uploadFileContent(uploadInfo.uploadUrl, file, contentType)
            if (partEtag == null) {
                Log.e(TAG, "Failed to upload file content - trying SDK upload as fallback")
                return tryUploadWithSdk(file, contentType)
            }
            
            Log.i(TAG, "uploadFileSync: File content uploaded successfully")
            
            // 3. 通知后端完成上传
            Log.i(TAG, "uploadFileSync: Step 3 - Completing multipart upload")
            val result = completeMultipartUpload(token, uploadInfo, partEtag)
            if (result.isNullOrBlank()) {
                Log.e(TAG, "Failed to complete multipart upload - trying SDK upload as fallback")
                return tryUploadWithSdk(file, contentType)
            }
            
            Log.i(TAG, "File uploaded successfully: $result")
            return result
            
        } catch (e: Exception) {
            // Reached only by exceptions not already caught inside the helper methods. It ends the
            // same way as the other failures, in the SDK fallback.
            Log.e(TAG, "Upload failed with exception", e)
            // 尝试使用OpenIM SDK直接上传
            return tryUploadWithSdk(file, contentType)
        }
    }
    
    /**
     * 直接上传到MinIO（使用AWS S3 SDK进行上传）
     */
    private fun uploadToMinioWithS3Sdk(file: File, contentType: String): String? {
        Log.i(TAG, "uploadToMinioWithS3Sdk: Starting S3 upload for ${file.name}")
        
        try {
            // Any Throwable from the OpenIM client, such as one raised before the SDK is set up,
            // leaves the user segment of the key blank instead of aborting the upload.
            val userId = try {
                OpenIMClient.getInstance().loginUserID ?: ""
            } catch (_: Throwable) {
                ""
            }
            
            val ext = file.extension.ifBlank { "" }
            val timestamp = System.currentTimeMillis()
            val uuid = UUID.randomUUID().toString()
            // For user "u1", file "clip.mp4" and a UUID starting "3f2a9c1e-", the key is
            // "moments/u1/<millis>_3f2a9c1e.mp4". A file with no extension yields a key ending in
            // ".".
            val objectKey = "moments/$userId/${timestamp}_${uuid.take(8)}.$ext"
            
            // 如果有MinIO凭证，使用AWS S3 SDK
            if (Config.MINIO_ACCESS_KEY.isNotBlank() && Config.MINIO_SECRET_KEY.isNotBlank()) {
                val credentials: AWSCredentials = BasicAWSCredentials(
                    Config.MINIO_ACCESS_KEY,
                    Config.MINIO_SECRET_KEY
                )
                
                // 配置AWS S3客户端，使用path-style access
                val endpointUrl = Config.OBJECT_STORAGE_URL.trimEnd()
                val useHttp = endpointUrl.startsWith("http://")
                
                Log.i(TAG, "uploadToMinioWithS3Sdk: Configuring for endpoint: $endpointUrl, useHttp: $useHttp")
                
                // 创建合适的客户端配置
                val clientConfig = com.amazonaws.ClientConfiguration().apply {
                    protocol = if (useHttp) com.amazonaws.Protocol.HTTP else com.amazonaws.Protocol.HTTPS
                    // 设置签名方式为V4
                    signerOverride = "AWSS3V4SignerType"
                }
                
                val s3Client = AmazonS3Client(credentials, clientConfig).apply {
                    // 设置端点
                    setEndpoint(endpointUrl)
                    
                    // 使用path-style访问，而非virtual-hosted style
                    val s3Options = com.amazonaws.services.s3.S3ClientOptions.builder()
                        .setPathStyleAccess(true) // 强制使用path-style访问
                        .build()
                    setS3ClientOptions(s3Options)
                }
                
                Log.i(TAG, "uploadToMinioWithS3Sdk: S3 client configured with path-style access")
                
                // Setting the content length from the file up front tells the SDK the exact size
                // of the body it sends.
                val metadata = ObjectMetadata().apply {
                    this.contentType = contentType
                    contentLength = file.length()
                }
                
                // The PublicRead ACL makes the object readable without signing, complementing the
                // bucket policy set by ensureBucketsPublicRead.
                val putRequest = PutObjectRequest("123456", objectKey, file).apply {
                    cannedAcl = CannedAccessControlList.PublicRead
                    this.metadata = metadata
                }
                
                Log.i(TAG, "uploadToMinioWithS3Sdk: Uploading to bucket=123456, key=$objectKey")
                val result = s3Client.putObject(putRequest)
                
                // 构建最终URL - 使用path-style格式
                val finalUrl = "${Config.OBJECT_STORAGE_URL.trimEnd()}/123456/$objectKey"
                Log.i(TAG, "uploadToMinioWithS3Sdk: Upload successful, URL: $finalUrl")
                Log.i(TAG, "${result.eTag}")
                
                return finalUrl
            } else {
                Log.e(TAG, "uploadToMinioWithS3Sdk: MinIO credentials are not configured")
                return null
            }
            
        } catch (e: Exception) {
            Log.e(TAG, "uploadToMinioWithS3Sdk: Failed with exception", e)
            return null
        }
    }
    
    private fun tryDirectMinioUpload(file: File, contentType: String): String? {
        Log.i(TAG, "tryDirectMinioUpload: Redirecting to S3 SDK upload")
        return uploadToMinioWithS3Sdk(file, contentType)
    }
    
    private fun trySimpleUpload(token: String, file: File, contentType: String): String? {
        Log.i(TAG, "trySimpleUpload: Starting simple upload for ${file.name}")
        
        // Entries whose base config value lacks a scheme are dropped. For example, a blank
        // CHAT_API_URL gives "/third/object/put", which has no "://" and is skipped.
        val apiEndpoints = listOf(
            "${Config.API_URL.trimEnd()}/third/object/put",
            "${Config.CHAT_API_URL.trimEnd()}/third/object/put",
            "${Config.API_URL.trimEnd()}/object/put",
            "${Config.CHAT_API_URL.trimEnd()}/object/put"
        ).filter { it.contains("://") }
        
        // 构建文件名
        val userId = try { OpenIMClient.getInstance().loginUserID ?: "" } catch (_: Throwable) { "" }
        val ext = file.extension.ifBlank { "" }
        val timestamp = System.currentTimeMillis()
        val uuid = UUID.randomUUID().toString()
        // Unlike the S3 key, this name carries the "123456/" prefix. It is sent as the "name" form
        // field alongside the file.
        val fileName = "123456/moments/$userId/${timestamp}_${uuid.take(8)}.$ext"
        
        // Endpoints are tried in list order, and the first one that returns a non-blank data.url
        // wins. Errors are caught per endpoint, so one bad endpoint never stops the loop.
        for (apiUrl in apiEndpoints) {
            Log.i(TAG, "trySimpleUpload: trying endpoint $apiUrl")
            
            try {
                val multipartBody = MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("name", fileName)
                    .addFormDataPart("cause", "moments")
                    .addFormDataPart("file", file.name, file.asRequestBody(contentType.toMediaType()))
                    .build()
                
                val request = Request.Builder()
                    .url(apiUrl)
                    .post(multipartBody)
                    .addHeader("token", token)
                    .addHeader("operationID", UUID.randomUUID().toString())
                    .build()
                
                val response = client.newCall(request).execute()
                val responseBody = response.body?.string() ?: ""
                
                if (response.isSuccessful) {
                    Log.i(TAG, "trySimpleUpload: Success response: $responseBody")
                    // A blank body parses to null, so the json.get call below throws. The
                    // exception is caught and the loop continues with the next endpoint.
                    val json = gson.fromJson(responseBody, JsonObject::class.java)
                    val data = json.get("data")
                    
                    // Only the presence of data.url counts here, and errCode is not checked. If
                    // data is JSON null or not an object, asJsonObject throws and is caught like
                    // any other endpoint failure.
                    if (data?.asJsonObject?.get("url")?.asString?.isNotBlank() == true) {
                        val url = data.asJsonObject.get("url").asString
                        Log.i(TAG, "trySimpleUpload: Got URL: $url")
                        return url
                    }
                } else {
                    Log.e(TAG, "trySimpleUpload: Failed with code ${response.code}, body: $responseBody")
                }
            } catch (e: Exception) {
                Log.e(TAG, "trySimpleUpload: Exception for $apiUrl", e)
            }
        }
        
        Log.e(TAG, "trySimpleUpload: All endpoints failed")
        return null
    }
    
    /**
     * 后备方案：列出OpenIM SDK中可用的上传方法，目前总是返回null
     */
    private fun tryUploadWithSdk(file: File, contentType: String): String? {
        // Every path returns null, so in uploadFileSync each fallback that lands here ends the
        // upload with a null result.
        Log.i(TAG, "tryUploadWithSdk: Attempting SDK upload for ${file.name}")
        
        try {
            // This local value shadows the object's OkHttp client for the rest of the method.
            val client = OpenIMClient.getInstance()
            val methods = client.javaClass.methods
            
            // Log all available upload methods for debugging
            val uploadMethods = methods.filter { method -> 
                method.name.lowercase().contains("upload") && 
                method.parameterTypes.any { it == String::class.java || it == File::class.java }
            }
            
            Log.i(TAG, "tryUploadWithSdk: Found ${uploadMethods.size} upload methods: ${uploadMethods.map { it.name }}")
            
            Log.w(TAG, "tryUploadWithSdk: No suitable SDK upload method found, returning null")
            return null
            
        } catch (e: Exception) {
            Log.e(TAG, "tryUploadWithSdk failed", e)
            return null
        }
    }
    
    /**
     * 异步上传文件
     */
    fun uploadFileAsync(
        context: Context,
        file: File,
        contentType: String,
        callback: (String?) -> Unit
    ) {
        // The callback runs on this new thread, not the caller's. On Android, any UI work inside
        // it must be posted to the main thread.
        Thread {
            val url = uploadFileSync(context, file, contentType)
            callback(url)
        }.start()
    }
    
    /**
     * 获取IM token：依次尝试已保存的token、SDK方法和SDK字段
     */
    private fun getImToken(): String? {
        // Sources are checked in a fixed order: saved preferences, then a no-arg getToken(), then
        // a no-arg getLoginToken(), then any declared field whose name contains "token". The first
        // non-blank value wins.
        try {
            // First try to get token from our saved preferences
            val savedToken = getTokenFromPrefs()
            if (!savedToken.isNullOrBlank()) {
                Log.i(TAG, "getImToken: using saved token from SharedPreferences")
                return savedToken
            }
            
            // Try to get token from OpenIM SDK
            val client = OpenIMClient.getInstance()
            
            // Check available token-related methods
            val methods = client.javaClass.methods
            val tokenMethods = methods.filter { 
                it.name.lowercase().contains("token")
            }
            Log.i(TAG, "getImToken: available token methods: ${tokenMethods.map { it.name }}")
            
            // Try getToken method first
            var tokenMethod = methods.find { it.name == "getToken" && it.parameterCount == 0 }
            if (tokenMethod != null) {
                val result = tokenMethod.invoke(client)
                val token = result?.toString()?.trim()
                Log.i(TAG, "getImToken: getToken() returned: ${token?.take(20)}...")
                // The literal text "null" is rejected as well as blank, so a value whose toString
                // gives "null" is never sent as the token header.
                if (!token.isNullOrBlank() && token != "null") {
                    return token
                }
            }
            
            // Try getLoginToken method
            tokenMethod = methods.find { it.name == "getLoginToken" && it.parameterCount == 0 }
            if (tokenMethod != null) {
                val result = tokenMethod.invoke(client)
                val token = result?.toString()?.trim()
                Log.i(TAG, "getImToken: getLoginToken() returned: ${token?.take(20)}...")
                if (!token.isNullOrBlank() && token != "null") {
                    return token
                }
            }
            
            // Try using reflection to access token property if available
            val fields = client.javaClass.declaredFields
            val tokenFields = fields.filter { it.name.lowercase().contains("token") }
            Log.i(TAG, "getImToken: available token fields: ${tokenFields.map { it.name }}")
            
            for (field in tokenFields) {
                // declaredFields covers only fields of the runtime class itself, not its
                // superclasses. Setting isAccessible allows private fields to be read.
                field.isAccessible = true
                val value = field.get(client)
                val token = value?.toString()?.trim()
                Log.i(TAG, "getImToken: field ${field.name} returned: ${token?.take(20)}...")
                if (!token.isNullOrBlank() && token != "null") {
                    return token
                }
            }
            
            Log.w(TAG, "getImToken: no token found")
            return null
        } catch (e: Exception) {
            // Any reflection error ends the lookup with null, even if later sources in the order
            // were never tried.
            Log.e(TAG, "Failed to get IM token", e)
        }
        return null
    }

    private fun getTokenFromPrefs(): String? {
        return try {
            // The context is obtained reflectively, so token lookup needs no Context parameter
            // from callers. A missing context simply skips the preferences source.
            val ctx = getAppContext() ?: return null
            // The token is read from the private preferences file "im_token_prefs" under key
            // "im_token". A blank stored value is treated the same as none.
            val token = ctx.getSharedPreferences("im_token_prefs", Context.MODE_PRIVATE).getString("im_token", null)
            if (token != null && token.isNotBlank()) {
                Log.i(TAG, "getTokenFromPrefs: found token")
                token
            } else null
        } catch (e: Exception) {
            Log.e(TAG, "getTokenFromPrefs failed", e)
            null
        }
    }

    private fun getAppContext(): Context? {
        return try {
            // This calls ActivityThread.currentApplication through reflection. A null result, or a
            // result that is not a Context, makes the method return null.
            val clazz = Class.forName("android.app.ActivityThread")
            val app = clazz.getMethod("currentApplication").invoke(null)
            app as? Context
        } catch (e: Exception) {
            Log.e(TAG, "getAppContext failed", e)
            null
        }
    }
    
    /**
     * 初始化分片上传
     */
    private fun initMultipartUpload(
        token: String,
        file: File,
        contentType: String
    ): UploadInfo? {
        // 使用不同的API端点尝试
        val apiEndpoints = listOf(
            "${Config.API_URL.trimEnd()}/third/object/initiate_multipart_upload",
            "${Config.CHAT_API_URL.trimEnd()}/third/object/initiate_multipart_upload",
            "${Config.API_URL.trimEnd()}/object/initiate_multipart_upload",
            "${Config.CHAT_API_URL.trimEnd()}/object/initiate_multipart_upload",
            // MinIO endpoints
            "${Config.API_URL.trimEnd()}/third/minio/upload_init",
            "${Config.CHAT_API_URL.trimEnd()}/third/minio/upload_init",
            // Try direct MinIO/Object storage URLs
            "${Config.OBJECT_STORAGE_URL.trimEnd()}/initiate_multipart_upload",
            "${Config.OBJECT_STORAGE_URL.trimEnd()}/upload_init"
        ).filter { it.contains("://") }
        
        // 构建文件名
        val userId = try { OpenIMClient.getInstance().loginUserID ?: "" } catch (_: Throwable) { "" }
        val ext = file.extension.ifBlank { "" }
        val timestamp = System.currentTimeMillis()
        val uuid = UUID.randomUUID().toString()
        // This name is also passed to tryInitMultipartUpload as the fallback object key when the
        // response has no upload.key.
        val fileName = "123456/moments/$userId/${timestamp}_${uuid.take(8)}.$ext"
        
        // 计算文件的哈希作为fileId（用于分片上传的唯一标识）
        val fileHash = calculateMD5(file)
        // A null or blank hash stops the multipart route before any request is sent, and
        // uploadFileSync then falls back.
        if (fileHash.isNullOrBlank()) {
            Log.e(TAG, "Failed to calculate file hash")
            return null
        }
        
        Log.i(TAG, "initMultipartUpload: Calculated file hash: $fileHash")
        
        // 计算分片参数 - 使用5MB分片大小
        val partSize = 5 * 1024 * 1024L  // 5MB
        // 确保maxParts至少为1
        val maxParts = max(1, ((file.length() + partSize - 1) / partSize).toInt())
        
        Log.i(TAG, "initMultipartUpload: File size: ${file.length()}, partSize: $partSize, calculated maxParts: $maxParts")
        
        // 构建InitiateMultipartUploadReq
        val requestBody = JsonObject().apply {
            addProperty("hash", fileHash)  // 文件哈希（FileId）
            addProperty("name", fileName)  // 完整文件路径
            addProperty("contentType", contentType)  // 文件类型
            addProperty("size", file.length())  // 文件大小
            addProperty("partSize", partSize)  // 分片大小
            addProperty("maxParts", maxParts)  // 最大分片数量
            addProperty("cause", "moments")  // 上传原因
            addProperty("urlPrefix", "")  // 自定义URL前缀（可选）
        }
        
        Log.i(TAG, "initMultipartUpload: Request body: ${gson.toJson(requestBody)}")
        
        // 尝试所有API端点
        for (apiUrl in apiEndpoints) {
            Log.i(TAG, "initMultipartUpload: trying endpoint $apiUrl")
            
            // Each endpoint attempt builds a new request with its own operationID header. The JSON
            // body is serialized again from the same requestBody object.
            val request = Request.Builder()
                .url(apiUrl)
                .post(gson.toJson(requestBody).toRequestBody("application/json".toMediaType()))
                .addHeader("token", token)
                .addHeader("operationID", UUID.randomUUID().toString())
                .build()
            
            val uploadInfo = tryInitMultipartUpload(request, fileName)
            if (uploadInfo != null) {
                Log.i(TAG, "initMultipartUpload: success with endpoint $apiUrl")
                return uploadInfo
            }
        }
        
        Log.e(TAG, "initMultipartUpload: all endpoints failed")
        return null
    }
    
    private fun tryInitMultipartUpload(request: Request, objectKey: String): UploadInfo? {
        try {
            val response = client.newCall(request).execute()
            val responseBody = response.body?.string()
            
            // An attempt succeeds only with an HTTP 2xx status, a non-blank body, errCode 0, a
            // data object containing an upload object, and some signed URL.
            if (response.isSuccessful && !responseBody.isNullOrBlank()) {
                val json = gson.fromJson(responseBody, JsonObject::class.java)
                
                if (json.get("errCode")?.asInt == 0) {
                    val data = json.getAsJsonObject("data") ?: return null
                    val upload = data.getAsJsonObject("upload") ?: return null
                    
                    // 检查是否有直接的url字段，或者从parts中获取
                    val sign = data.getAsJsonObject("sign")
                    // A URL directly on sign takes precedence. Otherwise the url of the first
                    // entry in sign.parts is used, so only one part URL is ever taken.
                    val uploadUrl = sign?.get("url")?.asString
                        ?: sign?.getAsJsonArray("parts")?.firstOrNull()?.asJsonObject?.get("url")?.asString
                    
                    if (uploadUrl == null) return null
                    
                    // A missing uploadID or bucket becomes an empty string rather than a failure.
                    // A missing key falls back to the locally built fileName.
                    return UploadInfo(
                        uploadId = upload.get("uploadID")?.asString ?: "",
                        uploadUrl = uploadUrl,
                        objectKey = upload.get("key")?.asString ?: objectKey,
                        bucket = upload.get("bucket")?.asString ?: ""
                    )
                } else {
                    Log.e(TAG, "initMultipartUpload API error: $responseBody")
                }
            } else {
                Log.e(TAG, "initMultipartUpload failed: ${response.code}, body: $responseBody")
            }
        } catch (e: Exception) {
            Log.e(TAG, "initMultipartUpload exception", e)
        }
        return null
    }
    
    /**
     * 上传文件内容到MinIO，返回该分片的ETag，失败返回null
     */
    private fun uploadFileContent(
        uploadUrl: String,
        file: File,
        contentType: String
    ): String? {
        // No token header is added here. The request relies on whatever authorization the signed
        // URL itself carries.
        val request = Request.Builder()
            .url(uploadUrl)
            .put(file.asRequestBody(contentType.toMediaType()))
            .build()
        
        return try {
            val response = client.newCall(request).execute()
            val success = response.isSuccessful
            // Closing releases only the body. The status code and headers remain on the Response
            // object and are read afterwards.
            response.close()
            if (!success) {
                Log.e(TAG, "uploadFileContent failed: ${response.code}")
            }
            // A successful response without an ETag header yields an empty string, not null.
            // uploadFileSync therefore proceeds to completion with a blank etag.
            if (success) response.header("ETag").orEmpty() else null
        } catch (e: Exception) {
            Log.e(TAG, "uploadFileContent exception", e)
            null
        }
    }
    
    /**
     * 完成分片上传
     */
    private fun completeMultipartUpload(
        token: String,
        uploadInfo: UploadInfo,
        etag: String
    ): String? {
        // Completion always goes to API_URL's third/object path, whichever init endpoint actually
        // succeeded.
        val apiUrl = "${Config.API_URL.trimEnd()}/third/object/complete_multipart_upload"
        
        val requestBody = JsonObject().apply {
            addProperty("uploadID", uploadInfo.uploadId)
            addProperty("name", uploadInfo.objectKey)
            addProperty("cause", "moments")
            // parts 数组只包含一个分片（整个文件），带上传时返回的ETag
            val parts = JsonArray()
            val part = JsonObject().apply {
                addProperty("partNumber", 1)
                addProperty("etag", etag)
            }
            parts.add(part)
            add("parts", parts)
        }
        
        val request = Request.Builder()
            .url(apiUrl)
            .post(gson.toJson(requestBody).toRequestBody("application/json".toMediaType()))
            .addHeader("token", token)
            .addHeader("operationID", UUID.randomUUID().toString())
            .build()
        
        return try {
            val response = client.newCall(request).execute()
            val responseBody = response.body?.string()
            
            if (response.isSuccessful && !responseBody.isNullOrBlank()) {
                val json = gson.fromJson(responseBody, JsonObject::class.java)
                if (json.get("errCode")?.asInt == 0) {
                    // 成功，返回最终URL
                    json.getAsJsonObject("data")?.get("url")?.asString
                        ?: constructDirectUrl(uploadInfo.objectKey)
                } else {
                    Log.e(TAG, "completeMultipartUpload API error: $responseBody")
                    // API错误：上传未完成，返回null
                    null
                }
            } else {
                Log.e(TAG, "completeMultipartUpload failed: ${response.code}, body: $responseBody")
                // 失败：上传未完成，返回null
                null
            }
        } catch (e: Exception) {
            Log.e(TAG, "completeMultipartUpload exception", e)
            // 异常：上传未完成，返回null
            null
        }
    }
    
    /**
     * 直接构建URL（当API调用成功但未返回URL时）
     */
    private fun constructDirectUrl(objectKey: String): String? {
        val endpoint = Config.OBJECT_STORAGE_URL.trimEnd()
        
        // With a blank endpoint no URL can be built, and the null result is treated by callers as
        // a failed upload.
        if (endpoint.isBlank()) {
            return null
        }
        
        // MinIO path-style URL: https://storage.example/openim/path/to/file.jpg
        return "$endpoint/openim/$objectKey"
    }
    
    /**
     * 简化的上传方法 - 尝试不同的上传策略
     */
    fun uploadFileSimple(
        context: Context,
        file: File,
        contentType: String
    ): String? {
        Log.i(TAG, "uploadFileSimple: Starting simple upload for ${file.name}")
        
        // This entry point requires a token and uses only form uploads, never the S3 SDK or the
        // multipart flow.
        val token = getImToken()
        if (token.isNullOrBlank()) {
            Log.e(TAG, "No IM token for simple upload")
            return null
        }
        
        Log.i(TAG, "uploadFileSimple: Got IM token: ${token.take(20)}...")
        
        // 尝试不同的API端点和策略
        val strategies = listOf(
            // 策略1: 使用标准API
            "${Config.API_URL.trimEnd()}/third/object/put",
            "${Config.CHAT_API_URL.trimEnd()}/third/object/put",
            "${Config.API_URL.trimEnd()}/object/put",
            "${Config.CHAT_API_URL.trimEnd()}/object/put",
            // 策略2: 使用MinIO特定的API
            "${Config.API_URL.trimEnd()}/third/minio/upload",
            "${Config.CHAT_API_URL.trimEnd()}/third/minio/upload"
        ).filter { it.contains("://") }
        
        for (strategy in strategies) {
            Log.i(TAG, "uploadFileSimple: Trying endpoint $strategy")
            // With four arguments this resolves to the single-endpoint overload. Any non-null URL,
            // including one built by constructDirectUrl, ends the loop.
            val url = trySimpleUpload(strategy, token, file, contentType)
            if (url != null) {
                Log.i(TAG, "uploadFileSimple: Success with endpoint $strategy, URL: $url")
                return url
            }
        }
        
        Log.e(TAG, "uploadFileSimple: All endpoints failed")
        return null
    }
    
    private fun trySimpleUpload(apiUrl: String, token: String, file: File, contentType: String): String? {
        // 构建文件名
        val userId = try { OpenIMClient.getInstance().loginUserID ?: "" } catch (_: Throwable) { "" }
        val ext = file.extension.ifBlank { "" }
        val timestamp = System.currentTimeMillis()
        val uuid = UUID.randomUUID().toString()
        // A fresh timestamp and UUID are drawn on every call, so each endpoint attempt uploads
        // under a different name.
        val fileName = "123456/moments/$userId/${timestamp}_${uuid.take(8)}.$ext"
        
        val multipartBody = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("name", fileName)
            .addFormDataPart("contentType", contentType)
            .addFormDataPart("cause", "moments")
            .addFormDataPart("file", file.name, file.asRequestBody(contentType.toMediaType()))
            .build()
        
        val request = Request.Builder()
            .url(apiUrl)
            .post(multipartBody)
            .addHeader("token", token)
            .addHeader("operationID", UUID.randomUUID().toString())
            .build()
        
        try {
            val response = client.newCall(request).execute()
            val responseBody = response.body?.string()
            
            if (response.isSuccessful && !responseBody.isNullOrBlank()) {
                val json = gson.fromJson(responseBody, JsonObject::class.java)
                // Unlike the three-argument overload, a response counts as success only when
                // errCode is 0.
                if (json.get("errCode")?.asInt == 0) {
                    // 从data中获取URL
                    val data = json.getAsJsonObject("data")
                    // Without data.url the URL is built from fileName, which already begins with
                    // the "123456/" prefix.
                    return data?.get("url")?.asString
                        ?: constructDirectUrl(fileName)
                } else {
                    Log.w(TAG, "trySimpleUpload API error: $responseBody")
                }
            } else {
                Log.w(TAG, "trySimpleUpload failed: ${response.code}, body: $responseBody")
            }
        } catch (e: Exception) {
            Log.w(TAG, "trySimpleUpload exception", e)
        }
        
        return null
    }
    
    /**
     * 内部类：上传信息
     */
    private data class UploadInfo(
        val uploadId: String,
        val uploadUrl: String,
        val objectKey: String,
        val bucket: String
    )
    
    /**
     * 计算文件的哈希值
     * 用于分片上传的文件标识
     */
    private fun calculateMD5(file: File): String? {
        return try {
            val digest = java.security.MessageDigest.getInstance("")
            file.inputStream().use { input ->
                val buffer = ByteArray(8192)
                var bytesRead: Int
                // The file is streamed in 8192-byte chunks until read returns -1, so it is never
                // held whole in memory.
                while (input.read(buffer).also { bytesRead = it } != -1) {
                    digest.update(buffer, 0, bytesRead)
                }
            }
            digest.digest().joinToString("") { "".format(it) }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to calculate MD5", e)
            null
        }
    }
    
    /**
     * 获取文件的MIME类型
     */
    fun getContentType(file: File): String {
        // The extension is lowercased, so "PHOTO.JPG" maps to image/jpeg. A file with no extension
        // or an unlisted one gets application/octet-stream.
        val ext = file.extension.lowercase()
        return when (ext) {
            "jpg", "jpeg" -> "image/jpeg"
            "png" -> "image/png"
            "gif" -> "image/gif"
            "webp" -> ""
            "mp4" -> "video/mp4"
            "mov" -> "video/quicktime"
            "avi" -> "video/x-msvideo"
            "mkv" -> "video/x-matroska"
            "mp3" -> "audio/mpeg"
            "aac" -> "audio/aac"
            "m4a" -> "audio/mp4"
            "wav" -> "audio/wav"
            else -> "application/octet-stream"
        }
    }
}
