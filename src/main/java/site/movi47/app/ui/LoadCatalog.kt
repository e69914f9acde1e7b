package site.movi47.app.ui

import site.movi47.app.data.CatalogResponse
import site.movi47.app.data.Net

// 拉取首页目录。
suspend fun loadCatalog(): CatalogResponse = Net.api.catalog()
