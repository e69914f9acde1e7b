package site.movi47.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import site.movi47.app.data.CatalogTitle

// 首页顶部轮播条目内容。
fun homeScreenHeroItem(onOpen: (CatalogTitle) -> Unit, heroState: MutableState<List<CatalogTitle>>): @Composable LazyItemScope.() -> Unit = {
	HeroCarousel(heroState.value, onOpen)
}
