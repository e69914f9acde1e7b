package site.movi47.app.ui

// 按下标取出条目后求其 contentType。
internal class ContinueRailContentTypeFn(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? { override operator fun invoke(index: Int): Any? = contentType(items[index]) }
