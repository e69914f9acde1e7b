/*
 * Names the three chip styles: Match, Plain and Boxed.
 */
package site.movi47.app.ui

enum class ChipKind { Match, Plain, Boxed }
