package com.example.bluechat.ui.chat

import android.net.Uri
import android.os.Bundle
import android.widget.MediaController
import android.widget.Toast
import android.widget.VideoView
import androidx.appcompat.app.AppCompatActivity
import com.example.bluechat.R
import java.io.File

/**
 * Plays one video full screen: extra video_url, a network URL or a local file path.
 */
class VideoPlayerActivity : AppCompatActivity() {

    companion object {
        const val EXTRA_VIDEO_URL = "video_url"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video_player)

        val source = intent.getStringExtra(EXTRA_VIDEO_URL)?.trim().orEmpty()
        if (source.isBlank()) {
            Toast.makeText(this, "视频地址无效", Toast.LENGTH_SHORT).show()
            finish()
            return
        }
        val videoView = findViewById<VideoView>(R.id.surfaceView)
        // A path starting with / is a local file; anything else is taken as a URL.
        val uri = if (source.startsWith("/")) Uri.fromFile(File(source)) else Uri.parse(source)
        videoView.setMediaController(MediaController(this).also { it.setAnchorView(videoView) })
        videoView.setOnErrorListener { _, _, _ ->
            Toast.makeText(this, "视频播放失败", Toast.LENGTH_SHORT).show()
            finish()
            true
        }
        videoView.setVideoURI(uri)
        videoView.start()
    }
}
