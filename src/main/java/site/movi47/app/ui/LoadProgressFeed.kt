package site.movi47.app.ui

import site.movi47.app.data.Net
import site.movi47.app.data.ProgressResponse

// 拉取观看进度列表。
suspend fun loadProgressFeed(): ProgressResponse = Net.api.progressFeed()
