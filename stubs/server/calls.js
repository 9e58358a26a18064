// Stands in for the app backend's call-signal routes (area backend, Config.BLUECHAT_BACKEND_BASE_URL).
// A signal a client posts (VideoCallSignalingManager's postSignalOverRest) is sent as an IM custom
// message (extension "201", data = the VideoCallSignal JSON) from the sender to the receiver
// through im.js (store.im.send): the receiver's SDK gets it, /msg/search_msg finds it, and
// POST /api/call/pull hands the receiver its signals of the last 90 s.
'use strict';

const APP_TOKEN = process.env.BLUECHAT_APP_TOKEN || 'bluechat-local-app-token'; // Config.BLUECHAT_APP_TOKEN
const EXTENSION = '201';
const SIGNAL_TTL_MS = 90000;

const fail = (status, errMsg) => ({ status, json: { errCode: status, errMsg } });
const text = v => (typeof v === 'string' ? v.trim() : '');

module.exports = (router, store) => {
  // {sendID, recvID, data} -> {errCode: 0, data: {serverMsgID, sendTime}}
  router.add('backend', 'POST', '/api/call/signal', ctx => {
    if (ctx.headers['x-app-token'] !== APP_TOKEN) return fail(401, 'bad app token');
    const b = ctx.json();
    const sender = store.users.get(text(b.sendID));
    const recvID = text(b.recvID);
    if (!sender || !store.users.has(recvID) || !text(b.data)) return fail(400, 'sendID, recvID and data required');
    const m = store.im.send(sender, { recvID, msg: { contentType: 110, customElem: { data: text(b.data), extension: EXTENSION } } });
    return { json: { errCode: 0, data: { serverMsgID: m.serverMsgID, sendTime: m.sendTime } } };
  });

  // {recvID, sendID (blank = anyone)} -> {errCode: 0, data: {chatLogs: [chatLog]}}, oldest first.
  router.add('backend', 'POST', '/api/call/pull', ctx => {
    if (ctx.headers['x-app-token'] !== APP_TOKEN) return fail(401, 'bad app token');
    const b = ctx.json();
    const recvID = text(b.recvID), sendID = text(b.sendID);
    if (!recvID) return fail(400, 'recvID required');
    const since = Date.now() - SIGNAL_TTL_MS;
    const chatLogs = [];
    for (const recs of store.im.records.values()) {
      for (const { m, hidden } of recs) {
        if (m.recvID !== recvID || (sendID && m.sendID !== sendID) || hidden.has(recvID) || m.sendTime < since) continue;
        if (m.contentType !== 110 || !m.customElem || m.customElem.extension !== EXTENSION) continue;
        chatLogs.push({ serverMsgID: m.serverMsgID, clientMsgID: m.clientMsgID, sendID: m.sendID, recvID: m.recvID,
          sessionType: m.sessionType, contentType: m.contentType, content: JSON.stringify(m.customElem), sendTime: m.sendTime });
      }
    }
    chatLogs.sort((x, y) => x.sendTime - y.sendTime);
    return { json: { errCode: 0, data: { chatLogs } } };
  });
};
