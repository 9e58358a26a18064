package com.example.bluechat.ui.main

import androidx.fragment.app.Fragment
import com.example.bluechat.R

/**
 * The news tab (nav_news). Its layout fragment_news hosts MomentsFragment as a child fragment.
 */
class NewsFragment : Fragment(R.layout.fragment_news)
