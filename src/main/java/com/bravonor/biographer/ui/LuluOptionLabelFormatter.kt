/*
 * Exposes formatLuluOptionLabel as a singleton function object wherever a (String) -> String is
 * expected.
 */
package com.bravonor.biographer.ui

internal object LuluOptionLabelFormatter : (String) -> String {
    override fun invoke(option: String): String = formatLuluOptionLabel(option)
}
