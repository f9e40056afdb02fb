/* Camera barcode scanner: an overlay with the rear camera, decoded by ZXing (zxing.min.js). */
(function () {
  'use strict';
  var overlay = null, stream = null, reader = null;

  function stop() {
    if (reader) { try { reader.reset(); } catch (e) { /* already stopped */ } }
    reader = null;
    if (stream) stream.getTracks().forEach(function (t) { t.stop(); });
    stream = null;
    if (overlay) overlay.remove();
    overlay = null;
  }

  function failure(code, detail) {
    var e = new Error(detail || code);
    e.code = code;
    return e;
  }

  /* onCode(text, format) gets the decoded text and ZXing's format name ("UPC_A", "EAN_13", ...). */
  async function open(onCode, onError) {
    stop();
    var fail = function (code, detail) { stop(); if (onError) onError(failure(code, detail)); };
    if (!window.ZXing || !window.ZXing.BrowserMultiFormatReader) return fail('scanner_missing');
    if (!navigator.mediaDevices || !navigator.mediaDevices.getUserMedia) return fail('camera_unavailable');
    var video = document.createElement('video');
    video.setAttribute('playsinline', '');
    video.muted = true;
    var note = document.createElement('p');
    note.textContent = 'Point the camera at a barcode';
    var close = document.createElement('button');
    close.type = 'button';
    close.id = 'scan-close';
    close.textContent = 'Close';
    close.addEventListener('click', stop);
    var box = document.createElement('div');
    box.id = 'scanner';
    box.append(video, note, close);
    document.body.append(box);
    overlay = box;
    var got;
    try {
      got = await navigator.mediaDevices.getUserMedia({ video: { facingMode: 'environment' }, audio: false });
    } catch (e) {
      if (overlay !== box) return;
      var name = e && e.name;
      return fail(name === 'NotAllowedError' || name === 'SecurityError' || name === 'PermissionDeniedError'
        ? 'camera_denied' : 'camera_unavailable', e && e.message);
    }
    if (overlay !== box) { got.getTracks().forEach(function (t) { t.stop(); }); return; }
    stream = got;
    var mine = new window.ZXing.BrowserMultiFormatReader();
    reader = mine;
    mine.decodeFromStream(got, video, function (result) {
      if (!result || reader !== mine) return;
      var format = window.ZXing.BarcodeFormat[result.getBarcodeFormat()];
      var text = result.getText();
      stop();
      onCode(text, typeof format === 'string' ? format : '');
    }).catch(function (e) { if (reader === mine) fail('camera_unavailable', e && e.message); });
  }

  window.DusunScanner = { open: open, close: stop, isOpen: function () { return !!overlay; } };
})();
