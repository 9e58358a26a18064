/*
 * Holds the fixed emoji sets for the chat panel: three categories, each a tab icon plus its emoji
 * strings.
 */
package com.example.bluechat.ui.chat

/**
 * The emoji panel's content: one tab per category, the tab showing its icon.
 */
object EmojiData {
    /**
     * In every category, the icon is also the first entry of its emoji list.
     */
    data class Category(val icon: String, val emojis: List<String>)

    /**
     * List order is tab order. The categories hold 48, 16 and 16 emojis. Some entries, such as the
     * heart, carry a variation selector, so an entry may span several characters and must be
     * inserted as a whole string.
     */
    val categories: List<Category> = listOf(
        Category(
            "😀",
            listOf(
                "😀", "😁", "😂", "🤣", "😃", "😄", "😅", "😆", "😉", "😊", "😋", "😎", "😍", "😘", "🥰", "😗",
                "🙂", "🤗", "🤩", "🤔", "😐", "😑", "😶", "🙄", "😏", "😣", "😥", "😮", "😯", "😪", "😫", "😴",
                "😌", "😛", "😜", "😝", "😒", "😓", "😔", "😕", "🙃", "😲", "😖", "😞", "😟", "😤", "😢", "😭",
            ),
        ),
        Category(
            "👍",
            listOf(
                "👍", "👎", "👌", "✌️", "🤞", "🤝", "👏", "🙌", "👋", "🙏", "💪", "👀", "👆", "👇", "👈", "👉",
            ),
        ),
        Category(
            "❤️",
            listOf(
                "❤️", "🧡", "💛", "💚", "💙", "💜", "💔", "💯", "🔥", "🎉", "🎁", "🌹", "☀️", "🌙", "⭐", "☕",
            ),
        ),
    )
}
