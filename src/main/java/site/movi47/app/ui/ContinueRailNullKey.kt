package site.movi47.app.ui

// 默认 contentType：恒返回 null。
internal object ContinueRailNullKey : (Any?) -> Nothing? { override fun invoke(p1: Any?): Nothing? = null }
