/*
 * Shows the system settings page for logged-in users. The item KVar selects design, mail or
 * workflows, and an unknown value falls back to design. Design writes every background change
 * straight into the current configuration. Mail collects its fields in KVars and writes them only
 * on a valid submit. Workflows switches with useState between the list of stored workflows and
 * workflowForm for one of them.
 */
package de.qualelin.docsrv.ui.settings

import de.qualelin.docsrv.i18n
import de.qualelin.docsrv.i18nText
import de.qualelin.docsrv.model.Design
import de.qualelin.docsrv.model.OutboundMail
import de.qualelin.docsrv.model.Workflow
import de.qualelin.docsrv.model.WorkflowAction
import de.qualelin.docsrv.model.authRequired
import de.qualelin.docsrv.model.db
import de.qualelin.docsrv.model.newId
import de.qualelin.docsrv.ui.FormControl
import de.qualelin.docsrv.ui.active
import de.qualelin.docsrv.ui.formInput
import de.qualelin.docsrv.ui.with
import de.qualelin.docsrv.ui.forms.system.workflowForm
import de.qualelin.docsrv.ui.useState
import kweb.ElementCreator
import kweb.InputType
import kweb.a
import kweb.button
import kweb.classes
import kweb.div
import kweb.fileInput
import kweb.h4
import kweb.i
import kweb.id
import kweb.img
import kweb.new
import kweb.p
import kweb.plugins.fomanticUI.fomantic
import kweb.state.KVar
import kweb.state.render
import kweb.table
import kweb.tbody
import kweb.td
import kweb.tr
import kweb.util.json
import org.litote.kmongo.deleteOneById

/** The items of the system settings with their German names; the first is shown for unknown items. */
private val systemItems = listOf("design" to "Design", "mail" to "E-Mail", "workflows" to "Workflows")

/** /settings/system/{item} for logged-in users: a menu of the items and the chosen one (design, mail, workflows). */
fun ElementCreator<*>.handleSystemSettings(item: KVar<String>) = authRequired { page ->
    page.settingsMenu("system")
    // The menu and the item are both redrawn whenever item changes.
    page.render(item) { chosen ->
        val shown = systemItems.firstOrNull { it.first == chosen }?.first ?: "design"
        div(fomantic.ui.tabular.menu).new {
            systemItems.forEach { (key, text) -> a(fomantic.item.active(key == shown), "/settings/system/$key").i18nText("ui.settings.system.$key", text) }
        }
        when (shown) {
            "mail" -> MailSettings(this)
            "workflows" -> WorkflowSettings(this)
            else -> DesignSettings(this)
        }
    }
}

/** The design item: the signature background (base64 without data-url prefix) uploaded or cleared. */
internal object DesignSettings : (ElementCreator<*>) -> Unit {
    override fun invoke(c: ElementCreator<*>) {
        val background = KVar(c.db().currentConfig.design?.signatureBackground.orEmpty())
        // Each change is written to the configuration at once. An empty string stores a Design
        // with a null background.
        background.addListener { _, bg -> c.db().let { it.currentConfig = it.currentConfig.copy(design = Design(bg.ifEmpty { null })) } }
        c.h4(fomantic.ui.header).i18nText("ui.settings.system.design.signatureBackground", "Hintergrund für Unterschriften")
        c.render(background) { bg ->
            if (bg.isEmpty()) p().i18nText("ui.settings.system.design.noBackground", "Kein Hintergrund gesetzt")
            else img(mapOf("id" to "design-background".json, "src" to "data:image/png;base64,$bg".json, "style" to "max-width:20em".json))
        }
        val file = c.fileInput(attributes = mapOf("id" to "design-upload".json, "accept" to "image/*".json))
        // The data-url prefix is cut at the first comma, so only the base64 part is stored. A
        // string without a comma is kept whole.
        file.onFileSelect { file.retrieveFile { background.value = it.base64Content.substringAfter(",") } }
        // Clearing sets the empty string, which the listener stores as null.
        c.button(fomantic.ui.button.id("design-clear")).i18nText("ui.settings.system.design.clear", "Entfernen").on.click { background.value = "" }
    }
}

/** The mail item: the outbound mail server (host, port, user, password, sender) of the configuration. */
internal object MailSettings : (ElementCreator<*>) -> Unit {
    override fun invoke(c: ElementCreator<*>) {
        // Without a stored mail configuration, the form starts from an empty OutboundMail.
        val mail = c.db().currentConfig.outboundMail ?: OutboundMail()
        val formCtrl = FormControl()
        val saved = KVar(false)
        c.div(fomantic.ui.form).new {
            // The destructured names follow the order of the list, so reordering the triples would
            // swap fields.
            val (host, port, user, password, from) = listOf(
                Triple("host", "SMTP-Server", mail.host), Triple("port", "Port", mail.port?.toString()),
                Triple("user", "Benutzer", mail.user), Triple("password", "Passwort", mail.password),
                Triple("from", "Absender", mail.from),
            ).map { (key, text, value) ->
                KVar(value.orEmpty()).also {
                    // Only host and from are required; the password is shown as a password input.
                    formInput(i18n("ui.settings.system.mail.$key", text), null, key == "host" || key == "from", it, "mail-$key",
                        if (key == "password") InputType.password else InputType.text).with(formCtrl)
                }
            }
            // The port may be left blank or must parse as an integer, e.g. "587" passes while
            // "smtp" fails.
            formCtrl.withValidation { port.value.isBlank() || port.value.toIntOrNull() != null }
            formCtrl.withSubmitAction {
                val db = c.db()
                // A blank port becomes null. A blank user or password is stored as null, while
                // host and from are stored as typed.
                db.currentConfig = db.currentConfig.copy(outboundMail = OutboundMail(host.value, port.value.toIntOrNull(),
                    user.value.ifBlank { null }, password.value.ifBlank { null }, from.value))
                saved.value = true
            }
            // saved is reset before submitting, so the message disappears and only comes back
            // after a successful save.
            button(fomantic.ui.primary.button.id("mail-save")).i18nText("ui.settings.system.mail.save", "Speichern").on.click { saved.value = false; formCtrl.submit() }
        }
        c.render(saved) { if (it) div(fomantic.ui.positive.message.id("mail-saved")).i18nText("ui.settings.system.mail.saved", "Gespeichert") }
    }
}

/** The workflows item: the stored workflows to edit or delete, a new one, or the editor of one. */
internal object WorkflowSettings : (ElementCreator<*>) -> Unit {
    /**
     * An empty list shows the table; a list with one workflow shows the editor for it.
     */
    override fun invoke(c: ElementCreator<*>) = c.useState(emptyList<Workflow>()) { editing, setEditing ->
        editing.firstOrNull()?.let { return@useState workflowForm(it) { setEditing(emptyList()) } }
        table(fomantic.ui.celled.table).new {
            tbody().new {
                // The workflows are queried on every draw of this state.
                db().workflows.find().forEach { wf ->
                    val row = tr()
                    row.new {
                        td().text(wf.name.orEmpty())
                        td().text(wf.actions.orEmpty().joinToString { it.role.orEmpty() })
                        td().new {
                            i(fomantic.edit.icon.classes("link")).on.click { setEditing(listOf(wf)) }
                            // The row is removed directly from the page, without redrawing the
                            // table.
                            i(fomantic.trash.icon.classes("link")).on.click { db().workflows.deleteOneById(wf._id!!); row.delete() }
                        }
                    }
                }
            }
        }
        button(fomantic.ui.primary.button.id("workflow-new")).i18nText("ui.settings.system.workflows.new", "Neuer Workflow").on.click {
            // A new workflow starts with one action whose role is empty.
            setEditing(listOf(Workflow(newId(), "", listOf(WorkflowAction(role = "")))))
        }
    }
}
