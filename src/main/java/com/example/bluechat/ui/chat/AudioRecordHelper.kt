package com.example.bluechat.ui.chat

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import android.util.Log

import java.io.File

/**
 * Audio recording helper for voice notes
 * 
 * Provides start/stop recording with automatic resource management:
 * - Auto-prepare() before start()
 * - Auto-release() on stop or failed start
 * - Errors from the recorder are caught and logged
 * 
 * @property context Context for the cache directory and the recorder
 */
class AudioRecordHelper(private val context: Context) {
    
    private var recorder: MediaRecorder? = null
    private var outputFile: File? = null

    /**
     * Start audio recording
     * 
     * @return true if recording started successfully, false otherwise
     */
    fun start(): Boolean {
        // Only one recording at a time; a second start leaves the current one running.
        if (recorder != null) {
            Log.w("AudioRecordHelper", "录音器已在使用中")
            return false
        }

        // The millisecond timestamp keeps names distinct per start. Files stay in the cache dir
        // and are never deleted here.
        val file = File(context.cacheDir, "voice_${System.currentTimeMillis()}.m4a")
        outputFile = file
        Log.d("AudioRecordHelper", "准备录音到: ${file.absolutePath}")

        val mediaRecorder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            MediaRecorder(context)
        } else {
            @Suppress("DEPRECATION")
            MediaRecorder()
        }
        // Set before configuring; a failed start below resets it and outputFile to null.
        recorder = mediaRecorder

        return runCatching {
            @Suppress("DEPRECATION")
            mediaRecorder.apply {
                // MediaRecorder needs this order: source, format, encoder, output path, then
                // prepare and start.
                setAudioSource(MediaRecorder.AudioSource.MIC)
                setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                setOutputFile(file.absolutePath)
                prepare()  // 关键：prepare()在start()前调用
                start()
            }
            Log.i("AudioRecordHelper", "录音已启动")
            true
        }.getOrElse { throwable ->
            Log.e("AudioRecordHelper", "录音启动失败: ${throwable.message}", throwable)
            // 启动失败时立即清理资源
            runCatching { mediaRecorder.release() }
            recorder = null
            outputFile = null
            false
        }
    }

    /**
     * Stop audio recording and return file path
     * 
     * @return file path if successful, null otherwise
     */
    fun stop(): String? {
        val activeRecorder = recorder
        if (activeRecorder == null) {
            Log.w("AudioRecordHelper", "停止录音时recorder为空")
            return null
        }

        val file = outputFile
        // 立即置空，防止重复操作
        recorder = null
        outputFile = null

        // stop()和release()必须成对调用，确保资源释放
        runCatching {
            // stop() throws when no audio was captured, e.g. after a very short tap; release still
            // runs.
            activeRecorder.stop()
        }.onFailure { e ->
            Log.e("AudioRecordHelper", "停止录音失败: ${e.message}")
        }
        runCatching {
            activeRecorder.release()
        }

        // 检查文件是否有效
        return file?.takeIf { it.exists() && it.length() > 0 }?.let {
            Log.i("AudioRecordHelper", "录音已保存: ${it.absolutePath}, 大小: ${it.length()}字节")
            it.absolutePath
        } ?: run {
            Log.w("AudioRecordHelper", "录音文件无效或为空: ${file?.absolutePath}")
            null
        }
    }
}
