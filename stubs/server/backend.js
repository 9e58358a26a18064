// Stands in for BlueChat's own backend (Config.BLUECHAT_BACKEND_BASE_URL): profiles, the published
// app version, client crash reports, heartbeat / login report and the chat message backup.
// Bodies are plain top-level JSON, no envelope. The users/auth routes live in auth.js.
'use strict';

// The app's own release (versionCode 123, "3.9.4"): until a newer one is published, no update.
const APP_RELEASE = { versionCode: 123, versionName: '3.9.4', forceUpdate: false, downloadUrl: '', changelog: '' };

function parse(ctx) {
  try { return JSON.parse(ctx.raw.toString('utf8')); } catch (e) { return undefined; }
}
const isObj = v => !!v && typeof v === 'object' && !Array.isArray(v);
const bad = msg => ({ status: 400, json: { error: msg } });

module.exports = (router, store) => {
  store.profiles = new Map();   // userId -> profile
  store.version = Object.assign({}, APP_RELEASE);
  store.crashes = [];           // crash reports as sent, plus receivedAtMs
  store.lastSeen = new Map();   // userId -> {heartbeatMs?, loginMs?}
  store.backup = new Map();     // ownerUserId -> Map(conversationId/clientMsgId -> message)

  // {"profile": {...}}; 404 when the user has none.
  router.add('backend', 'GET', /^\/api\/profile\/([^/]+)$/, ctx => {
    const p = store.profiles.get(ctx.params[0]);
    return p ? { status: 200, json: { profile: p } } : { status: 404, json: { error: 'profile not found' } };
  });

  // The client's UserProfile as Gson writes it (null fields left out); replaces the stored one.
  router.add('backend', 'POST', '/api/profile', ctx => {
    const b = parse(ctx);
    if (!isObj(b) || typeof b.userId !== 'string' || !b.userId) return bad('userId required');
    const p = {};
    for (const k of ['userId', 'nickname', 'faceUrl', 'signature', 'gender', 'birth', 'email', 'updatedAt']) p[k] = b[k];
    p.updatedAt = typeof p.updatedAt === 'number' ? p.updatedAt : Date.now();
    store.profiles.set(p.userId, p);
    return { status: 200, json: { profile: p } };
  });

  // The version on offer. A release publishes a new one with POST (same fields).
  router.add('backend', 'GET', '/api/version', () => ({ status: 200, json: store.version }));
  router.add('backend', 'POST', '/api/version', ctx => {
    const b = parse(ctx);
    if (!isObj(b) || !Number.isInteger(b.versionCode) || typeof b.downloadUrl !== 'string') {
      return bad('versionCode (int) and downloadUrl required');
    }
    store.version = {
      versionCode: b.versionCode, versionName: String(b.versionName || ''), forceUpdate: b.forceUpdate === true,
      downloadUrl: b.downloadUrl, changelog: String(b.changelog || ''),
    };
    return { status: 200, json: store.version };
  });

  // A crash report (the app's pending_java_crash.json as-is). GET lists them, ?userId= filters.
  router.add('backend', 'POST', '/api/client-crashes', ctx => {
    const b = parse(ctx);
    if (!isObj(b)) return bad('crash report must be a JSON object');
    const report = Object.assign({}, b, { id: store.crashes.length + 1, receivedAtMs: Date.now() });
    store.crashes.push(report);
    return { status: 201, json: { id: report.id } };
  });
  router.add('backend', 'GET', '/api/client-crashes', ctx => {
    const uid = ctx.url.searchParams.get('userId');
    return { status: 200, json: { crashes: store.crashes.filter(c => uid === null || c.userId === uid) } };
  });

  // {userId}; the last heartbeat and login time are kept per user.
  const seen = field => ctx => {
    const b = parse(ctx);
    if (!isObj(b) || typeof b.userId !== 'string' || !b.userId) return bad('userId required');
    const s = store.lastSeen.get(b.userId) || {};
    s[field] = Date.now();
    store.lastSeen.set(b.userId, s);
    return { status: 200, json: Object.assign({ userId: b.userId }, s) };
  };
  router.add('backend', 'POST', '/api/user/heartbeat', seen('heartbeatMs'));
  router.add('backend', 'POST', '/api/user/login-report', seen('loginMs'));

  // Message backup per owner, keyed by conversation and client message id (a resend
  // replaces). Messages without ownerUserId or clientMsgId are not saved.
  function save(m) {
    if (!isObj(m) || typeof m.ownerUserId !== 'string' || !m.ownerUserId || typeof m.clientMsgId !== 'string') return 0;
    if (!store.backup.has(m.ownerUserId)) store.backup.set(m.ownerUserId, new Map());
    store.backup.get(m.ownerUserId).set(`${m.conversationId}/${m.clientMsgId}`, m);
    return 1;
  }
  router.add('backend', 'POST', '/api/messages', ctx => {
    const n = save(parse(ctx));
    return n ? { status: 200, json: { savedCount: n } } : bad('ownerUserId and clientMsgId required');
  });
  router.add('backend', 'POST', '/api/messages/batch', ctx => {
    const b = parse(ctx);
    if (!isObj(b) || !Array.isArray(b.messages)) return bad('messages array required');
    return { status: 200, json: { savedCount: b.messages.reduce((n, m) => n + save(m), 0) } };
  });
};
