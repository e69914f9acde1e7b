package site.movi47.app.ui

// 默认 contentType：恒返回 null。
internal object ContinueRailNullContentType : (Any?) -> Nothing? { override fun invoke(item: Any?): Nothing? = null }
