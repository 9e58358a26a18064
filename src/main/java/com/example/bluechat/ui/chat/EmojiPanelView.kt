/*
 * Shows a grid of emojis for one category at a time, with a row of category tabs and a backspace
 * button, and edits whichever EditText is assigned to targetEditText. A tap on a grid cell goes
 * from EmojiAdapter's click lambda into insertEmoji, which replaces the current selection with the
 * emoji. A tab click goes through selectCategory, which swaps the adapter's list and re-highlights
 * the tabs. Until targetEditText is set, every insert and delete handler returns without changing
 * anything.
 */
package com.example.bluechat.ui.chat

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.bluechat.R
import kotlin.math.max
import kotlin.math.min

class EmojiPanelView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : FrameLayout(context, attrs, defStyle) {

    /**
     * While null, insertEmoji, deleteOneChar and the long-press handler all return early, so set
     * it before the panel is shown.
     */
    var targetEditText: EditText? = null

    private val rvEmojis: RecyclerView
    private val categoryBar: LinearLayout
    private val btnBackspace: ImageView
    private val adapter = EmojiAdapter { emoji -> insertEmoji(emoji) }
    /**
     * Kept in the same order as EmojiData.categories, so selectCategory can compare each tab's
     * position with the chosen category index.
     */
    private val categoryTabs = mutableListOf<TextView>()
    private var selectedIndex = 0

    init {
        LayoutInflater.from(context).inflate(R.layout.view_emoji_panel, this, true)
        rvEmojis = findViewById(R.id.rvEmojis)
        categoryBar = findViewById(R.id.categoryBar)
        btnBackspace = findViewById(R.id.btnBackspace)

        // Eight emojis per row.
        rvEmojis.layoutManager = GridLayoutManager(context, 8)
        rvEmojis.adapter = adapter

        // populate category tabs
        EmojiData.categories.forEachIndexed { index, category ->
            val tab = TextView(context).apply {
                text = category.icon
                textSize = 20f
                setPadding(dp(12), dp(4), dp(12), dp(4))
                // Each tab captures its own index, which matches its category's position in
                // EmojiData.categories.
                setOnClickListener { selectCategory(index) }
            }
            categoryBar.addView(tab)
            categoryTabs.add(tab)
        }

        // backspace support: single tap deletes one char, long press deletes all text before the cursor
        btnBackspace.setOnClickListener { deleteOneChar() }
        btnBackspace.setOnLongClickListener {
            // Returns true even with no target, so the long press is still consumed.
            val et = targetEditText ?: return@setOnLongClickListener true
            val pos = et.selectionStart
            if (pos > 0) {
                // For example, "hello world" with the cursor at 5 becomes " world".
                et.text.delete(0, pos)
            }
            true
        }

        // select first category
        selectCategory(0)
    }

    private fun selectCategory(index: Int) {
        selectedIndex = index
        // index must be a valid position in EmojiData.categories, so the init call with 0 needs at
        // least one category.
        adapter.setData(EmojiData.categories[index].emojis)
        // Scrolls to the top so a newly chosen category starts at its first emoji.
        rvEmojis.scrollToPosition(0)
        // highlight
        categoryTabs.forEachIndexed { i, tv ->
            tv.setBackgroundColor(if (i == index) Color.parseColor("#E0E0E0") else Color.TRANSPARENT)
            tv.setTypeface(null, if (i == index) android.graphics.Typeface.BOLD else android.graphics.Typeface.NORMAL)
        }
    }

    private fun insertEmoji(emoji: String) {
        val et = targetEditText ?: return
        // selectionStart and selectionEnd are -1 when the field has no selection, so the emoji
        // then goes at position 0.
        val start = et.selectionStart.coerceAtLeast(0)
        val end = et.selectionEnd.coerceAtLeast(0)
        // Ordering the bounds handles a backward selection; for example, start 7 and end 3
        // replaces characters 3 to 7.
        et.text.replace(min(start, end), max(start, end), emoji)
    }

    private fun deleteOneChar() {
        val et = targetEditText ?: return
        // Sends a full DEL down/up pair, so the EditText's own key handling decides what is
        // removed.
        val event = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL)
        et.dispatchKeyEvent(event)
        val up = KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL)
        et.dispatchKeyEvent(up)
    }

    /**
     * Converts dp to pixels and truncates; at density 2.0, dp(12) gives 24.
     */
    private fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()

    // --- adapter ---

    private class EmojiAdapter(private val onClick: (String) -> Unit) :
        RecyclerView.Adapter<EmojiAdapter.VH>() {

        private var items = listOf<String>()
        // Rebinds the whole grid on each category switch.
        fun setData(data: List<String>) { items = data; notifyDataSetChanged() }

        override fun getItemCount() = items.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_emoji, parent, false)
            return VH(view)
        }

        override fun onBindViewHolder(holder: VH, position: Int) {
            val emoji = items[position]
            holder.tv.text = emoji
            // The listener is set again on every bind because recycled holders are reused for
            // other emojis.
            holder.tv.setOnClickListener { onClick(emoji) }
        }

        class VH(view: View) : RecyclerView.ViewHolder(view) {
            val tv: TextView = view.findViewById(R.id.tvEmoji)
        }
    }
}
