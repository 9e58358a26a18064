/*
 * Lets the signed-in user compose a moment from text and up to nine picked images, then publishes
 * it. onCreate wires the toolbar, text watcher, image grid and add button. Picker results and
 * removals change selectedImages, and each change is followed by updateSelectedImages and
 * updatePostButton so the grid, counter and post button stay in step. Posting runs in an IO
 * coroutine: each image is copied into app storage and uploaded with fallbacks and retries, then
 * the post goes to the backend and into the local database before the screen closes.
 */
package com.example.bluechat.ui.moments

import android.app.ProgressDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.example.bluechat.R
import com.example.bluechat.databinding.ActivityPostMomentBinding
import com.example.bluechat.service.MomentsBackendService
import com.example.bluechat.ui.chat.ChatDatabase
import com.example.bluechat.ui.chat.MomentsPostEntity
import com.example.bluechat.util.AvatarCache
import com.example.bluechat.util.FileUploadManager
import io.openim.android.sdk.OpenIMClient
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PostMomentActivity : AppCompatActivity() {
    private lateinit var binding: ActivityPostMomentBinding
    private lateinit var selectedImagesAdapter: SelectedImagesAdapter
    /**
     * Holds the chosen images. The adapter only receives copies through updateImages, and the
     * picker callback and the add button keep this list at nine or fewer.
     */
    private val selectedImages = mutableListOf<Uri>()
    
    /**
     * Registered as a property initializer so that registration happens before the activity
     * starts, as the Activity Result API requires.
     */
    private val pickImagesLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == RESULT_OK) {
            result.data?.let { data ->
                // 处理多选图片
                val clipData = data.clipData
                // With multiple selection the picker returns clipData. Otherwise only data.data
                // carries the single uri.
                if (clipData != null) {
                    // 多选：获取所有选中的图片（最多9张）
                    val count = minOf(clipData.itemCount, 9 - selectedImages.size)
                    for (i in 0 until count) {
                        val uri = clipData.getItemAt(i).uri
                        selectedImages.add(uri)
                    }
                } else {
                    // 单选：添加一张图片
                    data.data?.let { uri ->
                        if (selectedImages.size < 9) {
                            selectedImages.add(uri)
                        }
                    }
                }
                // Both refreshes run only when result data is present, so a cancelled picker
                // leaves the UI unchanged.
                updateSelectedImages()
                updatePostButton()
            }
        }
    }
    
    /**
     * setupToolbar calls updatePostButton, so the binding must be inflated first. The adapter must
     * exist before any picker result calls updateSelectedImages.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityPostMomentBinding.inflate(layoutInflater)
        setContentView(binding.root)
        
        setupToolbar()
        setupTextInput()
        setupImageSelection()
        setupAddMediaButton()
    }
    
    private fun setupToolbar() {
        binding.toolbar.setNavigationOnClickListener {
            finish()
        }
        
        binding.postButton.setOnClickListener {
            val text = binding.textInput.text.toString().trim()
            // Re-checks the condition updatePostButton uses, so a tap with only whitespace and no
            // images does nothing.
            if (text.isNotEmpty() || selectedImages.isNotEmpty()) {
                publishMoment(text, selectedImages)
            }
        }
        
        updatePostButton()
    }
    
    private fun setupTextInput() {
        binding.textInput.addTextChangedListener(object : android.text.TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: android.text.Editable?) {
                updatePostButton()
            }
        })
    }
    
    private fun setupImageSelection() {
        // The callback receives the position captured at bind time and removes that index from
        // selectedImages. It then refreshes the grid and the post button.
        selectedImagesAdapter = SelectedImagesAdapter(emptyList()) { position ->
            selectedImages.removeAt(position)
            updateSelectedImages()
            updatePostButton()
        }
        // Three columns, so nine images fill a 3x3 grid.
        binding.selectedImagesRecyclerView.layoutManager = 
            GridLayoutManager(this, 3)
        binding.selectedImagesRecyclerView.adapter = selectedImagesAdapter
    }
    
    private fun setupAddMediaButton() {
        binding.addMediaButton.setOnClickListener {
            // The tap is refused at nine, so the picker never opens when nothing more can be
            // added.
            if (selectedImages.size >= 9) {
                Toast.makeText(this, "最多选择9张图片", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            
            val intent = Intent(Intent.ACTION_PICK).apply {
                type = "image/*"
                // EXTRA_ALLOW_MULTIPLE is only a request. A picker that ignores it returns one
                // image in data.data, and the launcher callback handles that case.
                putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
            }
            pickImagesLauncher.launch(intent)
        }
    }
    
    /**
     * An empty list hides the grid and the counter and shows the add button. Otherwise the counter
     * reads size/9, for example "4/9", and the add button hides once nine are chosen.
     */
    private fun updateSelectedImages() {
        if (selectedImages.isEmpty()) {
            binding.selectedImagesRecyclerView.visibility = View.GONE
            binding.imageCountTextView.visibility = View.GONE
            binding.addMediaButton.visibility = View.VISIBLE
        } else {
            binding.selectedImagesRecyclerView.visibility = View.VISIBLE
            binding.imageCountTextView.visibility = View.VISIBLE
            binding.imageCountTextView.text = "${selectedImages.size}/9"
            if (selectedImages.size >= 9) {
                binding.addMediaButton.visibility = View.GONE
            } else {
                binding.addMediaButton.visibility = View.VISIBLE
            }
        }
        // Runs on both paths, so the adapter gets the current list after every change.
        selectedImagesAdapter.updateImages(selectedImages)
    }
    
    private fun updatePostButton() {
        // Whitespace-only text counts as empty, so "   " with no images leaves the button disabled
        // at half opacity.
        val hasText = binding.textInput.text.toString().trim().isNotEmpty()
        val hasImages = selectedImages.isNotEmpty()
        binding.postButton.isEnabled = hasText || hasImages
        binding.postButton.alpha = if (hasText || hasImages) 1.0f else 0.5f
    }
    
    private fun publishMoment(text: String, imageUris: List<Uri>) {
        // Any exception from the SDK becomes null. A null or blank id is treated as not logged in
        // and stops before any dialog or upload.
        val ownerUserId = runCatching {
            OpenIMClient.getInstance().loginUserID
        }.getOrNull().orEmpty().trim()
        
        if (ownerUserId.isBlank()) {
            Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show()
            return
        }
        
        val progressDialog = ProgressDialog(this).apply {
            setMessage("正在发布...")
            // The dialog cannot be cancelled, so it stays until a success, failure or abort path
            // dismisses it on the main thread.
            setCancelable(false)
            show()
        }
        
        // Uploads and database writes run on IO, and every UI change switches to Main through
        // withContext.
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                // 上传图片到文件服务
                val uploadedUrls = mutableListOf<String>()
                
                // Images are handled one at a time in order, so uploadedUrls keeps the same order
                // as imageUris.
                imageUris.forEachIndexed { index, imageUri ->
                    withContext(Dispatchers.Main) {
                        progressDialog.setMessage("正在上传图片 ${index + 1}/${imageUris.size}...")
                    }
                    
                    // 复制到本地文件
                    val localFilePath = copyUriToMomentsFiles(imageUri, "image")
                    // A null path ends the whole coroutine. URLs already uploaded are dropped,
                    // nothing is saved and the activity stays open.
                    if (localFilePath.isNullOrBlank()) {
                        withContext(Dispatchers.Main) {
                            progressDialog.dismiss()
                            Toast.makeText(this@PostMomentActivity, "图片 ${index + 1} 处理失败", Toast.LENGTH_SHORT).show()
                        }
                        return@launch
                    }
                    
                    val file = File(localFilePath)
                    val contentType = FileUploadManager.getContentType(file)
                    
                    // 第一次上传
                    var url = FileUploadManager.uploadFileSync(applicationContext, file, contentType)
                    
                    // 返回 null 时改用简单上传
                    if (url == null) {
                        // This runs only for a null result. A blank string skips straight to the
                        // retry check.
                        url = FileUploadManager.uploadFileSimple(applicationContext, file, contentType)
                    }
                    
                    // 重试2次
                    if (url.isNullOrBlank()) {
                        url = null
                        var retry = 0
                        // Up to two more rounds, each trying uploadFileSync and then
                        // uploadFileSimple on null. Counting the first attempt, that makes at most
                        // six upload calls per image.
                        while (retry < 2 && url.isNullOrBlank()) {
                            url = FileUploadManager.uploadFileSync(applicationContext, file, contentType)
                            if (url == null) {
                                url = FileUploadManager.uploadFileSimple(applicationContext, file, contentType)
                            }
                            retry++
                        }
                    }
                    
                    // 如果仍然失败，提示错误
                    if (url.isNullOrBlank()) {
                        withContext(Dispatchers.Main) {
                            progressDialog.dismiss()
                            Toast.makeText(this@PostMomentActivity, "图片上传失败，请检查网络后重试", Toast.LENGTH_SHORT).show()
                        }
                        return@launch
                    }
                    
                    // 成功获得URL，添加到列表
                    uploadedUrls.add(url)
                }
                
                // 保存朋友圈到本地
                val mediaUrlsStored = if (imageUris.isEmpty()) null else uploadedUrls.joinToString(",")
                
                withContext(Dispatchers.Main) {
                    progressDialog.setMessage("正在保存...")
                }
                // The id joins the current millis with a random number in 0..99999, giving for
                // example post_<millis>_4821.
                val postId = "post_${System.currentTimeMillis()}_${(Math.random() * 100000).toInt()}"
                val createdAtMillis = System.currentTimeMillis()
                // Read on the IO thread. When no http(s) avatar is found this is null, and
                // authorFaceUrl is stored as null.
                val senderAvatarUrl = getSelfAvatarUrl()
                
                val entity = MomentsPostEntity(
                    ownerUserId = ownerUserId,
                    postId = postId,
                    authorId = ownerUserId,
                    authorFaceUrl = senderAvatarUrl,
                    text = text,
                    mediaType = if (mediaUrlsStored == null) "none" else "image",
                    mediaUri = mediaUrlsStored,
                    createTimeMs = createdAtMillis,
                )
                
                // The backend call comes before the local row. If savePost throws, nothing is
                // stored locally, the catch block reports failure and a retry posts once.
                // 保存到后端
                MomentsBackendService.savePost(entity)
                
                // Runs only after savePost returns, so the local row is written only when the
                // backend call succeeded.
                ChatDatabase.get(applicationContext).momentsPostDao().upsert(entity)
                
                // Reaching this point means every image yielded a URL, so mediaUri lists them all.
                // Two images give "url1,url2", and no images give null with mediaType "none".
                withContext(Dispatchers.Main) {
                    progressDialog.dismiss()
                    finish()
                }
                
            } catch (e: Exception) {
                // Catches exceptions from savePost, the DAO or the uploads. The message is shown
                // and the activity stays open for another attempt.
                withContext(Dispatchers.Main) {
                    progressDialog.dismiss()
                    Toast.makeText(this@PostMomentActivity, "发布失败: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
    
    private fun getSelfAvatarUrl(): String? {
        val myUserId = runCatching {
            OpenIMClient.getInstance().loginUserID
        }.getOrNull().orEmpty().trim()
        if (myUserId.isBlank()) return null
        
        val inMem = AvatarCache.get(myUserId)
        if (!inMem.isNullOrBlank() && (inMem.startsWith("http://") || inMem.startsWith("https://"))) return inMem
        
        val sp = getSharedPreferences("profile_cache", MODE_PRIVATE)
        val persisted = sp.getString("avatar_url_$myUserId", null)?.trim()
        if (!persisted.isNullOrBlank() && (persisted.startsWith("http://") || persisted.startsWith("https://"))) return persisted
        
        // 回退到 avatar_path 键
        val legacyUrl = (sp.getString("avatar_path_$myUserId", null) ?: sp.getString("avatar_path", null))?.trim()
        if (!legacyUrl.isNullOrBlank() && (legacyUrl.startsWith("http://") || legacyUrl.startsWith("https://"))) return legacyUrl
        
        return null
    }
    
    /**
     * Copies the content uri into filesDir/moments_media under a name built from millis and a
     * random number in 0..999. The extension is .mp4 only for "video" and .jpg for anything else,
     * whatever the real format. Any exception returns null, which the caller treats as a failed
     * image.
     */
    private fun copyUriToMomentsFiles(uri: Uri, mediaType: String): String? {
        return try {
            val ext = if (mediaType == "video") ".mp4" else ".jpg"
            // mkdirs creates the folder on first use and does nothing if it already exists.
            val dir = File(filesDir, "moments_media").apply { mkdirs() }
            val out = File(dir, "moment_${System.currentTimeMillis()}_${(Math.random() * 1000).toInt()}$ext")
            contentResolver.openInputStream(uri)?.use { input ->
                out.outputStream().use { output ->
                    input.copyTo(output)
                }
            }
            out.absolutePath
        } catch (_: Exception) {
            null
        }
    }
    
    // RecyclerView Adapter
    private class SelectedImagesAdapter(
        private var images: List<Uri>,
        private val onRemove: (Int) -> Unit
    ) : RecyclerView.Adapter<SelectedImagesAdapter.ViewHolder>() {
        
        /**
         * Stores a copy, so later edits to selectedImages do not change what is shown until the
         * next call. notifyDataSetChanged rebinds every item, which also refreshes the positions
         * captured for removal.
         */
        fun updateImages(newImages: List<Uri>) {
            images = newImages.toList()
            notifyDataSetChanged()
        }
        
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = android.view.LayoutInflater.from(parent.context)
                .inflate(R.layout.item_selected_image, parent, false)
            return ViewHolder(view)
        }
        
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.bind(images[position], position)
        }
        
        override fun getItemCount() = images.size
        
        /**
         * Declared inner so the holder can reach the adapter's onRemove.
         */
        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val imageView: ImageView = itemView.findViewById(R.id.imageView)
            private val removeButton: ImageView = itemView.findViewById(R.id.removeButton)
            
            /**
             * The remove listener captures this position, and onRemove uses it as an index into
             * selectedImages.
             */
            fun bind(uri: Uri, position: Int) {
                Glide.with(imageView).load(uri).centerCrop().into(imageView)
                removeButton.setOnClickListener {
                    onRemove(position)
                }
            }
        }
    }
}
