/*
 * Renders one labelled input row for a workflow value: a caption and description above an action
 * input whose text field is two-way bound to a shared KVar, plus a scan button. Clicking the
 * button sends a self-contained script to the browser that builds a modal overlay, starts a camera
 * QR scanner inside it, and on a successful read writes the decoded text into the element with id
 * uid-qr, fires an input event and closes the overlay. The uid keys every DOM id and global used
 * by the script, so each row needs its own uid to keep overlays and scanners apart.
 */
package de.qualelin.docsrv.ui.forms

import de.qualelin.docsrv.model.WorkflowInput
import de.qualelin.docsrv.ui.qrcode
import kweb.ButtonElement
import kweb.DivElement
import kweb.ElementCreator
import kweb.InputType
import kweb.button
import kweb.div
import kweb.i
import kweb.input
import kweb.label
import kweb.new
import kweb.plugins.fomanticUI.fomantic
import kweb.span
import kweb.state.KVar

/**
 * Builds a single workflow input row: a label + description, followed by a text
 * input and a QR-code scan button that opens a full-screen camera overlay.
 */
internal class SignInputRowBuilder(
    val input: WorkflowInput,
    private val valueKvar: KVar<String>,
    private val scanQrTitle: String,
    private val uid: String,
    private val closeLabel: String,
) : (ElementCreator<out DivElement>) -> ButtonElement {
    /**
     * Adds a label, a span and the action-input div to the creator in that order, and returns the
     * scan button, because the value of the new block (the applied button) becomes the value of
     * the whole expression.
     */
    override fun invoke(creator: ElementCreator<out DivElement>): ButtonElement {

        val lblEl = creator.label()
        // A null name or description yields an empty element rather than being skipped, so every
        // row has the same structure.
        lblEl.text(input.name ?: "")

        val descrEl = creator.span()
        descrEl.text(input.description ?: "")

        // The ui action input classes lay out the text field and the button as one joined control.
        return creator.div(fomantic.ui.action.input).new {
            // This local shadows the constructor property, so inside this block input means the
            // text element, not the WorkflowInput.
            val input = input(type = InputType.text)
            // Binding the KVar makes typed text flow into valueKvar and changes to valueKvar show
            // in the field.
            input.value = valueKvar
            button(fomantic.ui.icon.button).apply {
                // HTML buttons default to type submit, so without this a click inside a form would
                // also submit that form.
                setAttributeRaw("type", "button")
                // The same title is reused as the overlay heading in the script below.
                setAttributeRaw("title", scanQrTitle)
                new { i(fomantic.icon.qrcode) }
                on.click {
                    // JavaScript: baut ein Vollbild-Overlay mit einem Html5Qrcode-Scanner
                    browser.callJsFunction(
                        """
                                                            (function() {
                                                                var overlayId = '$uid-ov';
                                                                var readerId  = '$uid-rd';
                                                                var scanKey   = '__qrs_$uid';
                                                                if (document.getElementById(overlayId)) return;
                                                                function closeOverlay() {
                                                                    var stopFn = window[scanKey + '_stop'];
                                                                    if (stopFn) stopFn();
                                                                    var ov = document.getElementById(overlayId);
                                                                    if (ov) ov.remove();
                                                                }
                                                                var scanSize = Math.min(300, Math.floor(window.innerWidth * 0.85));
                                                                var qrSize   = Math.max(150, scanSize - 40);
                                                                var ov = document.createElement('div');
                                                                ov.id = overlayId;
                                                                ov.style.cssText = 'position:fixed;top:0;left:0;width:100%;height:100%;background:rgba(0,0,0,0.75);z-index:99999;display:flex;align-items:center;justify-content:center;';
                                                                ov.addEventListener('click', function(e){ if(e.target===ov) closeOverlay(); });
                                                                var popup = document.createElement('div');
                                                                popup.style.cssText = 'background:white;border-radius:8px;padding:1em;width:'+(scanSize+32)+'px;max-width:92vw;box-sizing:border-box;display:flex;flex-direction:column;gap:0.75em;';
                                                                popup.addEventListener('click', function(e){ e.stopPropagation(); });
                                                                var hdr = document.createElement('div');
                                                                hdr.style.cssText = 'display:flex;justify-content:space-between;align-items:center;';
                                                                var ttl = document.createElement('span');
                                                                ttl.style.fontWeight = 'bold';
                                                                ttl.textContent = '${scanQrTitle.replace("'", "\\'")}' ;
                                                                var xBtn = document.createElement('button');
                                                                xBtn.innerHTML = '&#x2715;';
                                                                xBtn.style.cssText = 'background:none;border:none;cursor:pointer;font-size:1.2em;padding:0 4px;';
                                                                xBtn.onclick = closeOverlay;
                                                                hdr.appendChild(ttl); hdr.appendChild(xBtn);
                                                                var rd = document.createElement('div');
                                                                rd.id = readerId;
                                                                rd.style.cssText = 'width:'+scanSize+'px;height:'+scanSize+'px;max-width:100%;box-sizing:border-box;overflow:hidden;';
                                                                var errMsg = document.createElement('div');
                                                                errMsg.style.cssText = 'display:none;color:#c00;font-size:0.85em;padding:0.5em 0;';
                                                                var footBtn = document.createElement('button');
                                                                footBtn.textContent = '${closeLabel.replace("'", "\\'")}' ;
                                                                footBtn.style.cssText = 'width:100%;padding:0.5em;cursor:pointer;border:1px solid #ccc;border-radius:4px;background:#f8f8f8;';
                                                                footBtn.onclick = closeOverlay;
                                                                popup.appendChild(hdr); popup.appendChild(rd); popup.appendChild(errMsg); popup.appendChild(footBtn);
                                                                ov.appendChild(popup);
                                                                document.body.appendChild(ov);
                                                                Html5Qrcode.getCameras().then(function(cameras) {
                                                                    if (!cameras || cameras.length === 0) {
                                                                        errMsg.textContent = 'Keine Kamera gefunden';
                                                                        errMsg.style.display = 'block';
                                                                        rd.style.display = 'none';
                                                                        return;
                                                                    }
                                                                    var cameraId = cameras[cameras.length - 1].id;
                                                                    try {
                                                                    var scanner = new Html5Qrcode(readerId);
                                                                    window[scanKey] = scanner;
                                                                    var isRunning = false;
                                                                    window[scanKey+'_stop'] = function(){ if(isRunning){ try{ scanner.stop(); }catch(ex){ } isRunning=false; } window[scanKey]=null; };
                                                                    scanner.start(
                                                                        cameraId,
                                                                        {fps:5,qrbox:{width:qrSize,height:qrSize}},
                                                                        function(decoded) {
                                                                            var inp = document.getElementById('$uid-qr');
                                                                            if (inp) { inp.value = decoded; inp.dispatchEvent(new Event('input',{bubbles:true})); }
                                                                            closeOverlay();
                                                                        },
                                                                        function(err){ }
                                                                    ).then(function(){ isRunning = true; if (!ov.isConnected) { scanner.stop(); isRunning = false; } })
                                                                     .catch(function(ex) {
                                                                        window[scanKey] = null;
                                                                        errMsg.textContent = 'Kamera-Fehler: ' + ex;
                                                                        errMsg.style.display = 'block';
                                                                        rd.style.display = 'none';
                                                                     });
                                                                        } catch(ex) {
                                                                        errMsg.textContent = 'Fehler: ' + ex;
                                                                        errMsg.style.display = 'block';
                                                                        rd.style.display = 'none';
                                                                    }
                                                                }).catch(function(ex) {
                                                                    errMsg.textContent = 'Kamera-Fehler: ' + ex;
                                                                    errMsg.style.display = 'block';
                                                                    rd.style.display = 'none';
                                                                });
                                                            })();
                                                        """.trimIndent(),
                    )
                }
            }

        }
    }
}
