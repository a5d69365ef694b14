/*
 * Wraps a canvas that the browser-side docsrv script turns into a signature pad.
 * inputSignatureElement creates the canvas and registers the pad with docsrv.pad before wrapping
 * it. The SignatureElement methods can therefore address an existing pad by canvas id. They clear
 * it, listen for finished strokes and read the drawing back. Each callback-based call picks a
 * random callback id, and each drops its callback when no longer needed.
 */
package de.qualelin.docsrv.ui

import kotlin.random.Random
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.jsonPrimitive
import kweb.CanvasElement
import kweb.ElementCreator
import kweb.canvas
import kweb.util.json

/** The drawing of a pad; [base64Content] is a data URL ("data:image/png;base64,…"). */
data class SignaturePadData(val base64Content: String)

/** A canvas driven by the browser's SignaturePad (static/docsrv.js keeps one per canvas id). */
class SignatureElement(val canvas: CanvasElement) {
    /**
     * A getter, so each call reads the canvas's current browser.
     */
    private val browser get() = canvas.browser

    /** Wipes the strokes; a background image stays. */
    fun clear() = browser.callJsFunction("docsrv.clear({});", canvas.id.json)

    /** Calls [onEnd] after every finished stroke, until the canvas is cleaned up. */
    fun onEndDraw(onEnd: () -> Unit) {
        val callbackId = Random.nextInt(Int.MAX_VALUE)
        // The canvas id is sent to the script, and the callback id ties the script's events back
        // to this lambda.
        browser.onJsEvents("docsrv.onEndDraw({}, {});", callbackId, canvas.id.json, callbackId.json) { onEnd() }
        // Removal is tied to the creator's cleanup, so the listener lives as long as the elements
        // around the canvas.
        canvas.creator?.onCleanup(true) { browser.removeCallback(callbackId) }
    }

    /** Hands the current drawing (as PNG data URL) to [onContent] once. */
    fun fetchContent(onContent: (SignaturePadData) -> Unit) {
        val callbackId = Random.nextInt(Int.MAX_VALUE)
        browser.callJsFunctionWithCallback("return docsrv.pad({}).toDataURL();", callbackId, {
            // The callback is removed before onContent runs, so each fetchContent call delivers at
            // most one result.
            browser.removeCallback(callbackId)
            onContent(SignaturePadData(it.jsonPrimitive.content))
        }, canvas.id.json)
    }
}

/**
 * A 400×200 signature pad drawing in [penColor] over [backgroundImage] (base64 PNG or data URL),
 * which becomes part of the drawing.
 */
fun ElementCreator<*>.inputSignatureElement(backgroundImage: String?, penColor: String): SignatureElement {
    val canvas = canvas(mapOf("style" to "border: 1px solid #ccc; border-radius: 4px; touch-action: none;".json), 400, 200)
    // A missing background goes to the script as JSON null rather than a string.
    browser.callJsFunction("docsrv.pad({}, {}, {});", canvas.id.json, backgroundImage?.json ?: JsonNull, penColor.json)
    return SignatureElement(canvas)
}
