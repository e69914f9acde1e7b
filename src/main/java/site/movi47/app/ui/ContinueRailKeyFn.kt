package site.movi47.app.ui

// 按下标取出条目后求其 key。
internal class ContinueRailKeyFn(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any { override operator fun invoke(index: Int): Any = key(items[index]) }
