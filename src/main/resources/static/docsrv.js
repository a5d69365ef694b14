/* docsrv's browser helpers: signature pads (global SignaturePad) and the signature placement canvas. */
var docsrv = {
  pads: {},

  /** The pad on canvas `id`, made on first use; `bg` (base64 PNG or data URL) lies under the strokes. */
  pad: function (id, bg, penColor) {
    var p = docsrv.pads[id];
    if (!p) {
      p = docsrv.pads[id] = new SignaturePad(document.getElementById(id), {penColor: penColor || 'black'});
      p.bg = bg ? (bg.indexOf('data:') === 0 ? bg : 'data:image/png;base64,' + bg) : null;
      docsrv.clear(id);
    }
    return p;
  },

  clear: function (id) {
    var p = docsrv.pad(id);
    p.clear();
    if (p.bg) p.fromDataURL(p.bg, {ratio: 1});
  },

  /** Reports each finished stroke to the server callback `callbackId`. */
  onEndDraw: function (id, callbackId) {
    docsrv.pad(id).addEventListener('endStroke', function () { callbackWs(callbackId, true); });
  },

  /**
   * Draws the page image `page` on canvas `id` (canvas pixels = image pixels) with the signature
   * image `sign` on top. The signature is moved by dragging and resized, keeping its proportions,
   * by dragging the square at its lower right corner. window.canvas0815 answers where it is.
   */
  place: function (id, page, sign) {
    var c = document.getElementById(id), ctx = c.getContext('2d');
    var pos = {x: 0, y: 0}, size = {x: 0, y: 0}, imgs = [], drag = null, h = 0;
    window.canvas0815 = {
      canvas: c,
      getQrCodePosition: function () { return {x: pos.x, y: pos.y}; },
      getQrCodeSize: function () { return {x: size.x, y: size.y}; }
    };
    function load(src) {
      return new Promise(function (done) {
        var i = new Image();
        i.onload = function () { done(i); };
        i.onerror = function () { done(null); };
        i.src = src;
      });
    }
    function draw() {
      ctx.clearRect(0, 0, c.width, c.height);
      if (imgs[0]) ctx.drawImage(imgs[0], 0, 0, c.width, c.height);
      if (imgs[1]) ctx.drawImage(imgs[1], pos.x, pos.y, size.x, size.y);
      ctx.strokeStyle = ctx.fillStyle = '#2185d0';
      ctx.lineWidth = 2;
      ctx.strokeRect(pos.x, pos.y, size.x, size.y);
      ctx.fillRect(pos.x + size.x - h, pos.y + size.y - h, h, h);
    }
    function at(e) {
      var r = c.getBoundingClientRect();
      return {x: (e.clientX - r.left) * c.width / r.width, y: (e.clientY - r.top) * c.height / r.height};
    }
    Promise.all([load(page), sign ? load(sign) : null]).then(function (loaded) {
      imgs = loaded;
      if (imgs[0]) { c.width = imgs[0].naturalWidth; c.height = imgs[0].naturalHeight; }
      h = c.width / 40;
      size.x = c.width / 4;
      size.y = imgs[1] ? size.x * imgs[1].naturalHeight / imgs[1].naturalWidth : size.x / 2;
      pos.x = c.width - size.x - c.width / 10;
      pos.y = c.height - size.y - c.height / 8;
      draw();
    });
    c.addEventListener('pointerdown', function (e) {
      var p = at(e), dx = p.x - pos.x, dy = p.y - pos.y;
      if (dx < 0 || dy < 0 || dx > size.x || dy > size.y) return;
      drag = {dx: dx, dy: dy, resize: dx > size.x - 2 * h && dy > size.y - 2 * h, ratio: size.y / size.x};
      c.setPointerCapture(e.pointerId);
    });
    c.addEventListener('pointermove', function (e) {
      if (!drag) return;
      var p = at(e);
      if (drag.resize) {
        size.x = Math.min(Math.max(2 * h, p.x - pos.x), c.width - pos.x, (c.height - pos.y) / drag.ratio);
        size.y = size.x * drag.ratio;
      } else {
        pos.x = Math.min(Math.max(0, p.x - drag.dx), c.width - size.x);
        pos.y = Math.min(Math.max(0, p.y - drag.dy), c.height - size.y);
      }
      draw();
    });
    c.addEventListener('pointerup', function () { drag = null; });
  }
};
