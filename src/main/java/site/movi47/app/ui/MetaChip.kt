/*
 * Pairs chip text with its kind, compared by value.
 */
package site.movi47.app.ui

data class MetaChip(val text: String, val kind: ChipKind)
