/*
 * Draws the title of the role-translations section: an angle icon that re-renders to point down
 * while showRoleTranslations is true and right otherwise, followed by a localized title span,
 * which is returned.
 */
package de.qualelin.docsrv.ui.forms.system

import de.qualelin.docsrv.i18nText
import kweb.Element
import kweb.ElementCreator
import kweb.plugins.fomanticUI.fomantic
import kweb.state.render
import kweb.i
import kweb.span
import kweb.state.KVar

internal class RoleTranslationsHeader(
    private val showRoleTranslations: KVar<Boolean>,
) : (ElementCreator<Element>) -> Element {
    override fun invoke(creator: ElementCreator<Element>): Element {
        creator.render(showRoleTranslations) { showing ->
            i(fomantic.icon.angle).addClasses(if (showing) "down" else "right")
            span().text("  ")
        }
        return creator
            .span()
            .i18nText(
                "ui.forms.system.workflowForm.roleTranslationsTitle",
                "Rollenbezeichnung: Übersetzungen",
            )
    }
}
