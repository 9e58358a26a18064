/*
 * Walks the user through choosing an unlock gesture. The pattern view's listener passes each
 * finished drawing to handlePatternComplete, which rejects drawings under four cells, keeps the
 * first valid one and switches to confirm mode. It then compares the second drawing with the first
 * by their SHA-1 strings. A match saves that hash to the unlock_settings preferences and finishes
 * with RESULT_OK, while a mismatch or the reset button calls resetPattern, which starts the flow
 * over.
 */
package com.example.bluechat.ui.unlock

import android.app.Activity
import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.example.bluechat.databinding.ActivityGestureSetupBinding
import me.zhanghai.android.patternlock.PatternUtils
import me.zhanghai.android.patternlock.PatternView

/**
 * 手势密码设置页面
 *
 * 流程: 绘制手势 -> 确认手势 -> 保存
 */
class GestureSetupActivity : AppCompatActivity() {

    companion object {
        private const val TAG = "GestureSetup"
        private const val PREFS_NAME = "unlock_settings"
        private const val KEY_GESTURE_PASSWORD = "gesture_password"
        /**
         * A drawing of three cells or fewer is refused and leaves the first-drawing and confirm
         * state unchanged.
         */
        private const val MIN_CELL_COUNT = 4
        private const val CLEAR_DELAY_MS = 1000L
    }

    private lateinit var binding: ActivityGestureSetupBinding

    // 状态
    private var firstPattern: List<PatternView.Cell>? = null
    /**
     * Is false while waiting for the first drawing and true once firstPattern holds a valid one;
     * resetPattern clears both together.
     */
    private var isConfirmMode = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityGestureSetupBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setupPatternView()
        setupButtons()
    }

    /**
     * 初始化 PatternView
     */
    private fun setupPatternView() {
        binding.patternView.setOnPatternListener(object : PatternView.OnPatternListener {
            override fun onPatternStart() {
                // Hides any earlier error message as soon as a new drawing begins.
                binding.tvError.visibility = View.GONE
            }

            override fun onPatternCleared() {
                // 清除时不做任何处理
            }

            override fun onPatternDetected(pattern: List<PatternView.Cell>) {
                handlePatternComplete(pattern)
            }

            override fun onPatternCellAdded(pattern: List<PatternView.Cell>) {
                // 绘制中不做处理
            }
        })
    }

    /**
     * 初始化按钮
     */
    private fun setupButtons() {
        binding.btnReset.setOnClickListener {
            resetPattern()
        }
    }

    /**
     * 处理手势绘制完成
     */
    private fun handlePatternComplete(pattern: List<PatternView.Cell>) {
        // 检查点数量
        if (pattern.size < MIN_CELL_COUNT) {
            binding.tvError.text = "手势密码至少需要连接${MIN_CELL_COUNT}个点"
            binding.tvError.visibility = View.VISIBLE
            binding.patternView.setDisplayMode(PatternView.DisplayMode.Wrong)
            // The wrong drawing stays visible for one second before only the drawing is cleared;
            // the mode is kept, so a too-short confirm attempt can be redrawn without starting
            // over.
            binding.patternView.postDelayed({
                binding.patternView.clearPattern()
            }, CLEAR_DELAY_MS)
            return
        }

        if (!isConfirmMode) {
            // 首次绘制 -> 进入确认模式
            firstPattern = pattern.toList()
            isConfirmMode = true
            binding.tvHint.text = "请再次绘制确认手势密码"
            binding.tvError.visibility = View.GONE
            binding.btnReset.visibility = View.VISIBLE
            binding.patternView.setDisplayMode(PatternView.DisplayMode.Correct)
            // Shows the accepted pattern briefly, for 300 ms, before clearing the view for the
            // second drawing.
            binding.patternView.postDelayed({
                binding.patternView.clearPattern()
            }, 300)
        } else {
            // 确认模式 -> 比对两次手势
            val firstHash = PatternUtils.patternToSha1String(firstPattern)
            val secondHash = PatternUtils.patternToSha1String(pattern)

            if (firstHash == secondHash) {
                // 手势一致，保存
                saveGesturePattern(secondHash!!)
                binding.patternView.setDisplayMode(PatternView.DisplayMode.Correct)
                // The result is set after 500 ms, so the correct-state display is seen before the
                // activity closes.
                binding.patternView.postDelayed({
                    setResult(Activity.RESULT_OK)
                    finish()
                }, 500)
            } else {
                // 手势不一致，重试
                binding.tvError.text = "两次绘制的手势不一致，请重新绘制"
                binding.tvError.visibility = View.VISIBLE
                binding.patternView.setDisplayMode(PatternView.DisplayMode.Wrong)
                // After a mismatch the whole setup restarts, so the first drawing is discarded
                // along with the second.
                binding.patternView.postDelayed({
                    resetPattern()
                }, CLEAR_DELAY_MS)
            }
        }
    }

    /**
     * 重置手势设置
     */
    private fun resetPattern() {
        firstPattern = null
        isConfirmMode = false
        binding.tvHint.text = "请绘制您的手势密码"
        binding.tvError.visibility = View.GONE
        binding.btnReset.visibility = View.GONE
        binding.patternView.clearPattern()
    }

    /**
     * 保存手势密码 (SHA1 哈希)
     */
    private fun saveGesturePattern(patternSha1: String) {
        // Only the hash is stored, under gesture_password; apply() writes in the background, so
        // the finish() that follows does not wait on storage.
        getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
            .edit()
            .putString(KEY_GESTURE_PASSWORD, patternSha1)
            .apply()
        Log.d(TAG, "手势密码已保存")
    }

    override fun onBackPressed() {
        super.onBackPressed()
    }
}
