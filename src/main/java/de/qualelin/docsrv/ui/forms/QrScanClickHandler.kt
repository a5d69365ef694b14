package de.qualelin.docsrv.ui.forms

import kweb.ButtonElement
import kweb.html.events.MouseEvent

/**
 * On click, opens a camera overlay in the browser. The decoded text goes into the hidden input
 * "<uid>-qr", followed by a bubbling input event, so uid must be the same prefix used for that
 * input.
 */
internal class QrScanClickHandler(
    private val button: ButtonElement,
    private val uid: String,
    private val scanQrTitle: String,
    private val closeLabel: String
) : (MouseEvent) -> Unit {
    /**
     * A second click while the overlay exists returns early. Sizes are scanSize = min(300,
     * floor(innerWidth × 0.85)) and qrbox = max(150, scanSize − 40). For example, a 320px window
     * gives 272 and 232, and a 400px window gives 300 and 260. Clicking the backdrop closes the
     * overlay, while the popup stops propagation so clicks inside it do not. The last camera in
     * the list is used. isRunning turns true only after start() resolves, so stopping earlier
     * skips scanner.stop(); a start that resolves after the overlay was closed stops the scanner
     * then. On a decode closeOverlay stops the scanner from inside the scan callback. Title and
     * label have their single quotes escaped because they sit inside single-quoted script
     * literals. Any failure shows in errMsg and hides the reader area.
     */
    override fun invoke(it: MouseEvent) {
        // __qrs_<uid> holds the Html5Qrcode scanner and __qrs_<uid>_stop stops it;
        // closeOverlay stops the scanner and removes the overlay. Everything runs in one callJsFunction() string.
        button.browser.callJsFunction("""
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
                """.trimIndent())
    }
}
