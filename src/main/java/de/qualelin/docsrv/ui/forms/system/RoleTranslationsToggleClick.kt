/*
 * Inverts showRoleTranslations on every mouse event it receives, ignoring the event's details.
 */
package de.qualelin.docsrv.ui.forms.system

import kweb.html.events.MouseEvent
import kweb.state.KVar

internal class RoleTranslationsToggleClick(
    private val showRoleTranslations: KVar<Boolean>,
) : (MouseEvent) -> Unit {
    override fun invoke(event: MouseEvent) {
        showRoleTranslations.value = !showRoleTranslations.value
    }
}
