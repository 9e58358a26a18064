// Stands in for a LiveKit server (area livekit = Config.LIVEKIT_URL with ws -> http) and for the
// backend route that issues its room tokens (area backend, POST /api/livekit/token). Room
// membership only, no media: a participant joins with its token, publishes placeholder tracks
// (audio/video) and polls for the others; one that leaves, or stops polling for 10 s, is gone.
// Client: stubs/livekit (io.livekit.android.room.Room).
'use strict';
const crypto = require('crypto');

const LIVEKIT_PORT = 7880;            // server.js PORTS.livekit
const TOKEN_TTL_S = 6 * 3600;
const GONE_AFTER_MS = 10000;
const SECRET = crypto.randomBytes(32); // tokens are good for this server run only
const APP_TOKEN = process.env.BLUECHAT_APP_TOKEN || 'bluechat-local-app-token'; // Config.BLUECHAT_APP_TOKEN

const b64 = s => Buffer.from(s).toString('base64url');
const mac = s => b64(crypto.createHmac('sha256', SECRET).update(s).digest());
const id = prefix => prefix + crypto.randomBytes(6).toString('hex');

// A JWT (HS256) whose claims name the room and the participant: {sub: identity, room, iat, exp}.
function sign(claims) {
  const head = b64(JSON.stringify({ alg: 'HS256', typ: 'JWT' })) + '.' + b64(JSON.stringify(claims));
  return head + '.' + mac(head);
}

function verify(token) {
  const parts = String(token || '').split('.');
  if (parts.length !== 3 || mac(parts[0] + '.' + parts[1]) !== parts[2]) return null;
  let c;
  try { c = JSON.parse(Buffer.from(parts[1], 'base64url').toString('utf8')); } catch (e) { return null; }
  if (!c || typeof c.sub !== 'string' || typeof c.room !== 'string' || !(c.exp * 1000 > Date.now())) return null;
  return c;
}

const fail = (status, errMsg) => ({ status, json: { errCode: status, errMsg } });

module.exports = (router, store) => {
  store.livekitRooms = new Map(); // room name -> Map(identity -> {sid, identity, tracks: [{sid, kind}], seenMs})

  // FetchLiveKitToken.kt: {roomId|room|roomID, identity|userID} -> {data: {token, wsUrl}}.
  router.add('backend', 'POST', '/api/livekit/token', ctx => {
    if (ctx.headers['x-app-token'] !== APP_TOKEN) return fail(401, 'bad app token');
    const b = ctx.json();
    const room = String(b.roomId || b.room || b.roomID || '').trim();
    const identity = String(b.identity || b.userID || '').trim();
    if (!room || !identity) return fail(400, 'roomId and identity required');
    const now = Math.floor(Date.now() / 1000);
    const host = String(ctx.headers.host || '127.0.0.1').replace(/:\d+$/, '');
    return { json: { errCode: 0, data: { token: sign({ sub: identity, room, iat: now, exp: now + TOKEN_TTL_S }), wsUrl: `ws://${host}:${LIVEKIT_PORT}` } } };
  });

  function roomOf(name) {
    const room = store.livekitRooms.get(name);
    if (!room) return null;
    for (const [who, p] of room) if (Date.now() - p.seenMs > GONE_AFTER_MS) room.delete(who);
    if (!room.size) store.livekitRooms.delete(name);
    return room.size ? room : null;
  }

  const claimsOf = ctx => verify((/^Bearer (.+)$/.exec(ctx.headers.authorization || '') || [])[1]);
  const others = (room, self) => [...room.values()].filter(p => p !== self)
    .map(p => ({ sid: p.sid, identity: p.identity, tracks: p.tracks }));

  // The caller's own entry: its token, and the participant sid it got at join.
  function member(ctx, handler) {
    const c = claimsOf(ctx);
    if (!c) return fail(401, 'invalid token');
    const room = roomOf(c.room);
    const p = room && room.get(c.sub);
    if (!p || p.sid !== ctx.json().sid) return fail(404, 'not in room');
    p.seenMs = Date.now();
    return handler(room, p);
  }

  // Join: a second join by the same identity replaces the first (a reconnect).
  router.add('livekit', 'POST', '/room/join', ctx => {
    const c = claimsOf(ctx);
    if (!c) return fail(401, 'invalid token');
    const room = roomOf(c.room) || new Map();
    store.livekitRooms.set(c.room, room);
    const p = { sid: id('PA_'), identity: c.sub, tracks: [], seenMs: Date.now() };
    room.set(c.sub, p);
    return { json: { sid: p.sid, identity: p.identity, participants: others(room, p) } };
  });

  router.add('livekit', 'POST', '/room/publish', ctx => member(ctx, (room, p) => {
    const kind = ctx.json().kind;
    if (kind !== 'audio' && kind !== 'video') return fail(400, 'kind must be audio or video');
    const track = { sid: id('TR_'), kind };
    p.tracks.push(track);
    return { json: { trackSid: track.sid } };
  }));

  router.add('livekit', 'POST', '/room/poll', ctx => member(ctx, (room, p) => ({ json: { participants: others(room, p) } })));

  router.add('livekit', 'POST', '/room/leave', ctx => member(ctx, (room, p) => {
    room.delete(p.identity);
    return { json: {} };
  }));
};
