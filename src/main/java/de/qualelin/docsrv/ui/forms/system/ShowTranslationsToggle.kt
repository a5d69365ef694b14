/*
 * Click handler that flips the shared Boolean KVar, so every view rendered from it switches to the
 * opposite state.
 */
package de.qualelin.docsrv.ui.forms.system

import kweb.html.events.MouseEvent
import kweb.state.KVar

/**
 * Schaltet [showTranslations] beim Klick um.
 */
internal class ShowTranslationsToggle(
    private val showTranslations: KVar<Boolean>
) : (MouseEvent) -> Unit {
    override fun invoke(@Suppress("UNUSED_PARAMETER") it: MouseEvent) {
        showTranslations.value = !showTranslations.value
    }
}
