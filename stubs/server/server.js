// Stand-in for every server BlueChat reaches (its own backend, the IM server, object storage,
// LiveKit): one Node.js process, no npm packages, all state in memory.
// Each area lives in its own module beside this file; a module exports `(router, store)` and
// adds routes with `router.add(area, method, path, handler)`.
'use strict';
const http = require('http');

// One port per address in the app's Config (src/main/java/com/example/bluechat/Config.kt).
const PORTS = { backend: 18080, im: 10002, chat: 10008, push: 10001, storage: 9000, livekit: 7880 };
const MODULES = ['auth', 'backend', 'im', 'storage', 'livekit', 'moments', 'calls'];

// What the server is started with: invite codes accepted at registration.
const store = {
  inviteCodes: (process.env.BLUECHAT_INVITE_CODES || 'BLUECHAT').split(',').map(s => s.trim()).filter(Boolean),
};

const routes = [];
const router = {
  // path: a string, or a RegExp whose groups are handed to the handler as ctx.params.
  add(area, method, path, handler) { routes.push({ areas: [].concat(area), method, path, handler }); },
};

// The app reads JSON with Gson's `get(k)?.asX`, which fails on JSON null: keys with null are left out.
function stripNulls(v) {
  if (Array.isArray(v)) return v.filter(x => x !== null && x !== undefined).map(stripNulls);
  if (v && typeof v === 'object') {
    const o = {};
    for (const [k, x] of Object.entries(v)) if (x !== null && x !== undefined) o[k] = stripNulls(x);
    return o;
  }
  return v;
}

function reply(res, out) {
  const r = out || { status: 404, json: { errCode: 404, errMsg: 'not found' } };
  const headers = Object.assign({}, r.headers);
  let body = r.body;
  if (r.json !== undefined) {
    body = JSON.stringify(stripNulls(r.json));
    headers['Content-Type'] = headers['Content-Type'] || 'application/json; charset=utf-8';
  }
  res.writeHead(r.status || 200, headers);
  res.end(body === undefined ? '' : body);
}

async function handle(area, req, res) {
  const chunks = [];
  for await (const c of req) chunks.push(c);
  const url = new URL(req.url, 'http://127.0.0.1');
  const ctx = {
    area, req, url, method: req.method, headers: req.headers, raw: Buffer.concat(chunks),
    json() { try { return JSON.parse(this.raw.toString('utf8') || '{}'); } catch (e) { return {}; } },
  };
  for (const r of routes) {
    if (!r.areas.includes(area) || (r.method !== '*' && r.method !== req.method)) continue;
    const m = typeof r.path === 'string' ? (r.path === url.pathname ? [] : null) : url.pathname.match(r.path);
    if (!m) continue;
    ctx.params = m.slice(1).map(decodeURIComponent);
    return reply(res, await r.handler(ctx));
  }
  reply(res, null);
}

for (const name of MODULES) {
  try { require.resolve('./' + name); } catch (e) { continue; }
  require('./' + name)(router, store);
}
for (const [area, port] of Object.entries(PORTS)) {
  http.createServer((req, res) => handle(area, req, res).catch(e => {
    console.error(area, req.method, req.url, e);
    reply(res, { status: 500, json: { errCode: 500, errMsg: String(e && e.message) } });
  })).listen(port, '127.0.0.1');
}
console.log('stub server up:', JSON.stringify(PORTS));
