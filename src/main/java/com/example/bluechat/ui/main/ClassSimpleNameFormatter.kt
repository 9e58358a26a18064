package com.example.bluechat.ui.main

/**
 * 把 Class 转换为其简单类名 - MeFragment 中用于显示类型名称
 */
object ClassSimpleNameFormatter : (Class<*>) -> CharSequence {
    override fun invoke(tag: Class<*>): CharSequence {
        // simpleName is empty for anonymous classes, so the result can be blank.
        return tag.simpleName
    }
}
