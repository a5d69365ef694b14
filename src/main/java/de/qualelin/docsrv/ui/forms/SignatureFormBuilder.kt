package de.qualelin.docsrv.ui.forms

import de.qualelin.docsrv.model.FileData
import de.qualelin.docsrv.ui.FormControl
import de.qualelin.docsrv.ui.SignatureElement
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kweb.DivElement
import kweb.ElementCreator
import kweb.state.KVar

/**
 * Sets up signature capture: registers the submit action on the form control and, after a short
 * delay, wires the sketchpad's end-draw event to fetch its content into [signFile].
 */
internal class SignatureFormBuilder(
    private val formCtrl: FormControl,
    private val signFile: KVar<FileData>,
    private val sketchPad: SignatureElement,
) : FormElementCreator {
    override fun invoke(creator: ElementCreator<out DivElement>): Job {
        formCtrl.withSubmitAction(SketchSubmitLogger(signFile))

        return documentFormsScope.launch {
            // The end-draw handler is attached only after this 100 ms pause. Cancelling the
            // returned Job first leaves the sketchpad unwired.
            delay(100)

            sketchPad.onEndDraw {
                // Fires on each finished stroke, fetching the content anew every time.
                sketchPad.fetchContent(SketchPreprocessor(signFile))
            }
        }
    }
}
