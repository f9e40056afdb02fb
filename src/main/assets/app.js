/* DusunPOS page: screens built from MainActivity's bridge operations (window.DusunPOS). */
'use strict';

/* ---------- small helpers ---------- */
const $ = s => document.querySelector(s);
function h(tag, a, ...kids) {
  const e = document.createElement(tag);
  if (a) for (const k in a) {
    const v = a[k];
    if (v == null || v === false) continue;
    if (k.startsWith('on')) e.addEventListener(k.slice(2), v);
    else if (k === 'class') e.className = v;
    else if (k in e) e[k] = v;
    else e.setAttribute(k, v === true ? '' : v);
  }
  for (const c of kids.flat(9)) if (c != null && c !== false) e.append(c instanceof Node ? c : String(c));
  return e;
}
const esc = v => String(v == null ? '' : v).replace(/[&<>"']/g, c => ({ '&': '&amp;', '<': '&lt;', '>': '&gt;', '"': '&quot;', "'": '&#39;' })[c]);
const money = c => c == null || c === '' || isNaN(c) ? '' : (c < 0 ? '-' : '') + 'RM ' + (Math.abs(c) / 100).toFixed(2);
const qtyTxt = q => String(+(Number(q) / 1000).toFixed(3));
const lineAmt = l => Math.round(Number(l.qty) * Number(l.price) / 1000);
const date = s => s ? String(s).replace('T', ' ').replace(/:\d\dZ$|Z$/, '') : '';
const klDay = at => new Date(Date.parse(at) + 8 * 3600e3).toISOString().slice(0, 10);
const month = () => new Date().toISOString().slice(0, 7);
function err(code, detail) { const e = new Error(detail || code); e.code = code; return e; }
function toCents(s) {
  s = String(s).trim();
  if (s === '') return null;
  if (!/^\d+(\.\d{1,2})?$/.test(s)) throw err('invalid_number');
  return Math.round(parseFloat(s) * 100);
}
function toInt(s) {
  s = String(s).trim();
  if (s === '') return null;
  if (!/^\d+$/.test(s)) throw err('invalid_number');
  return parseInt(s, 10);
}
function toQty(s) {
  s = String(s).trim();
  if (!/^\d+(\.\d{1,3})?$/.test(s) || parseFloat(s) <= 0) throw err('invalid_qty');
  return Math.round(parseFloat(s) * 1000);
}
const cents2 = c => c == null ? '' : (c / 100).toFixed(2);

/* ---------- bridge ---------- */
let seq = 0, busy = 0;
const waiting = {};
window.dusunReply = (id, text) => {
  const w = waiting[id];
  if (!w) return;
  delete waiting[id];
  if (--busy <= 0) { busy = 0; document.body.classList.remove('busy'); }
  let r = null;
  try { r = JSON.parse(text); } catch (e) { /* bad reply */ }
  if (r && r.ok) w[0](r.value); else w[1](err(r && r.error || 'error'));
};
function call(op, payload) {
  return new Promise((ok, no) => {
    const bridge = window.DusunPOS;
    if (!bridge || typeof bridge.post !== 'function') return no(err('nobridge'));
    const text = JSON.stringify(payload || {});
    if (text.length > 131072) return no(err('too_large'));
    const id = ++seq;
    waiting[id] = [ok, no];
    busy++;
    document.body.classList.add('busy');
    try { bridge.post(id, op, text); } catch (e) { delete waiting[id]; busy--; no(err('nobridge')); }
  });
}

/* ---------- messages ---------- */
const WORDS = {
  offline: 'Offline: the server cannot be reached, or the store is not synced yet.',
  unauthorized: 'Your session has ended. Please sign in again.',
  member_required: 'No store is open, or you are not a member of it.',
  subscription_required: 'This company has no active subscription.',
  role_required: 'Your role does not allow this.',
  barcodeNotFound: 'No product has this barcode.',
  barcodeAmbiguous: 'More than one product has this barcode.',
  invalid: 'Some input is not valid.',
  invalid_credentials: 'Wrong email or password.',
  invalid_code: 'Wrong or expired code.',
  record_conflict: 'This record changed meanwhile; reload it.',
  debtSyncRequired: 'Sync the store completely first.',
  invalid_customer: 'The customer is missing or disabled.',
  missing_reference: 'A record this refers to is missing.',
  already_posted: 'This is already posted.',
  error: 'Something went wrong.',
  invalid_cart: 'The cart is empty or not valid.',
  invalid_product: 'A product is missing or disabled.',
  invalid_price: 'A price is out of range.',
  invalid_payment: 'The payment details are not valid.',
  invalid_amount: 'The quantity or cost is out of range.',
  invalid_lines: 'Choose at least one line.',
  invalid_receipts: 'There are no open sales to settle (or too many).',
  price_changed: 'Prices changed since the preview. Preview again.',
  balance_changed: 'The figures changed meanwhile. Reload and try again.',
  customer_price_review: 'A customer price needs review (cost rose).',
  customer_debt_limit_exceeded: 'This sale would exceed the customer\'s debt limit.',
  multiDebtUnavailable: 'Paying several receipts at once is not available.',
  returnQuantityChanged: 'More than what is left on the line.',
  invoiceLocked: 'This invoice is voided.',
  nobridge: 'The app bridge is missing (page opened outside the app).',
  too_large: 'This request is too large.',
  empty: 'Please fill in the required fields.',
  invalid_number: 'Enter a valid number (e.g. 12.50).',
  invalid_qty: 'Enter a valid quantity.',
  camera_denied: 'Camera permission was refused.',
  camera_unavailable: 'The camera is not available.',
  scanner_missing: 'The scanner library is missing.'
};
const words = code => (WORDS[code] || 'Error') + ' (' + code + ')';
let msgTimer = 0;
function say(text, bad) {
  const m = $('#msg');
  m.textContent = text;
  m.className = bad ? 'bad' : '';
  m.hidden = false;
  clearTimeout(msgTimer);
  if (!bad) msgTimer = setTimeout(() => { m.hidden = true; }, 4000);
}
function fail(e) {
  const code = e && e.code || 'error';
  if (!(e && e.code)) console.error(e);
  say(words(code) + (e && e.message && e.message !== code ? ': ' + e.message : ''), true);
  if (code === 'unauthorized') { S.signed = false; S.info = null; reset(signIn()); }
}
async function act(fn) {
  /* a user action (a click or key event is running) clears an old error; background loads keep it */
  if (window.event && $('#msg').className === 'bad') $('#msg').hidden = true;
  try { return await fn(); } catch (e) { fail(e); }
}
window.addEventListener('error', e => say('Page error: ' + e.message, true));
window.addEventListener('unhandledrejection', e => fail(e.reason));

/* ---------- screens ---------- */
const S = { signed: false, user: null, companies: [], info: null };
const stack = [];
function draw() {
  const s = stack[stack.length - 1];
  $('#title').textContent = s.title;
  $('#back').hidden = stack.length < 2;
  const v = $('#view');
  v.replaceChildren();
  v.dataset.screen = s.id || '';
  s.draw(v);
  window.scrollTo(0, 0);
}
function push(s) { stack.push(s); draw(); }
function replace(s) { stack.pop(); push(s); }
function reset(...s) { stack.length = 0; stack.push(...s); draw(); }
function pop() {
  if (window.DusunScanner && DusunScanner.isOpen()) { DusunScanner.close(); return true; }
  if (stack.length < 2) return false;
  const s = stack.pop();
  draw();
  if (s.leave) s.leave();
  return true;
}
window.dusunBack = () => pop();

const btn = (text, fn, id, cls) => h('button', { type: 'button', id, class: cls, onclick: e => { e.stopPropagation(); fn(e); } }, text);
const inp = (name, val, type, ph) => h('input', { name, id: 'f-' + name, type: type || 'text', value: val == null ? '' : val, placeholder: ph || '' });
const field = (label, el) => h('label', { class: 'field' + (el.type === 'checkbox' ? ' check' : '') }, h('span', null, label), el);
const card = (...k) => h('div', { class: 'card' }, ...k);
const h3 = (...k) => h('h3', null, ...k), sm = (...k) => h('small', null, ...k), bold = (...k) => h('b', null, ...k);
const acts = (...k) => h('div', { class: 'actions' }, ...k), row = (...k) => h('div', { class: 'row' }, ...k);
const go = fn => () => act(fn);
const LOADING = 'Loading\u2026';
const kv = rows => h('table', { class: 'kv' }, rows.filter(Boolean).map(([k, v]) => h('tr', null, h('th', null, k), h('td', null, v))));
const sel = (name, opts, val) => h('select', { name, id: 'f-' + name }, opts.map(o => h('option', { value: o, selected: o === val }, o)));
function table(cols, rows, onRow) {
  if (!rows || !rows.length) return h('p', { class: 'muted' }, 'Nothing here.');
  return h('table', { class: 'grid' }, h('tr', null, cols.map(c => h('th', null, c[0]))),
    rows.map(r => h('tr', { class: onRow ? 'link' : null, onclick: onRow ? () => onRow(r) : null }, cols.map(c => h('td', null, c[1](r))))));
}
const has = p => !!(S.info && S.info.permissions && S.info.permissions.includes(p));
const ceo = () => !!(S.info && S.info.role === 'CEO');
const storeName = () => S.info && S.info.store && S.info.store.store_name || '';

/* ---------- theme ---------- */
const mq = window.matchMedia ? matchMedia('(prefers-color-scheme: dark)') : null;
function pref() { try { return localStorage.getItem('theme') || 'auto'; } catch (e) { return 'auto'; } }
function theme() {
  const p = pref();
  const dark = p === 'dark' || (p === 'auto' && !!(mq && mq.matches));
  document.documentElement.dataset.theme = dark ? 'dark' : 'light';
  $('#theme').textContent = p === 'auto' ? '\u25D0' : dark ? '\u263E' : '\u2600';
  $('#theme').title = 'Look: ' + p;
  try { if (window.DusunPOS && window.DusunPOS.tint) window.DusunPOS.tint(dark); } catch (e) { /* no bridge */ }
}

/* ---------- permissions (as MobilePermissions) ---------- */
function listPerm(kind) {
  return ({ product: 'stockView', category: 'stockView', supplier: 'stockView', myKasihProduct: 'stockView', stockIn: 'stockView',
    stockReturn: 'stockView', customer: 'cashiering', sale: 'invoiceView', invoiceAdjustment: 'invoiceView', debtPayment: 'customerDebtView',
    customerPrice: 'cashierPrice', loyaltyPolicy: 'loyaltyManage', quotation: 'quotations', settlement: 'settlementView', loan: 'staffInfo',
    saleReturn: 'invoiceReturn', invoiceRequest: 'invoiceRequest', supplierPayment: 'stockPay' })[kind] || null;
}
function writePerm(kind, edit) {
  if (/^(product|category|supplier|myKasihProduct|stockIn|stockReturn)$/.test(kind)) return edit ? 'stockEdit' : 'stockAdd';
  if (kind === 'customer' || kind === 'sale') return 'cashiering';
  if (kind === 'debtPayment') return 'customerDebtPay';
  if (kind === 'settlement') return 'settlementClose';
  return listPerm(kind);
}
const canWrite = (kind, edit) => has(writePerm(kind, edit)) && (kind !== 'invoiceAdjustment' || ceo());

/* ---------- record kinds ---------- */
const KINDS = { product: 'Products', category: 'Categories', customer: 'Customers', supplier: 'Suppliers', myKasihProduct: 'MyKasih products',
  sale: 'Sales', debtPayment: 'Debt payments', stockIn: 'Stock in', customerPrice: 'Customer prices', loyaltyPolicy: 'Loyalty policies',
  quotation: 'Quotations', settlement: 'Settlements', loan: 'Staff loans', saleReturn: 'Sale returns', invoiceRequest: 'Invoice requests',
  invoiceAdjustment: 'Invoice adjustments', stockReturn: 'Stock returns', supplierPayment: 'Supplier payments' };
/* name:type — t text (default), m money in cents, i integer, b yes/no, s=a|b choice, r=kind record link; * required */
const FIELDS = {
  product: 'name*,barcode,retail:m*,wholesale:m*,cost:m,promo:m,memberPrice:m,category:r=category,saleUnit:s=unit|kg,earnsPoints:b,enabled:b,parent:r=product,packSize:i,book:s=generalBook|mykBook,myKasih:b',
  category: 'name*', customer: 'name*,contact,member:b,buyerId,enabled:b', supplier: 'name*,contact,enabled:b',
  myKasihProduct: 'name*,barcode*', sale: 'voided:b,note', debtPayment: 'voided:b,note', stockIn: 'reference,note,voided:b',
  customerPrice: 'customer:r=customer*,product:r=product*,mode:s=fixed|percent,value:i*,approvedCost:m',
  loyaltyPolicy: 'name*,centsPerPoint:i*,enabled:b,includeWholesale:b', quotation: 'note', settlement: '',
  loan: 'name*,amount:m*,note,repaid:b', saleReturn: 'state:s=requested|approved|rejected|cancelRequested,note',
  invoiceRequest: 'receipt:r=sale*,reason*,state:s=requested|approved|rejected',
  invoiceAdjustment: 'receipt:r=sale*,note*,amount:m',
  stockReturn: 'invoice:r=stockIn*,party:r=supplier,total:m*,note',
  supplierPayment: 'invoice:r=stockIn*,party:r=supplier,total:m*,method:s=cash|qr|transfer,note' };
const LABELS = { value: 'Value (fixed: cents; percent: 1500 = 15%)', centsPerPoint: 'Cents per point', buyerId: 'Buyer ID',
  'loan.name': 'Staff name', receipt: 'Sale', invoice: 'Stock-in', party: 'Supplier' };
const MONEY = new Set(['retail', 'wholesale', 'cost', 'promo', 'memberPrice', 'total', 'price', 'tendered', 'change', 'rounding', 'amount',
  'approvedCost', 'debtLimit', 'balance', 'remaining', 'countedCash', 'initialPaid', 'revenue', 'profit', 'salary', 'cash', 'qr', 'transfer', 'debt']);
function specs(kind) {
  return (FIELDS[kind] || '').split(',').filter(Boolean).map(s => {
    const req = s.endsWith('*');
    const [name, t] = (req ? s.slice(0, -1) : s).split(':');
    const label = LABELS[kind + '.' + name] || LABELS[name] || name.replace(/([A-Z])/g, ' $1').replace(/^./, c => c.toUpperCase());
    return { name, req, type: t ? t[0] : 't', arg: t ? t.slice(2) : '', label };
  });
}
function label(kind, r) {
  const b = r.body || {};
  if (kind === 'customerPrice') return 'Price rule: ' + (b.mode || '') + ' ' + (b.value == null ? '' : b.value);
  return r.displayNumber || b.name || b.reference || b.partyName || (KINDS[kind] || kind).replace(/s$/, '') + ' ' + (b.state || date(b.at) || String(r.entity || '').slice(0, 8));
}
function summary(kind, r) {
  const b = r.body || {};
  const bits = [];
  if (b.retail != null) bits.push(money(b.retail));
  if (b.total != null) bits.push(money(b.total));
  if (b.amount != null) bits.push(money(b.amount));
  for (const k of ['barcode', 'contact', 'method', 'state']) if (b[k]) bits.push(b[k]);
  if (b.partyName && b.partyName !== label(kind, r)) bits.push(b.partyName);
  if (b.voided) bits.push('voided');
  if (b.enabled === false) bits.push('disabled');
  if (b.at && /sale|quotation|settlement|loan|Payment|Return|Request|Adjustment|stockIn/.test(kind)) bits.push(date(b.at));
  return bits.join(' \u00b7 ');
}
const badge = r => r.sync && r.sync !== 'synced' ? h('span', { class: 'badge ' + r.sync }, r.sync) : null;
function fmt(k, v) {
  if (v == null) return '';
  if (typeof v === 'boolean') return v ? 'yes' : 'no';
  if (typeof v === 'number') return MONEY.has(k) ? money(v) : k === 'qty' ? qtyTxt(v) : String(v);
  if (Array.isArray(v)) {
    if (v.length && typeof v[0] === 'object') {
      const keys = ['name', 'receipt', 'line', 'qty', 'price', 'amount'].filter(x => v.some(o => o && o[x] != null));
      return table(keys.map(x => [x, o => fmt(x, o[x])]), v);
    }
    return v.join(', ');
  }
  if (typeof v === 'object') return h('div', null, Object.keys(v).map(x => h('div', null, x + ': ' + fmt(x, v[x]))));
  return k === 'at' || /At$/.test(k) ? date(v) : String(v);
}
const bodyTable = b => kv(Object.keys(b || {}).map(k => [k, fmt(k, b[k])]));

/* ---------- printing ---------- */
function doc(title, meta, head, rows, note) {
  const st = S.info && S.info.store || {};
  const cell = (t, v) => '<' + t + '>' + esc(v) + '</' + t + '>';
  return '<!doctype html><html><head><meta charset="utf-8"><title>' + esc(title) + '</title><style>body{font:12px sans-serif;margin:20px;color:#000}' +
    'table{border-collapse:collapse;width:100%;margin:8px 0}td,th{border-bottom:1px solid #bbb;padding:4px;text-align:left}h1{font-size:18px;margin:0}h2{font-size:15px}</style></head><body>' +
    '<h1>' + esc(st.store_name) + '</h1>' + (st.address ? '<div>' + esc(st.address) + '</div>' : '') + (st.phone ? '<div>' + esc(st.phone) + '</div>' : '') +
    '<h2>' + esc(title) + '</h2><table>' + meta.filter(Boolean).map(([k, v]) => '<tr><th>' + esc(k) + '</th><td>' + esc(v) + '</td></tr>').join('') + '</table>' +
    (head && rows.length ? '<table><tr>' + head.map(x => cell('th', x)).join('') + '</tr>' + rows.map(r => '<tr>' + r.map(x => cell('td', x)).join('') + '</tr>').join('') + '</table>' : '') +
    (note ? '<p>' + esc(note) + '</p>' : '') + '</body></html>';
}
const LINE_HEAD = ['Item', 'Qty', 'Price', 'Amount'];
const lineRows = lines => (lines || []).map(l => [l.name || l.product || '', qtyTxt(l.qty), money(l.price), money(lineAmt(l))]);
function printDoc(op, title, html) {
  return act(async () => { await call(op, { html, title }); say('Sent to the printer: ' + title); });
}
function printSale(r) {
  const b = r.body;
  printDoc('printInvoice', 'Invoice ' + label('sale', r), doc('Invoice ' + label('sale', r), [['Date', date(b.at)], b.partyName && ['Customer', b.partyName],
    ['Method', b.method], ['Total', money(b.total)], b.tendered != null && ['Tendered', money(b.tendered)], b.change != null && ['Change', money(b.change)],
    b.voided && ['Status', 'VOIDED']], LINE_HEAD, lineRows(b.lines), S.info.store.receipt_note));
}
function printQuote(r) {
  const b = r.body;
  printDoc('printQuotation', 'Quotation ' + (b.reference || ''), doc('Quotation ' + (b.reference || ''), [['Date', date(b.at)], ['Customer', b.partyName],
    ['Total', money(b.total)], b.note && ['Note', b.note]], LINE_HEAD, lineRows(b.lines)));
}
function printStock(r) {
  const b = r.body;
  printDoc('printStock', 'Stock in ' + (b.reference || ''), doc('Stock in ' + (b.reference || ''), [['Date', date(b.at)], ['Supplier', b.partyName],
    ['Method', b.method], ['Total', money(b.total)], b.initialPaid && ['Paid', money(b.initialPaid)], b.note && ['Note', b.note]], LINE_HEAD, lineRows(b.lines)));
}

/* ---------- start, sign-in, companies ---------- */
function start() {
  act(async () => {
    const r = await call('restore', {});
    if (r.signed) signedIn(r); else reset(signIn());
  }).then(() => { if (!stack.length) reset(signIn()); });
}
function signedIn(r) {
  S.signed = true;
  S.user = r.user;
  S.companies = r.companies || [];
  reset(companies());
}
function openDemo() {
  act(async () => { S.info = await call('demo', {}); push(home()); });
}
function signIn() {
  return { id: 'signin', title: 'Sign in', draw(v) {
    const email = inp('email', '', 'email', 'you@example.com'), pass = inp('password', '', 'password');
    const submit = go(async () => {
      if (!email.value.trim() || !pass.value) throw err('empty');
      const r = await call('login', { email: email.value.trim(), password: pass.value, language: 'en' });
      push(codeScreen(r.challengeId || r.challenge || '', email.value.trim()));
    });
    pass.addEventListener('keydown', e => { if (e.key === 'Enter') submit(); });
    v.append(card(h('div', { class: 'center' }, h('img', { src: 'logo.png', alt: 'DusunPOS', class: 'logo', id: 'logo' }), h('h2', null, 'DusunPOS')),
      field('Email', email), field('Password', pass),
      acts(btn('Sign in', submit, 'btn-login'), btn('Demo store', openDemo, 'btn-demo', 'alt'))));
  } };
}
function codeScreen(challenge, email) {
  return { id: 'code', title: 'One-time code', draw(v) {
    const code = inp('code', '', 'text', '123456');
    code.inputMode = 'numeric';
    const submit = go(async () => {
      if (!code.value.trim()) throw err('empty');
      signedIn(await call('verify', { challenge, code: code.value.trim() }));
    });
    code.addEventListener('keydown', e => { if (e.key === 'Enter') submit(); });
    v.append(card(h('p', null, 'Enter the code sent to ' + email + '.'), field('Code', code),
      acts(btn('Verify', submit, 'btn-verify'), btn('Resend code', go(async () => {
        const r = await call('resend', { challenge, language: 'en' });
        if (r && (r.challengeId || r.challenge)) challenge = r.challengeId || r.challenge;
        say('A new code was sent.');
      }), 'btn-resend', 'alt'))));
  } };
}
function companies() {
  return { id: 'companies', title: 'Companies', draw(v) {
    const u = S.user || {};
    v.append(card(h('div', null, 'Signed in', u.name || u.email ? ' as ' + (u.name || u.email) : ''),
      acts(btn('Refresh', go(async () => { signedIn(await call('overview', {})); }), 'btn-refresh', 'alt'),
        btn('Account', () => act(() => call('website', { target: 'account' })), 'btn-account', 'alt'),
        btn('Plans', () => act(() => call('website', { target: 'plans' })), 'btn-plans', 'alt'),
        btn('Demo store', openDemo, 'btn-demo', 'alt'),
        btn('Sign out', go(async () => { await call('logout', {}); S.signed = false; S.user = null; S.companies = []; reset(signIn()); }), 'btn-logout', 'alt'))),
    card(h3('Your companies'), table([['Company', c => bold(c.store_name || '#' + c.id)],
      ['Role', c => [c.role || '', c.job_title ? ' \u00b7 ' + c.job_title : '']], ['Address', c => [c.address || '', c.phone ? ' ' + c.phone : '']]],
    S.companies, c => act(async () => { S.info = await call('open', { id: c.id }); push(home()); }))));
  } };
}

/* ---------- store home ---------- */
function home() {
  return { id: 'home', get title() { return storeName() || 'Store'; }, leave() {
    S.info = null;
    if (S.signed && stack.length && stack[stack.length - 1].id === 'companies') {
      act(async () => { const r = await call('overview', {}); S.companies = r.companies || []; if (stack[stack.length - 1].id === 'companies') draw(); });
    }
  }, draw(v) {
    const i = S.info, st = i.stats || {};
    const items = [
      ['Checkout', has('cashiering'), () => checkout()],
      ['Records', Object.keys(KINDS).some(k => has(listPerm(k))), recordKinds],
      ['Customer debt', has('customerDebtView'), () => debtScreen()],
      ['New stock-in', has('stockAdd'), stockScreen],
      ['Stock book', has('stockBookView'), stockBook],
      ['Quotations', has('quotations'), () => listScreen('quotation')],
      ['Settlement', has('settlementView'), settlementScreen],
      ['Profit', has('profitLossView'), profitScreen],
      ['Staff', (ceo() && !i.demo) || has('attendanceUse') || has('staffInfo') || has('loyaltyManage'), staffScreen],
      ['Store settings', has('storeSettings') && !i.demo, settingsScreen],
      ['Dashboard', true, dashboard],
      ['Sync details', has('syncView'), syncDetails]];
    v.append(card(h3(i.store.store_name || 'Store', i.demo ? ' (demo)' : ''),
      kv([i.store.address && ['Address', i.store.address], i.store.phone && ['Phone', i.store.phone], ['Role', i.role + (i.jobTitle ? ' \u00b7 ' + i.jobTitle : '')],
        ['Waiting to upload', String(st.pending || 0)], ['Rejected (review)', String(st.review || 0)]]),
      i.more ? h('p', { class: 'muted' }, 'More changes wait on the server: sync again.') : null,
      acts(btn('Sync', go(async () => { S.info = await call('sync', {}); draw(); say('Synced.'); }), 'btn-sync'))),
    h('div', { class: 'menu', id: 'menu' }, items.filter(x => x[1]).map(([t, , f]) => btn(t, () => push(f()), 'menu-' + t.toLowerCase().replace(/\W+/g, '-'), 'alt'))));
  } };
}
function dashboard() {
  return { id: 'dashboard', title: 'Dashboard', draw(v) {
    const box = card(LOADING);
    v.append(box);
    act(async () => {
      const r = await call('dashboard', {});
      box.replaceChildren(r.demo ? h('p', null, 'Demo store: there is no server dashboard.') :
        kv([['Sales', String(r.sales == null ? '' : r.sales)], ['Revenue', money(r.revenue)], ['Products', String(r.products == null ? '' : r.products)],
          ['Customers', String(r.customers == null ? '' : r.customers)]]));
    });
  } };
}
function tableScreen(title, op, payload, pick, cols, extra) {
  return { id: op, title, draw(v) {
    const box = card(LOADING);
    v.append(box);
    act(async () => { const r = await call(op, payload); box.replaceChildren(extra ? extra(r) : '', table(cols, pick(r))); });
  } };
}
const syncDetails = () => tableScreen('Sync details', 'syncDetails', {}, r => r.records,
  [['Kind', x => x.kind], ['When', x => date(x.at)], ['State', x => x.issue ? 'rejected: ' + x.issue : 'pending'], ['Id', x => String(x.id).slice(0, 8)]]);

/* ---------- records ---------- */
function recordKinds() {
  return { id: 'kinds', title: 'Records', draw(v) {
    v.append(h('div', { class: 'menu' }, Object.keys(KINDS).filter(k => has(listPerm(k))).map(k => btn(KINDS[k], () => push(listScreen(k)), 'kind-' + k, 'alt'))));
  } };
}
function newRecord(kind, preset) {
  const special = { sale: () => checkout(), debtPayment: () => debtScreen(), stockIn: stockScreen, quotation: quoteScreen, settlement: settlementScreen };
  push(special[kind] ? special[kind]() : formScreen(kind, null, preset));
}
function listScreen(kind) {
  const st = { query: '', offset: 0 };
  return { id: 'list-' + kind, title: KINDS[kind], draw(v) {
    const q = h('input', { type: 'search', id: 'f-query', value: st.query, placeholder: 'Search' });
    const box = h('div', null, LOADING);
    const load = go(async () => {
      const r = await call('list', { kind, query: st.query, offset: st.offset });
      const rows = r.records.slice(0, 50);
      box.replaceChildren(table([['', x => [bold(label(kind, x)), ' ', badge(x)]], ['', x => sm(summary(kind, x))]], rows, x => push(detailScreen(kind, x))),
        acts(st.offset > 0 ? btn('Previous', () => { st.offset = Math.max(0, st.offset - 50); load(); }, 'btn-prev', 'alt') : null,
          r.records.length > 50 ? btn('Next', () => { st.offset += 50; load(); }, 'btn-next', 'alt') : null,
          sm(rows.length ? 'Rows ' + (st.offset + 1) + '\u2013' + (st.offset + rows.length) : '')));
    });
    const search = () => { st.query = q.value.trim(); st.offset = 0; load(); };
    q.addEventListener('keydown', e => { if (e.key === 'Enter') search(); });
    v.append(card(row(q, btn('Search', search, 'btn-search'),
      canWrite(kind, false) && kind !== 'saleReturn' ? btn('New', () => newRecord(kind), 'btn-new', 'alt') : null), box));
    load();
  } };
}
function refSelect(kind, value) {
  const s = h('select', null, h('option', { value: '' }, '\u2014'), value ? h('option', { value, selected: true }, String(value).slice(0, 10)) : null);
  const q = h('input', { type: 'search', placeholder: 'Filter' });
  const load = () => call('list', { kind, query: q.value.trim(), offset: 0 }).then(r => {
    const keep = s.value;
    s.replaceChildren(h('option', { value: '' }, '\u2014'), ...r.records.map(x => h('option', { value: x.entity, selected: x.entity === keep }, label(kind, x))));
    if (keep && s.value !== keep) s.append(h('option', { value: keep, selected: true }, String(keep).slice(0, 10)));
  }, e => { q.placeholder = words(e.code); });
  q.addEventListener('change', load);
  load();
  s.wrap = row(s, q);
  return s;
}
function recordForm(kind, body, preset) {
  const els = {};
  const list = specs(kind);
  const nodes = list.map(f => {
    let v = body ? body[f.name] : preset && preset[f.name];
    let el;
    if (f.type === 'b') el = h('input', { type: 'checkbox', name: f.name, checked: v == null ? f.name === 'enabled' : !!v });
    else if (f.type === 's') el = sel(f.name, [''].concat(f.arg.split('|')), v == null ? (body ? '' : f.arg.split('|')[0]) : v);
    else if (f.type === 'r') el = refSelect(f.arg, v);
    else el = inp(f.name, v == null ? '' : f.type === 'm' ? cents2(v) : v, f.type === 't' ? 'text' : 'text');
    if (f.type === 'm' || f.type === 'i') el.inputMode = 'decimal';
    els[f.name] = el;
    return field(f.label + (f.req ? ' *' : '') + (f.type === 'm' ? ' (RM)' : ''), el.wrap || el);
  });
  return { nodes, read() {
    const out = {};
    for (const f of list) {
      const el = els[f.name];
      if (f.type === 'b') { out[f.name] = el.checked; continue; }
      const s = el.value.trim();
      if (s === '') {
        if (f.req) throw err('empty', f.label);
        if (body && body[f.name] != null) out[f.name] = f.type === 'm' || f.type === 'i' ? 0 : '';
        continue;
      }
      out[f.name] = f.type === 'm' ? toCents(s) : f.type === 'i' ? toInt(s) : s;
      if (f.type === 'r' && f.name === 'party') out.partyName = el.selectedOptions[0] ? el.selectedOptions[0].textContent : '';
    }
    return out;
  } };
}
async function saveRecord(kind, rec, body) {
  return call('recordSave', { kind, entity: rec ? rec.entity : '', version: rec ? rec.id : '', body });
}
function formScreen(kind, rec, preset) {
  return { id: 'form-' + kind, title: (rec ? 'Edit ' : 'New ') + (KINDS[kind] || kind), draw(v) {
    const f = recordForm(kind, rec && rec.body, preset);
    v.append(card(f.nodes, acts(btn('Save', go(async () => {
      const saved = await saveRecord(kind, rec, f.read());
      say('Saved ' + label(kind, saved) + '.');
      replace(detailScreen(kind, saved));
    }), 'btn-save'))));
  } };
}
function detailScreen(kind, rec) {
  return { id: 'detail-' + kind, title: label(kind, rec), draw(v) {
    const b = rec.body || {};
    const tools = [];
    const a = (t, ok, fn, id) => { if (ok) tools.push(btn(t, fn, id, 'alt')); };
    const setState = state => act(async () => { const r = await saveRecord(kind, rec, { state }); say('Saved.'); replace(detailScreen(kind, r)); });
    if (kind === 'sale') {
      a('Print invoice', has('invoicePrint'), () => printSale(rec), 'btn-print');
      a('Activity', has('invoiceView'), () => push(activityScreen(rec)), 'btn-activity');
      a('Delivery order', has('deliveryOrder'), () => push(deliveryScreen(rec)), 'btn-delivery');
      a('Return', has('invoiceReturn') && !b.voided, () => push(returnScreen(rec)), 'btn-return');
      a('Invoice request', has('invoiceRequest'), () => push(formScreen('invoiceRequest', null, { receipt: rec.entity, state: 'requested' })), 'btn-request');
      a('Adjustment', ceo(), () => push(formScreen('invoiceAdjustment', null, { receipt: rec.entity })), 'btn-adjust');
    }
    if (kind === 'stockIn') {
      a('Returns & payments', has('stockView'), () => push(stockDetails(rec)), 'btn-stockdetails');
      a('Print', has('stockView'), () => printStock(rec), 'btn-print');
      a('Supplier payment', has('stockPay'), () => push(formScreen('supplierPayment', null, { invoice: rec.entity, party: b.party })), 'btn-paysupplier');
      a('Stock return', has('stockAdd'), () => push(formScreen('stockReturn', null, { invoice: rec.entity, party: b.party })), 'btn-stockreturn');
    }
    if (kind === 'quotation') {
      a('Print', has('quotations'), () => printQuote(rec), 'btn-print');
      a('To checkout', has('cashiering') && has('cashierPrice'), go(async () => push(checkout(await call('convertQuote', { id: rec.entity })))), 'btn-convert');
    }
    if (kind === 'customer') a('Debt account', has('customerDebtView'), () => push(debtScreen(rec.entity)), 'btn-debt');
    if (kind === 'settlement') a('Print', has('settlementView'), () => printSettlement(b), 'btn-print');
    if (kind === 'saleReturn' || kind === 'invoiceRequest') {
      a('Approve', ceo() && b.state !== 'approved', () => setState('approved'), 'btn-approve');
      a('Reject', ceo() && b.state !== 'rejected', () => setState('rejected'), 'btn-reject');
      a('Request cancel', kind === 'saleReturn' && !ceo() && b.state === 'approved', () => setState('cancelRequested'), 'btn-cancelreq');
    }
    v.append(card(h3(label(kind, rec), ' ', badge(rec)), sm(summary(kind, rec)), tools.length ? acts(tools) : null));
    if (specs(kind).length && canWrite(kind, true) && !(kind === 'saleReturn' && !ceo()) && !(kind === 'invoiceRequest' && !ceo())) {
      const f = recordForm(kind, b);
      v.append(card(h3('Edit'), f.nodes, acts(btn('Save', go(async () => {
        const r = await saveRecord(kind, rec, f.read());
        say('Saved.');
        replace(detailScreen(kind, r));
      }), 'btn-save'))));
    }
    v.append(card(h3('Details'), bodyTable(b)));
  } };
}

/* ---------- pickers ---------- */
function picker(op, kind, onPick, ph) {
  const q = h('input', { type: 'search', placeholder: ph || 'Search ' + kind, id: 'pick-' + kind });
  const out = h('div', { class: 'picks' });
  const load = go(async () => {
    const r = await call(op, { kind, query: q.value.trim(), offset: 0 });
    out.replaceChildren(...r.records.slice(0, 50).map(x => h('button', { type: 'button', class: 'pick', onclick: () => onPick(x) },
      bold(label(kind, x)), ' ', sm(summary(kind, x)))));
    if (!r.records.length) out.append(h('p', { class: 'muted' }, 'No match.'));
  });
  q.addEventListener('keydown', e => { if (e.key === 'Enter') load(); });
  setTimeout(load, 0);
  return h('div', null, row(q, btn('Search', load, null, 'alt')), out);
}

/* ---------- checkout ---------- */
function checkout(pre) {
  const st = { cart: [], customer: null, method: 'cash', wholesale: false, tendered: '', quote: null };
  if (pre) {
    st.customer = pre.customer || null;
    st.cart = (pre.cart || []).map(c => ({ id: c.row.entity, name: c.row.body.name, qty: c.qty, price: c.price }));
  }
  return { id: 'checkout', title: 'Checkout', draw(v) {
    const cartBox = h('div'), custBox = h('div'), prevBox = h('div', { id: 'preview' });
    const code = inp('barcode', '', 'text', 'Barcode');
    const changed = () => { st.quote = null; prevBox.replaceChildren(); renderCart(); };
    const add = r => {
      const l = st.cart.find(x => x.id === r.entity && x.price == null);
      if (l) l.qty += 1000; else st.cart.push({ id: r.entity, name: r.body.name, qty: 1000 });
      say('Added ' + r.body.name + '.');
      changed();
    };
    const addCode = (c, format) => act(async () => { add(await call('checkoutBarcode', { code: c, format: format || '' })); code.value = ''; });
    code.addEventListener('keydown', e => { if (e.key === 'Enter') addCode(code.value, ''); });
    function renderCart() {
      cartBox.replaceChildren(table([['Item', l => l.name], ['Qty', l => {
        const q = h('input', { value: qtyTxt(l.qty), inputMode: 'decimal', class: 'qty' });
        q.addEventListener('change', go(async () => { l.qty = toQty(q.value); changed(); }));
        return q;
      }], ['Price (RM)', l => {
        if (!has('cashierPrice')) return l.price == null ? 'auto' : money(l.price);
        const p = h('input', { value: l.price == null ? '' : cents2(l.price), placeholder: 'auto', inputMode: 'decimal' });
        p.addEventListener('change', go(async () => { const c = toCents(p.value); if (c == null) delete l.price; else l.price = c; changed(); }));
        return p;
      }], ['', l => btn('\u2715', () => { st.cart.splice(st.cart.indexOf(l), 1); changed(); }, null, 'small alt')]], st.cart));
      custBox.replaceChildren(st.customer ? row(bold('Customer: ' + st.customer.body.name),
        btn('Clear', () => { st.customer = null; changed(); }, 'btn-nocustomer', 'small alt')) : sm('No customer (walk-in).'));
    }
    const payload = () => {
      const p = { items: st.cart.map(l => l.price == null ? { id: l.id, qty: l.qty } : { id: l.id, qty: l.qty, price: l.price }),
        customer: st.customer ? st.customer.entity : '', method: st.method, wholesale: st.wholesale };
      const t = st.method === 'cash' ? toCents(st.tendered) : null;
      if (t != null) p.tendered = t;
      return p;
    };
    const method = sel('method', ['cash', 'qr', 'transfer', 'debt'], st.method);
    method.addEventListener('change', () => { st.method = method.value; changed(); });
    const whole = h('input', { type: 'checkbox', id: 'f-wholesale', checked: st.wholesale, onchange: () => { st.wholesale = whole.checked; changed(); } });
    const tendered = inp('tendered', st.tendered, 'text', 'RM');
    tendered.inputMode = 'decimal';
    tendered.addEventListener('change', () => { st.tendered = tendered.value; changed(); });
    const preview = go(async () => {
      const r = await call('preview', payload());
      st.quote = r.quote;
      const b = r.body;
      prevBox.replaceChildren(card(h3('Preview'), table([['Item', l => l.name], ['Qty', l => qtyTxt(l.qty)], ['Price', l => money(l.price)], ['Amount', l => money(lineAmt(l))]], b.lines),
        kv([b.partyName && ['Customer', b.partyName], ['Method', b.method + (b.wholesale ? ' (wholesale)' : '')], b.rounding != null && ['Rounding', money(b.rounding)],
          ['Total', h('span', { class: 'total', id: 'total' }, money(b.total))], b.tendered != null && ['Tendered', money(b.tendered)], b.change != null && ['Change', money(b.change)],
          b.loyaltyPoints && ['Points earned', String(b.loyaltyPoints)]]),
        acts(btn('Confirm sale', commit, 'btn-checkout'))));
    });
    const commit = go(async () => {
      if (!st.quote) throw err('price_changed');
      const sale = await call('checkout', Object.assign(payload(), { quote: st.quote }));
      st.cart = []; st.customer = null; st.quote = null;
      renderCart();
      prevBox.replaceChildren(card(h3('Sale ' + label('sale', Object.assign({ displayNumber: sale.body.reference }, sale)) + ' saved'),
        kv([['Total', h('span', { class: 'total', id: 'sale-total' }, money(sale.body.total))], sale.body.change != null && ['Change', money(sale.body.change)], ['Sync', sale.sync]]),
        acts(has('invoicePrint') ? btn('Print invoice', () => printSale(sale), 'btn-print', 'alt') : null,
          has('deliveryOrder') ? btn('Delivery order', () => push(deliveryScreen(sale)), 'btn-delivery', 'alt') : null)));
      say('Sale saved.');
    });
    v.append(card(row(code, btn('Add', () => addCode(code.value, ''), 'btn-addcode'),
      btn('Scan', () => { if (!window.DusunScanner) return fail(err('scanner_missing')); DusunScanner.open((t, f) => addCode(t, f), fail); }, 'btn-scan', 'alt')),
    h3('Cart'), cartBox, custBox,
    row(field('Method', method), field('Tendered (cash)', tendered), field('Wholesale', whole)),
    acts(btn('Preview', preview, 'btn-preview'))), prevBox,
    card(h3('Products'), picker('checkoutList', 'product', add)),
    card(h3('Customer'), picker('checkoutList', 'customer', c => { st.customer = c; changed(); })));
    renderCart();
  } };
}

/* ---------- customer debt ---------- */
function debtScreen(customerId) {
  let current = customerId;
  return { id: 'debt', title: 'Customer debt', draw(v) {
    const box = h('div');
    const load = id => act(async () => { current = id; show(await call('debtAccount', { customer: id })); });
    function show(a) {
      const checks = a.receipts.map(() => h('input', { type: 'checkbox', checked: true }));
      const due = () => a.receipts.reduce((s, r, i) => s + (checks[i].checked ? r.remaining : 0), 0);
      const amount = inp('amount', cents2(due()), 'text', 'RM');
      amount.inputMode = 'decimal';
      checks.forEach(c => c.addEventListener('change', () => { amount.value = cents2(due()); }));
      const method = sel('paymethod', ['cash', 'qr', 'transfer'], 'cash'), note = inp('note', '', 'text', 'Note');
      const pay = go(async () => {
        const total = toCents(amount.value);
        if (!total) throw err('empty');
        const selected = a.receipts.filter((r, i) => checks[i].checked).map(r => r.receipt);
        const allocations = [];
        let left = total;
        for (const r of a.receipts) {
          if (left <= 0) break;
          if (!selected.includes(r.receipt)) continue;
          const amt = Math.min(left, r.remaining);
          if (amt > 0) { allocations.push({ receipt: r.receipt, amount: amt }); left -= amt; }
        }
        await call('debtPayment', { customer: a.customer, total, method: method.value, note: note.value, selected, allocations });
        say('Payment saved.');
        load(a.customer);
      });
      const limit = inp('debtlimit', a.debtLimit == null ? '' : cents2(a.debtLimit), 'text', 'no limit');
      box.replaceChildren(card(h3(a.name),
        kv([['Balance', h('span', { class: 'total', id: 'balance' }, money(a.balance))], ['Debt limit', a.debtLimit == null ? 'none' : money(a.debtLimit)]]),
        table([['', (r) => checks[a.receipts.indexOf(r)]], ['Receipt', r => r.reference], ['Date', r => date(r.at)], ['Total', r => money(r.total)], ['Left', r => money(r.remaining)]], a.receipts),
        has('customerDebtPay') && a.receipts.length ? h('div', null, row(field('Amount (RM)', amount), field('Method', method)), field('Note', note),
          btn('Pay', pay, 'btn-pay')) : null,
        acts(btn('Print balance', () => printDoc('printCustomerBalance', 'Balance ' + a.name, doc('Customer balance: ' + a.name,
          [['Balance', money(a.balance)], ['Debt limit', a.debtLimit == null ? 'none' : money(a.debtLimit)], ['Date', new Date().toISOString().slice(0, 10)]],
          ['Receipt', 'Date', 'Total', 'Left'], a.receipts.map(r => [r.reference, date(r.at), money(r.total), money(r.remaining)]))), 'btn-print', 'alt'))),
      ceo() && S.info.debtLimit ? card(h3('Debt limit'), row(limit, btn('Set limit', go(async () => {
        await call('customerDebtLimit', { customer: a.customer, version: a.version, debtLimit: toCents(limit.value) });
        say('Debt limit saved.');
        load(a.customer);
      }), 'btn-limit'))) : null);
    }
    v.append(box, card(h3('Choose a customer'), picker('list', 'customer', c => load(c.entity))));
    if (current) load(current);
  } };
}

/* ---------- stock ---------- */
function stockScreen() {
  const st = { party: null, lines: [], product: null };
  return { id: 'stockin', title: 'New stock-in', draw(v) {
    const linesBox = h('div'), addBox = h('div'), partyBox = h('div');
    const total = () => st.lines.reduce((s, l) => s + lineAmt(l), 0);
    const render = () => {
      partyBox.replaceChildren(bold(st.party ? 'Supplier: ' + st.party.body.name : 'No supplier chosen'));
      linesBox.replaceChildren(table([['Item', l => l.name], ['Qty', l => qtyTxt(l.qty)], ['Cost', l => money(l.price)], ['Amount', l => money(lineAmt(l))],
        ['', l => btn('\u2715', () => { st.lines.splice(st.lines.indexOf(l), 1); render(); }, null, 'small alt')]], st.lines),
      h('p', null, 'Total: ', h('b', { id: 'stock-total' }, money(total()))));
      if (!st.product) return addBox.replaceChildren();
      const qty = inp('qty', '1'), cost = inp('cost', cents2(st.product.body.cost || 0));
      addBox.replaceChildren(row(bold(st.product.body.name), field('Qty', qty), field('Unit cost (RM)', cost),
        btn('Add line', go(async () => {
          const c = toCents(cost.value);
          const line = await call('stockLine', { id: st.product.entity, qty: toQty(qty.value), precise: (c || 0) * 1000000 });
          st.lines.push(line);
          st.product = null;
          render();
        }), 'btn-addline')));
    };
    const method = sel('method', ['debt', 'cash', 'qr', 'transfer'], 'debt'), paid = inp('initialPaid', '', 'text', 'RM (debt only)');
    const ref = inp('reference', ''), note = inp('note', '');
    const save = go(async () => {
      if (!st.party || !st.lines.length) throw err('empty');
      const body = { party: st.party.entity, partyName: st.party.body.name, lines: st.lines, total: total(), method: method.value, reference: ref.value.trim(), note: note.value.trim() };
      const p = method.value === 'debt' ? toCents(paid.value) : null;
      if (p) { body.initialPaid = p; body.initialMethod = 'cash'; }
      const rec = await saveRecord('stockIn', null, body);
      say('Stock-in saved.');
      replace(detailScreen('stockIn', rec));
    });
    v.append(card(partyBox, linesBox, addBox, row(field('Payment', method), field('Paid now', paid)),
      row(field('Reference', ref), field('Note', note)), acts(btn('Save stock-in', save, 'btn-savestock'))),
    card(h3('Supplier'), picker('stockPicker', 'supplier', s => { st.party = s; render(); })),
    card(h3('Products'), picker('stockPicker', 'product', p => { st.product = p; render(); })));
    render();
  } };
}
const stockDetails = rec => tableScreen('Returns & payments', 'stockDetails', { id: rec.entity }, r => r.returns.concat(r.payments),
  [['Kind', x => KINDS[x.kind] || x.kind], ['Total', x => money(x.body.total)], ['Method', x => x.body.method || ''], ['Note', x => x.body.note || ''], ['Date', x => date(x.body.at)]]);
function stockBook() {
  return { id: 'stockbook', title: 'Stock book', draw(v) {
    const box = card(LOADING);
    v.append(box);
    act(async () => {
      const r = await call('stockBookRecords', {});
      const rows = {};
      for (const p of r.products) if (!p.body.parent) rows[p.entity] = { name: p.body.name, inQ: 0, outQ: 0 };
      const move = (lines, key) => (lines || []).forEach(l => { const row = rows[l.baseProduct || l.product]; if (row) row[key] += Number(l.qty) * (l.factor || 1); });
      r.stockIn.forEach(s => { if (!s.body.voided) move(s.body.lines, 'inQ'); });
      r.sales.forEach(s => { if (!s.body.voided) move(s.body.lines, 'outQ'); });
      const list = Object.values(rows);
      const head = ['Product', 'In', 'Out', 'Balance'];
      const data = list.map(x => [x.name, qtyTxt(x.inQ), qtyTxt(x.outQ), qtyTxt(x.inQ - x.outQ)]);
      box.replaceChildren(acts(btn('Print', () => printDoc('printStockBook', 'Stock book', doc('Stock book', [['Date', new Date().toISOString().slice(0, 10)],
        ['Stock-ins', String(r.stockIn.length)], ['Stock returns', String(r.stockReturn.length)]], head, data)), 'btn-print', 'alt')),
      table(head.map((t, i) => [t, x => x[i]]), data));
    });
  } };
}

/* ---------- invoice activity, returns, delivery ---------- */
function activityScreen(sale) {
  return { id: 'activity', title: 'Activity ' + label('sale', sale), draw(v) {
    const box = card(LOADING);
    v.append(box);
    act(async () => {
      const r = await call('invoiceActivity', { id: sale.entity });
      const cols = [['State', x => x.body.state || ''], ['Total', x => money(x.body.total != null ? x.body.total : x.body.amount)], ['Note', x => x.body.note || x.body.reason || ''], ['Date', x => date(x.body.at)]];
      box.replaceChildren(h3('Returns'), table(cols, r.returns, x => push(detailScreen('saleReturn', x))),
        h3('Requests'), table(cols, r.requests, x => push(detailScreen('invoiceRequest', x))),
        h3('Adjustments'), table(cols, r.history, x => push(detailScreen('invoiceAdjustment', x))));
    });
  } };
}
function returnScreen(sale) {
  return { id: 'return', title: 'Return ' + label('sale', sale), draw(v) {
    const lines = sale.body.lines || [];
    const qs = lines.map(() => h('input', { value: '', placeholder: '0', inputMode: 'decimal' }));
    const res = sel('resolution', ['refund', 'exchange'], 'refund'), note = inp('note', '');
    v.append(card(table([['Item', l => l.name], ['Sold', l => qtyTxt(l.qty)], ['Price', l => money(l.price)], ['Return qty', l => qs[lines.indexOf(l)]]], lines),
      field('Resolution', res), field('Note', note), btn(ceo() ? 'Save return' : 'Request return', go(async () => {
        const items = [];
        qs.forEach((q, i) => { if (q.value.trim() && parseFloat(q.value) !== 0) items.push({ line: i, qty: toQty(q.value) }); });
        if (!items.length) throw err('invalid_lines');
        const rec = await saveRecord('saleReturn', null, { receipt: sale.entity, receiptVersion: sale.id, items, resolution: res.value, note: note.value.trim() });
        say('Return ' + rec.body.state + ': ' + money(rec.body.total) + '.');
        replace(detailScreen('saleReturn', rec));
      }), 'btn-savereturn')));
  } };
}
function deliveryScreen(sale) {
  return { id: 'delivery', title: 'Delivery order ' + label('sale', sale), draw(v) {
    const f = {};
    const box = card(LOADING);
    v.append(box);
    act(async () => {
      const d = await call('deliveryOrderGet', { id: sale.entity });
      const names = ['recipient', 'phone', 'address', 'note'];
      names.forEach(n => { f[n] = inp(n, d[n] || ''); });
      const read = () => { const o = {}; names.forEach(n => { o[n] = f[n].value.trim(); }); return o; };
      box.replaceChildren(...names.map(n => field(n[0].toUpperCase() + n.slice(1), f[n])), h('div', { class: 'actions' },
        btn('Save draft', go(async () => { await call('deliveryOrderSave', { id: sale.entity, draft: read() }); say('Delivery order saved.'); }), 'btn-savedo'),
        btn('Print', () => { const o = read(); printDoc('printDelivery', 'Delivery order ' + label('sale', sale), doc('Delivery order ' + label('sale', sale),
          [['Recipient', o.recipient], ['Phone', o.phone], ['Address', o.address], ['Note', o.note], ['Sale date', date(sale.body.at)]],
          ['Item', 'Qty'], (sale.body.lines || []).map(l => [l.name, qtyTxt(l.qty)]))); }, 'btn-print', 'alt')));
    });
  } };
}

/* ---------- quotations ---------- */
function quoteScreen() {
  const st = { party: null, lines: [] };
  return { id: 'quote', title: 'New quotation', draw(v) {
    const box = h('div');
    const total = () => st.lines.reduce((s, l) => s + lineAmt(l), 0);
    const render = () => box.replaceChildren(bold(st.party ? 'Customer: ' + st.party.body.name : 'No customer chosen'),
      table([['Item', l => l.name], ['Qty', l => { const q = h('input', { value: qtyTxt(l.qty) }); q.onchange = go(async () => { l.qty = toQty(q.value); render(); }); return q; }],
        ['Price (RM)', l => { const p = h('input', { value: cents2(l.price) }); p.onchange = go(async () => { l.price = toCents(p.value) || 0; render(); }); return p; }],
        ['Amount', l => money(lineAmt(l))], ['', l => btn('\u2715', () => { st.lines.splice(st.lines.indexOf(l), 1); render(); }, null, 'small alt')]], st.lines),
      h('p', null, 'Total: ', h('b', { id: 'quote-total' }, money(total()))));
    const note = inp('note', '');
    v.append(card(box, field('Note', note), btn('Save quotation', go(async () => {
      if (!st.party || !st.lines.length) throw err('empty');
      const rec = await saveRecord('quotation', null, { party: st.party.entity, partyName: st.party.body.name, lines: st.lines, total: total(), note: note.value.trim() });
      say('Quotation ' + rec.body.reference + ' saved.');
      replace(detailScreen('quotation', rec));
    }), 'btn-savequote')),
    card(h3('Customer'), picker('pickQuotation', 'customer', c => { st.party = c; render(); })),
    card(h3('Products'), picker('pickQuotation', 'product', p => { st.lines.push({ product: p.entity, name: p.body.name, qty: 1000, price: p.body.retail || 0 }); render(); })));
    render();
  } };
}

/* ---------- settlement, profit ---------- */
function printSettlement(o) {
  const m = o.salesByMethod || {};
  printDoc('printSettlement', 'Settlement', doc('Settlement', [['From', date(o.firstSaleAt)], ['To', date(o.lastSaleAt)], ['Sales', String((o.receipts || []).length)],
    ['Total', money(o.total)], o.countedCash != null && ['Counted cash', money(o.countedCash)]], ['Method', 'Amount'], Object.keys(m).map(k => [k, money(m[k])])));
}
function settlementScreen() {
  return { id: 'settlement', title: 'Settlement', draw(v) {
    const box = card(LOADING);
    v.append(box, acts(btn('Past settlements', () => push(listScreen('settlement')), 'btn-pastsettlements', 'alt')));
    act(async () => {
      const o = await call('settlementOpen', {});
      const m = o.salesByMethod || {};
      const counted = inp('countedCash', '', 'text', 'RM');
      box.replaceChildren(h3('Open shift'), kv([['Sales', String(o.receipts.length)], ['Total', h('span', { class: 'total', id: 'settle-total' }, money(o.total))],
        ...Object.keys(m).map(k => [k, money(m[k])]), ['First sale', date(o.firstSaleAt)], ['Last sale', date(o.lastSaleAt)]]),
      has('settlementClose') ? h('div', null, field('Counted cash (RM)', counted), btn('Close shift', go(async () => {
        const c = toCents(counted.value);
        if (c == null) throw err('empty');
        const rec = await call('settlementClose', { receipts: o.receipts, total: o.total, salesByMethod: o.salesByMethod, countedCash: c });
        say('Shift closed.');
        replace(detailScreen('settlement', rec));
      }), 'btn-close')) : null,
      acts(btn('Print', () => printSettlement(o), 'btn-print', 'alt')));
    });
  } };
}
function profitScreen() {
  return { id: 'profit', title: 'Profit', draw(v) {
    const period = h('input', { type: 'month', id: 'f-period', value: month() });
    const stock = h('input', { type: 'checkbox', id: 'f-stock' });
    const box = h('div');
    const local = go(async () => {
      const p = period.value, r = await call('profitRecords', { period: p, stock: stock.checked });
      const cost = {};
      for (const x of (r.versions || []).concat(stock.checked ? r.products : [])) cost[stock.checked ? x.entity : x.id] = x.body.cost || 0;
      let revenue = 0, spent = 0, n = 0, returned = 0;
      for (const s of r.sales) {
        if (s.body.voided || !s.body.at || !klDay(s.body.at).startsWith(p)) continue;
        n++; revenue += s.body.total;
        for (const l of s.body.lines || []) spent += Math.round(Number(l.qty) * (cost[stock.checked ? l.product : l.version] || 0) / 1000);
      }
      const seen = {};
      for (const x of r.returns) if (x.body.at && klDay(x.body.at).startsWith(p)) seen[x.entity] = x;
      for (const x of Object.values(seen)) if (x.body.state === 'approved') returned += x.body.total || 0;
      const ins = stock.checked ? r.stockIn.filter(s => !s.body.voided && s.body.at && klDay(s.body.at).startsWith(p)) : [];
      box.replaceChildren(card(h3('Local records ' + p), kv([['Sales', String(n)], ['Revenue', money(revenue)], ['Returns', money(returned)],
        ['Cost of goods', money(spent)], ['Profit', h('b', { id: 'profit' }, money(revenue - returned - spent))],
        stock.checked && ['Stock-ins', String(ins.length) + ' \u00b7 ' + money(ins.reduce((s, x) => s + (x.body.total || 0), 0))]])));
    });
    const server = go(async () => {
      const r = await call('profitReport', { period: period.value });
      box.replaceChildren(card(h3('Server report ' + (r.period || period.value)),
        kv([['Sales', String(r.sales == null ? '' : r.sales)], ['Revenue', money(r.revenue)], ['Cost', money(r.cost)], ['Profit', h('b', { id: 'profit' }, money(r.profit))]])));
    });
    v.append(card(row(field('Month', period), field('With stock', stock)),
      acts(btn('Local records', local, 'btn-profitlocal'), S.info.demo ? null : btn('Server report', server, 'btn-profitserver', 'alt'))), box);
  } };
}

/* ---------- staff ---------- */
function staffScreen() {
  const full = ceo() && !S.info.demo;
  return { id: 'staff', title: 'Staff', draw(v) {
    const box = h('div');
    const cols = [['Name', x => x.name || x.staff || ''], ['Date', x => x.date || ''], ['In', x => x.in || ''], ['Out', x => x.out || '']];
    v.append(h('div', { class: 'menu' },
      full && btn('Payroll', () => push(payrollScreen()), 'btn-payroll', 'alt'),
      full && btn('Payroll history', () => push(tableScreen('Payroll history', 'payrollHistory', {}, r => r.records || [],
        [['Month', x => x.month], ['Name', x => x.name || x.staff], ['Amount', x => money(x.amount)], ['At', x => date(x.at)]])), 'btn-payhistory', 'alt'),
      full && btn('Jobs', () => push(jobsScreen()), 'btn-jobs', 'alt'),
      full && btn('Attendance', () => push(tableScreen('Attendance', 'staffAttendance', {}, r => r.records || [], cols)), 'btn-attendance', 'alt'),
      has('attendanceUse') && !S.info.demo && btn('Attendance history', () => push(tableScreen('Attendance history', 'attendanceHistory', {}, r => r.records || [], cols)), 'btn-atthistory', 'alt'),
      has('staffInfo') && btn('Loans', () => push(tableScreen('Loans', 'readLoans', {}, r => r.records || [],
        [['Name', x => x.body.name || ''], ['Amount', x => money(x.body.amount)], ['Note', x => x.body.note || ''], ['Date', x => date(x.body.at)]])), 'btn-loans', 'alt'),
      has('loyaltyManage') && btn('Loyalty', () => push(tableScreen('Loyalty policies', 'readLoyalty', {}, r => r.records || [],
        [['Name', x => x.body.name || ''], ['Cents per point', x => String(x.body.centsPerPoint || '')], ['Enabled', x => x.body.enabled ? 'yes' : 'no']])), 'btn-loyalty', 'alt')), box);
    if (full) act(async () => {
      const r = await call('staff', {});
      box.replaceChildren(card(h3('Staff'), table([['Name', x => x.name], ['Job', x => x.job || ''], ['Salary', x => money(x.salary)],
        ['Enabled', x => x.enabled === false ? 'no' : 'yes']], r.staff || [], x => push(termsScreen(x)))));
    });
  } };
}
function termsScreen(s) {
  return { id: 'terms', title: 'Terms: ' + (s.name || s.id), draw(v) {
    const job = inp('job', s.job || ''), salary = inp('salary', cents2(s.salary || 0)), enabled = h('input', { type: 'checkbox', id: 'f-enabled', checked: s.enabled !== false });
    const after = r => { say('Saved.'); if (r && r.staff) Object.assign(s, r.staff); pop(); };
    v.append(card(field('Job', job), field('Salary (RM)', salary), field('Enabled', enabled), h('div', { class: 'actions' },
      btn('Save terms', go(async () => after(await call('staffTerms', { staff: s.id, salary: toCents(salary.value) || 0, job: job.value.trim(), enabled: enabled.checked }))), 'btn-terms'),
      btn('Save payroll salary', go(async () => after(await call('payrollTerms', { staff: s.id, salary: toCents(salary.value) || 0 }))), 'btn-payterms', 'alt'))));
  } };
}
function jobsScreen() {
  return { id: 'jobs', title: 'Jobs', draw(v) {
    const box = h('div'), title = inp('title', '', 'text', 'Job title');
    const load = go(async () => { const r = await call('jobsList', {}); box.replaceChildren(table([['Title', x => x.title]], r.jobs || [])); });
    v.append(card(row(title, btn('Add job', go(async () => {
      if (!title.value.trim()) throw err('empty');
      await call('jobsSave', { title: title.value.trim() });
      title.value = '';
      say('Job saved.');
      load();
    }), 'btn-addjob')), box));
    load();
  } };
}
function payrollScreen() {
  return { id: 'payroll', title: 'Payroll', draw(v) {
    const m = h('input', { type: 'month', id: 'f-month', value: month() }), box = h('div');
    const read = go(async () => {
      const r = await call('payrollRead', { month: m.value });
      box.replaceChildren(card(h3('Payroll ' + (r.month || m.value)), table([['Name', x => x.name], ['Salary', x => money(x.salary)],
        ['Posted', x => x.posted ? 'yes' : btn('Post', go(async () => { await call('payrollPost', { month: r.month || m.value, staff: x.staff }); say('Posted.'); read(); }), null, 'small')],
        ['', x => btn('Payslip', () => printDoc('printPayslip', 'Payslip ' + x.name + ' ' + (r.month || m.value), doc('Payslip', [['Staff', x.name], ['Month', r.month || m.value],
          ['Salary', money(x.salary)], ['Posted', x.posted ? 'yes' : 'no']])), null, 'small alt')]], r.lines || []),
      h('p', null, 'Total: ', bold(money(r.total)))));
    });
    v.append(card(row(m, btn('Read', read, 'btn-readpayroll'))), box);
  } };
}

/* ---------- store settings ---------- */
function settingsScreen() {
  return { id: 'settings', title: 'Store settings', draw(v) {
    const st = S.info.store, names = ['store_name', 'address', 'phone', 'receipt_note'], f = {};
    names.forEach(n => { f[n] = inp(n, st[n] || ''); });
    v.append(card(...names.map(n => field(n.replace('_', ' ').replace(/^./, c => c.toUpperCase()), f[n])), btn('Save', go(async () => {
      const body = {};
      names.forEach(n => { body[n] = f[n].value.trim(); });
      if (!body.store_name) throw err('empty');
      await call('storeSave', body);
      try { S.info = await call('sync', {}); } catch (e) { Object.assign(S.info.store, body); }
      say('Store settings saved.');
      pop();
    }), 'btn-savestore')));
  } };
}

/* ---------- boot ---------- */
function boot() {
  $('#back').addEventListener('click', () => pop());
  $('#theme').addEventListener('click', () => {
    const next = { auto: 'light', light: 'dark', dark: 'auto' }[pref()] || 'auto';
    try { localStorage.setItem('theme', next); } catch (e) { /* storage off */ }
    theme();
  });
  $('#msg').addEventListener('click', () => { $('#msg').hidden = true; });
  if (mq) (mq.addEventListener ? mq.addEventListener('change', theme) : mq.addListener(theme));
  theme();
  if (!window.DusunPOS) { reset(signIn()); fail(err('nobridge')); return; }
  start();
}
boot();
