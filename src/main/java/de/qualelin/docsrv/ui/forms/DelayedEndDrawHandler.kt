/*
 * Waits 100 ms in a coroutine and then registers an end-of-drawing callback on the signature pad.
 * After that, each finished stroke starts fetching and processing the drawn signature.
 */
package de.qualelin.docsrv.ui.forms

import de.qualelin.docsrv.model.FileData
import de.qualelin.docsrv.ui.SignatureElement
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kweb.DivElement
import kweb.ElementCreator
import kweb.state.KVar

class DelayedEndDrawHandler(private val sigPad: SignatureElement, private val creator: ElementCreator<DivElement>, private val signFile: KVar<FileData>): suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        delay(100)
        sigPad.onEndDraw(SignatureEndDrawHandler(sigPad, creator, signFile))
    }
}
