/*
 * Compares only File.name in case-sensitive String order, so same-named files in different folders
 * tie at 0.
 */
package com.example.bluechat

import java.io.File
import kotlin.comparisons.compareValues

/**
 * 文件名升序比较器。
 */
class FileNameComparator : Comparator<File> {
    override fun compare(o1: File, o2: File): Int = compareValues(o1.name, o2.name)
}
