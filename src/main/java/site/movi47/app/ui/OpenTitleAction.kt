package site.movi47.app.ui

import site.movi47.app.data.CatalogTitle

/**
 * onClick handler for a fixed title: passes [t] to [onOpen].
 */
class OpenTitleAction(
    private val onOpen: (CatalogTitle) -> Unit,
    private val t: CatalogTitle,
) : () -> Unit {
    /**
     * Every call passes the same title, fixed when the action is built.
     */
    override fun invoke() {
        onOpen(t)
    }
}
