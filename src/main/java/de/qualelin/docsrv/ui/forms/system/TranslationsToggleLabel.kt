package de.qualelin.docsrv.ui.forms.system

import de.qualelin.docsrv.i18nText
import kweb.Element
import kweb.ElementCreator
import kweb.i
import kweb.span
import kweb.plugins.fomanticUI.fomantic
import kweb.state.KVar
import kweb.state.render

/**
 * Zeigt Icon und Text des Übersetzungs-Umschalters; das Icon wird bei jeder Änderung von
 * [showTranslations] neu gerendert und zeigt nach unten bzw. nach rechts.
 */
internal class TranslationsToggleLabel(
    private val showTranslations: KVar<Boolean>
) : (ElementCreator<Element>) -> Element {
    override fun invoke(root: ElementCreator<Element>): Element {
        // Only the icon sits inside render, so only it is rebuilt on each change. The text span is
        // created once.
        root.render(showTranslations) { currentShow ->
            i(fomantic.icon.angle).addClasses(if (currentShow) "down" else "right")
        }
        // The returned element is the text span, not the icon.
        return root.span().i18nText("ui.forms.system.workflowForm.translationsToggle", " Übersetzungen")
    }
}
