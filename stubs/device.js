// Device stand-in's host script (served as /__device.js by DeviceStandIn, not part of the app):
// plays Android's window.DusunPOS bridge, runs the scripts the activity evaluates, adds a back
// control and asks the stand-in before the page may use the camera. __GEN__ is the page load.
(function () {
    var G = __GEN__, chain = Promise.resolve();
    // Bridge calls are sent in order, as Android's blocking calls would be.
    function send(path, body) {
        var p = chain.then(function () { return fetch(path, { method: 'POST', body: JSON.stringify(body || {}) }); });
        chain = p.catch(function () {});
        return p;
    }
    function str(v) { return typeof v === 'string' ? v : /^(number|boolean)$/.test(typeof v) ? String(v) : null; }
    window.DusunPOS = {
        post: function (id, op, payload) { send('/__device/post', { id: Number(id) || 0, op: str(op), payload: str(payload) }); },
        tint: function (dark) { send('/__device/tint', { dark: dark === true }); }
    };
    function note(text, stay) {
        var d = document.createElement('div');
        d.className = '__device-note';
        d.textContent = text;
        d.style.cssText = 'position:fixed;left:50%;top:12px;transform:translateX(-50%);z-index:2147483647;background:#222;'
            + 'color:#fff;padding:10px 14px;border-radius:8px;font:14px sans-serif;max-width:90vw;word-break:break-all';
        document.body.appendChild(d);
        if (!stay) setTimeout(function () { d.remove(); }, 6000);
    }
    function back() { send('/__device/back'); }
    addEventListener('keydown', function (e) { if (e.key === 'Escape') back(); });
    // An evaluated script's value goes back as JSON text, "null" for undefined or an error.
    function run(e) {
        if (e.type !== 'eval') return note(e.text, e.type === 'closed');
        var v;
        try { v = (0, eval)(e.script); v = JSON.stringify(v === undefined ? null : v); } catch (x) { console.error(x); }
        if (e.cb) send('/__device/result', { id: e.id, value: v === undefined ? 'null' : v });
    }
    function poll() {
        fetch('/__device/events?g=' + G)
            .then(function (r) { if (r.status === 410) throw 'gone'; return r.json(); })
            .then(function (list) { list.forEach(run); poll(); }, function (x) { if (x !== 'gone') setTimeout(poll, 1000); });
    }
    function ready() {
        var b = document.createElement('button');
        b.id = '__device-back';
        b.textContent = '\u25C0 Back';
        b.onclick = back;
        b.style.cssText = 'position:fixed;left:6px;bottom:6px;z-index:2147483646;opacity:.75;font:12px sans-serif;padding:4px 8px';
        document.body.appendChild(b);
        poll();
    }
    if (document.readyState === 'loading') addEventListener('DOMContentLoaded', ready); else ready();
    var md = navigator.mediaDevices, real = md && md.getUserMedia && md.getUserMedia.bind(md);
    if (real) md.getUserMedia = function (c) {
        var res = [];
        if (c && c.video) res.push('android.webkit.resource.VIDEO_CAPTURE');
        if (c && c.audio) res.push('android.webkit.resource.AUDIO_CAPTURE');
        if (!res.length) return real(c);
        return send('/__device/camera', { resources: res }).then(function (r) { return r.json(); }).then(function (a) {
            if (a.granted) return real(c);
            throw new DOMException('Permission denied', 'NotAllowedError');
        });
    };
})();
