/*
 * Renders the placement step: a hint, and a canvas showing the document page with the signature
 * image on top for the browser script to position. InsertSignImageRender reads the current role
 * and drawing each time it is asked. It passes both images to docsrv.place as data URLs. A role
 * without a drawing input gets no overlay image.
 */
package de.qualelin.docsrv.ui.forms

import de.qualelin.docsrv.i18nText
import de.qualelin.docsrv.model.FileData
import de.qualelin.docsrv.model.WorkflowAction
import de.qualelin.docsrv.model.WorkflowInputKind
import kotlinx.serialization.json.JsonNull
import kweb.ElementCreator
import kweb.canvas
import kweb.p
import kweb.span
import kweb.state.KVar
import kweb.util.json

/** The instruction above the placement canvas. */
object InsertSignHeader : (ElementCreator<*>) -> Unit {
    override fun invoke(creator: ElementCreator<*>) {
        creator.span().i18nText(
            "ui.forms.documentForms.insertSignHint",
            "Ziehen Sie die Unterschrift an ihre Stelle; die Ecke unten rechts ändert die Größe."
        )
    }
}

/**
 * The page image with the drawing of [signFile] on top, movable and resizable (docsrv.place,
 * which sets window.canvas0815). Roles without a Sign or SketchField input place an empty frame:
 * only the footer is stamped there.
 */
class InsertSignImageRender(private val role: KVar<WorkflowAction?>, private val signFile: KVar<FileData>) {
    fun renderAsk(creator: ElementCreator<*>, page: FileData?) {
        // Without a page image there is nothing to place on, so only a notice is shown.
        if (page == null) {
            creator.p().i18nText("ui.forms.documentForms.noPageImage", "Keine Seitenansicht verfügbar.")
            return
        }
        // Only Sign and SketchField inputs produce a drawing; a role with only other inputs, or no
        // role, makes draws false.
        val draws = role.value?.inputs.orEmpty().any { it.kind == WorkflowInputKind.Sign || it.kind == WorkflowInputKind.SketchField }
        // A drawing left from earlier is ignored when the role draws nothing, and a drawing
        // without content also yields null.
        val sign = signFile.value.takeIf { draws }?.base64Content?.let { "data:image/png;base64,$it" }
        // 594×840 is the canvas's pixel size, the page size ImagePositionOnCanvas uses; the CSS
        // width only scales it to the container.
        val canvas = creator.canvas(mapOf("id" to "sign-placement".json, "style" to "width: 100%; border: 1px solid #ccc; touch-action: none;".json), 594, 840)
        creator.browser.callJsFunction(
            "docsrv.place({}, {}, {});",
            canvas.id.json, "data:${page.contentType};base64,${page.base64Content}".json, sign?.json ?: JsonNull
        )
    }
}
