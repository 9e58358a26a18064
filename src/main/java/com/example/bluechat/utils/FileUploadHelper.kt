/*
 * Uploads a picked file from a content Uri to an S3-compatible object store and reports progress,
 * the public URL or an error through callbacks. uploadFile first copies the Uri's content into a
 * temporary cache file via uriToFile, builds a random object key from it, then checks the endpoint
 * and credentials from Config before creating a path-style S3 client. The upload runs through
 * TransferUtility, and its listener deletes the temporary file once the transfer completes, fails,
 * is canceled or reports an error.
 */
package com.example.bluechat.utils

import android.content.Context
import android.net.Uri
import android.util.Log
import com.amazonaws.ClientConfiguration
import com.amazonaws.Protocol
import com.amazonaws.auth.BasicAWSCredentials
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility
import com.amazonaws.services.s3.AmazonS3Client
import com.amazonaws.services.s3.S3ClientOptions
import com.amazonaws.services.s3.model.CannedAccessControlList
import com.example.bluechat.Config
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.util.UUID

object FileUploadHelper {
    private const val TAG = "FileUploadHelper"
    private const val BUCKET_NAME = "openim"
    
    /**
     * 上传文件到 MinIO
     * @param context Context
     * @param uri 文件 Uri
     * @param folder 存储文件夹 (默认 avatars)
     * @param onProgress 进度回调 (0-100)
     * @param onSuccess 成功回调，返回文件 URL
     * @param onError 错误回调
     */
    fun uploadFile(
        context: Context,
        uri: Uri,
        folder: String = "avatars",
        onProgress: ((Int) -> Unit)? = null,
        onSuccess: (String) -> Unit,
        onError: (String) -> Unit
    ) {
        try {
            // 转换 Uri 为 File
            val file = uriToFile(context, uri) ?: run {
                // uriToFile returns null on any read or copy failure, and in that case no
                // temporary file is left to clean up here.
                onError("无法读取文件")
                return
            }
            
            // 生成唯一文件名
            val extension = getFileExtension(file.name)
            // The extension comes from the temporary file's name, so a Uri typed image/png gives a
            // temp file such as upload_123.png and a key like avatars/<uuid>.png.
            val fileName = "$folder/${UUID.randomUUID()}.$extension"
            
            // MinIO 配置检查
            val endpoint = Config.OBJECT_STORAGE_URL
            // From here on the temporary file exists, so each early return deletes it before
            // reporting the error.
            if (endpoint.isBlank()) {
                file.delete()
                onError("存储服务配置错误")
                return
            }
            
            val accessKey = Config.MINIO_ACCESS_KEY
            val secretKey = Config.MINIO_SECRET_KEY
            if (accessKey.isBlank() || secretKey.isBlank()) {
                file.delete()
                onError("存储凭证未配置")
                return
            }
            
            // 创建 S3 客户端
            val clientConfig = ClientConfiguration().apply {
                protocol = if (endpoint.startsWith("http://")) Protocol.HTTP else Protocol.HTTPS
                // 使用 MinIO 兼容的签名
                signerOverride = "AWSS3V4SignerType"
            }
            
            val credentials = BasicAWSCredentials(accessKey, secretKey)
            val s3Client = AmazonS3Client(credentials, clientConfig).apply {
                // Path-style access puts the bucket in the URL path rather than the host name,
                // which is the layout the success URL below is built on.
                setEndpoint(endpoint)
                // MinIO 需要路径样式访问
                setS3ClientOptions(S3ClientOptions.builder().setPathStyleAccess(true).build())
            }
            
            // 使用 TransferUtility 上传
            val transferUtility = TransferUtility.builder()
                .context(context.applicationContext)
                .s3Client(s3Client)
                .defaultBucket(BUCKET_NAME)
                .build()
            
            // The transfer is started by this call, and the listener is attached to the returned
            // observer afterwards.
            val uploadObserver = transferUtility.upload(
                BUCKET_NAME,
                fileName,
                file,
                CannedAccessControlList.PublicRead
            )
            
            uploadObserver.setTransferListener(object : TransferListener {
                override fun onStateChanged(id: Int, state: TransferState?) {
                    when (state) {
                        TransferState.COMPLETED -> {
                            // 构造公开访问 URL
                            val fileUrl = "$endpoint/$BUCKET_NAME/$fileName"
                            Log.d(TAG, "Upload success: $fileUrl")
                            file.delete()
                            onSuccess(fileUrl)
                        }
                        TransferState.FAILED -> {
                            Log.e(TAG, "Upload failed")
                            file.delete()
                            onError("上传失败，请检查网络连接")
                        }
                        TransferState.CANCELED -> {
                            Log.w(TAG, "Upload canceled")
                            file.delete()
                            onError("上传已取消")
                        }
                        else -> {
                            // Non-terminal states such as waiting or in progress are only logged,
                            // so the temporary file stays until a final state arrives.
                            Log.d(TAG, "Upload state: $state")
                        }
                    }
                }
                
                override fun onProgressChanged(id: Int, bytesCurrent: Long, bytesTotal: Long) {
                    // The guard skips updates while the total size is unknown or zero, avoiding a
                    // division by zero; 512 of 2048 bytes reports 25.
                    if (bytesTotal > 0) {
                        val progress = (bytesCurrent * 100 / bytesTotal).toInt()
                        onProgress?.invoke(progress)
                        Log.d(TAG, "Upload progress: $progress%")
                    }
                }
                
                override fun onError(id: Int, ex: Exception?) {
                    Log.e(TAG, "Upload error", ex)
                    file.delete()
                    // The exception message is passed on when present, otherwise a generic upload
                    // error text.
                    onError(ex?.message ?: "上传出错")
                }
            })
        } catch (e: Exception) {
            // Catches exceptions thrown synchronously while building the client or starting the
            // transfer; later failures arrive through the listener instead.
            Log.e(TAG, "Upload exception", e)
            onError("上传失败: ${e.message}")
        }
    }
    
    /**
     * 将 Uri 转换为 File
     */
    private fun uriToFile(context: Context, uri: Uri): File? {
        return try {
            // A resolver that yields no stream for the Uri makes the conversion return null.
            val inputStream: InputStream = context.contentResolver.openInputStream(uri) ?: return null
            
            // 根据 MIME 类型确定扩展名
            val contentResolver = context.contentResolver
            val type = contentResolver.getType(uri)
            // The MIME type is matched by substring, and anything unrecognised or missing falls
            // back to jpg, so application/pdf is stored with a .jpg name.
            val extension = when {
                type?.contains("jpeg") == true || type?.contains("jpg") == true -> "jpg"
                type?.contains("png") == true -> "png"
                type?.contains("gif") == true -> "gif"
                type?.contains("webp") == true -> "webp"
                else -> "jpg"
            }
            
            // 创建临时文件
            val file = File.createTempFile("upload_", ".$extension", context.cacheDir)
            
            FileOutputStream(file).use { output ->
                inputStream.copyTo(output)
            }
            inputStream.close()
            
            file
        } catch (e: Exception) {
            Log.e(TAG, "URI to file error", e)
            null
        }
    }
    
    /**
     * Returns the text after the last dot, or "jpg" when the name has no dot, so "upload_42.gif"
     * gives "gif".
     */
    private fun getFileExtension(fileName: String): String {
        return fileName.substringAfterLast('.', "jpg")
    }
}
