// Stand-in for the IM server: the REST routes stubs/openim (the IM SDK stand-in) calls on the IM
// address (Config.API_URL), the long poll that replaces its socket on the push address
// (Config.WS_URL), and the IM REST routes the app calls itself (/msg/search_msg,
// /group/create_group). Users and tokens are the ones auth.js keeps (store.users, store.tokens).
// Every IM route takes the user's token in the `token` header and answers
// {errCode, errMsg, errDlt, data}; errCode 1501 = unknown token, 1004 = unknown user/group/record.
'use strict';
const crypto = require('crypto');

module.exports = function (router, store) {
  const im = store.im = {
    records: new Map(),   // conversationID -> [{m: message, hidden: Set<userID>}] oldest first
    seqs: new Map(),      // conversationID -> last seq
    convs: new Map(),     // userID -> Map<conversationID, {conversationID, conversationType, userID, groupID, unreadCount, isPinned}>
    friends: new Map(),   // userID -> Map<friendID, {remark, createTime}>
    applications: [],     // {fromUserID, toUserID, reqMsg, handleMsg, handleResult, createTime, handleTime}
    blacks: new Map(),    // userID -> Map<blockedID, createTime>
    groups: new Map(),    // groupID -> {groupID, groupName, faceURL, ownerUserID, groupType, applyMemberFriend, createTime, members: Map<userID, {roleLevel, joinTime}>}
    fcmTokens: new Map(), // userID -> {fcmToken, expireTime}
    queues: new Map(),    // userID -> {seq, events: [{seq, type, data}], waiters: [fn]}
    objects: new Map(),   // uploaded media: name -> {type, body}
  };

  class ImError extends Error {
    constructor(code, msg) { super(msg); this.code = code; }
  }
  const fail = (code, msg) => { throw new ImError(code, msg); };
  const text = v => (typeof v === 'string' ? v.trim() : '');
  const envelope = (errCode, errMsg, data) => ({ json: { errCode, errMsg, errDlt: '', data } });
  const newId = () => crypto.randomUUID().replace(/-/g, '');

  // A POST route that needs a valid token; fn(user, body, ctx) returns the data.
  function api(path, fn) {
    router.add('im', 'POST', path, async ctx => {
      const u = store.userOf(ctx.headers.token);
      if (!u) return envelope(1501, 'token invalid');
      try {
        return envelope(0, '', (await fn(u, ctx.json(), ctx)) || {});
      } catch (e) {
        if (e instanceof ImError) return envelope(e.code, e.message);
        throw e;
      }
    });
  }

  // ---- helpers ----
  const user = id => store.users.get(id);
  const mustUser = id => user(id) || fail(1004, `RecordNotFound: user ${id}`);
  const mustGroup = id => im.groups.get(id) || fail(1004, `RecordNotFound: group ${id}`);
  const mapOf = (root, id) => { if (!root.has(id)) root.set(id, new Map()); return root.get(id); };
  const singleCid = (a, b) => (a < b ? `si_${a}_${b}` : `si_${b}_${a}`);
  const userInfo = u => ({ userID: u.userID, nickname: u.nickname || undefined, faceURL: u.faceURL || undefined, ex: u.ex || undefined, createTime: u.createTime });

  // Who takes part in a conversation.
  function parties(cid) {
    if (cid.startsWith('sg_')) { const g = im.groups.get(cid.slice(3)); return g ? [...g.members.keys()] : []; }
    const m = /^si_([^_]+)_([^_]+)$/.exec(cid);
    return m ? [...new Set([m[1], m[2]])] : [];
  }
  const visible = (uid, cid) => (im.records.get(cid) || []).filter(r => !r.hidden.has(uid));

  function convOf(uid, cid) {
    const mine = mapOf(im.convs, uid);
    let c = mine.get(cid);
    const isNew = !c;
    if (isNew) {
      const group = cid.startsWith('sg_');
      c = { conversationID: cid, conversationType: group ? 3 : 1, userID: group ? undefined : (parties(cid).find(p => p !== uid) || uid),
        groupID: group ? cid.slice(3) : undefined, unreadCount: 0, isPinned: false };
      mine.set(cid, c);
    }
    return [c, isNew];
  }

  function convInfo(uid, c) {
    const last = visible(uid, c.conversationID).pop();
    let showName, faceURL;
    if (c.groupID) {
      const g = im.groups.get(c.groupID);
      showName = g && g.groupName; faceURL = g && g.faceURL;
    } else {
      const p = user(c.userID);
      const rel = (im.friends.get(uid) || new Map()).get(c.userID);
      showName = (rel && rel.remark) || (p && p.nickname) || c.userID;
      faceURL = p && p.faceURL;
    }
    return Object.assign({}, c, { showName: showName || undefined, faceURL: faceURL || undefined, recvMsgOpt: 0,
      latestMsg: last ? JSON.stringify(last.m) : undefined, latestMsgSendTime: last ? last.m.sendTime : 0 });
  }

  const totalUnread = uid => [...mapOf(im.convs, uid).values()].reduce((n, c) => n + c.unreadCount, 0);

  // ---- events for the long poll ----
  function queue(uid) {
    if (!im.queues.has(uid)) im.queues.set(uid, { seq: 0, events: [], waiters: [] });
    return im.queues.get(uid);
  }
  function push(uid, type, data) {
    const q = queue(uid);
    q.events.push({ seq: ++q.seq, type, data });
    if (q.events.length > 1000) q.events.splice(0, q.events.length - 1000);
    q.waiters.splice(0).forEach(w => w());
  }
  function pushConv(uid, c, isNew) {
    push(uid, isNew ? 'newConversation' : 'conversationChanged', [convInfo(uid, c)]);
    push(uid, 'totalUnread', totalUnread(uid));
  }

  // ---- session and poll ----
  api('/sdk/login', (u, b) => {
    if (text(b.userID) !== u.userID) fail(1501, 'token does not belong to this user');
    return { cursor: queue(u.userID).seq };
  });

  router.add('push', 'POST', '/sdk/poll', async ctx => {
    const u = store.userOf(ctx.headers.token);
    if (!u) return envelope(1501, 'token invalid');
    const cursor = Number(ctx.json().cursor) || 0;
    const q = queue(u.userID);
    const pending = () => q.events.filter(e => e.seq > cursor);
    if (!pending().length) {
      await new Promise(resolve => {
        const timer = setTimeout(done, 20000);
        function done() { clearTimeout(timer); const i = q.waiters.indexOf(done); if (i >= 0) q.waiters.splice(i, 1); resolve(); }
        q.waiters.push(done);
      });
    }
    return envelope(0, '', { events: pending() });
  });

  // ---- users ----
  api('/user/get_users_info', (u, b) => ({
    usersInfo: (Array.isArray(b.userIDs) ? b.userIDs : []).map(user).filter(Boolean).map(userInfo),
  }));

  // Both merge: only the fields present change.
  const updateUserInfo = (u, b) => {
    const info = b.userInfo || {};
    for (const k of ['nickname', 'faceURL', 'ex']) if (typeof info[k] === 'string') u[k] = info[k];
  };
  api('/user/update_user_info', updateUserInfo);
  api('/user/update_user_info_ex', updateUserInfo);

  api('/third/fcm_update_token', (u, b) => {
    if (text(b.fcmToken)) im.fcmTokens.set(u.userID, { fcmToken: text(b.fcmToken), expireTime: Number(b.expireTime) || 0 });
    else im.fcmTokens.delete(u.userID);
  });
  // The push token the server holds for the caller, as a push sender would read it.
  api('/third/get_fcm_token', u => im.fcmTokens.get(u.userID));

  // ---- messages ----
  // Sends b = {recvID | groupID, msg} as user u; returns the stored message. Also store.im.send,
  // for calls.js (call signals are custom messages).
  function sendMsg(u, b) {
    const groupID = text(b.groupID), recvID = text(b.recvID);
    let cid, sessionType;
    if (groupID) {
      const g = mustGroup(groupID);
      if (!g.members.has(u.userID)) fail(1004, 'RecordNotFound: not a member of the group');
      cid = `sg_${groupID}`; sessionType = 3;
    } else {
      if (!recvID) fail(1001, 'recvID or groupID required');
      mustUser(recvID);
      cid = singleCid(u.userID, recvID); sessionType = 1;
    }
    const now = Date.now();
    const seq = (im.seqs.get(cid) || 0) + 1;
    im.seqs.set(cid, seq);
    const m = Object.assign({}, b.msg || {}, {
      clientMsgID: text((b.msg || {}).clientMsgID) || newId(), serverMsgID: newId(), conversationID: cid,
      sendID: u.userID, recvID: groupID ? undefined : recvID, groupID: groupID || undefined, sessionType,
      senderNickname: u.nickname || undefined, senderFaceUrl: u.faceURL || undefined, sendTime: now, seq, status: 2, isRead: false,
    });
    if (!m.createTime) m.createTime = now;
    const rec = { m, hidden: new Set() };
    // A single-chat receiver who blacklisted the sender never sees the message.
    if (sessionType === 1 && (im.blacks.get(recvID) || new Map()).has(u.userID)) rec.hidden.add(recvID);
    if (!im.records.has(cid)) im.records.set(cid, []);
    im.records.get(cid).push(rec);
    for (const uid of parties(cid)) {
      if (rec.hidden.has(uid)) continue;
      const [c, isNew] = convOf(uid, cid);
      if (uid !== u.userID) {
        c.unreadCount++;
        push(uid, 'newMessage', m);
      }
      pushConv(uid, c, isNew);
    }
    return m;
  }
  im.send = sendMsg;
  api('/msg/send_msg', sendMsg);

  function mustSee(uid, cid) {
    if (!parties(cid).includes(uid)) fail(1004, `RecordNotFound: conversation ${cid}`);
  }

  api('/msg/get_history', (u, b) => {
    const cid = text(b.conversationID);
    mustSee(u.userID, cid);
    let list = visible(u.userID, cid);
    const start = text(b.startClientMsgID);
    if (start) {
      const i = list.findIndex(r => r.m.clientMsgID === start);
      if (i >= 0) list = list.slice(0, i);
    }
    const count = Number(b.count) > 0 ? Number(b.count) : 20;
    const page = list.slice(-count).map(r => r.m);
    return { messageList: page, isEnd: list.length <= count, lastMinSeq: page.length ? page[0].seq : 0 };
  });

  api('/msg/revoke_msg', (u, b) => {
    const cid = text(b.conversationID), id = text(b.clientMsgID);
    const rec = (im.records.get(cid) || []).find(r => r.m.clientMsgID === id);
    if (!rec || rec.hidden.has(u.userID)) fail(1004, 'RecordNotFound: message');
    if (rec.m.sendID !== u.userID) fail(1002, 'only the sender can revoke a message');
    for (const k of ['textElem', 'pictureElem', 'soundElem', 'videoElem', 'customElem']) delete rec.m[k];
    rec.m.contentType = 2101;
    const info = { clientMsgID: id, revokerID: u.userID, revokerNickname: u.nickname || undefined, revokeTime: Date.now(),
      sourceMessageSendID: rec.m.sendID, sourceMessageSendTime: rec.m.sendTime, sessionType: rec.m.sessionType };
    for (const uid of parties(cid)) {
      if (rec.hidden.has(uid)) continue;
      push(uid, 'revoked', info);
      const [c, isNew] = convOf(uid, cid);
      pushConv(uid, c, isNew);
    }
  });

  // Hides the conversation's messages for the user and zeroes its unread count.
  function clearFor(uid, cid) {
    (im.records.get(cid) || []).forEach(r => r.hidden.add(uid));
    const c = mapOf(im.convs, uid).get(cid);
    if (c) c.unreadCount = 0;
    return c;
  }

  api('/msg/clear_all', u => {
    const mine = mapOf(im.convs, u.userID);
    for (const cid of mine.keys()) clearFor(u.userID, cid);
    if (mine.size) push(u.userID, 'conversationChanged', [...mine.values()].map(c => convInfo(u.userID, c)));
    push(u.userID, 'totalUnread', 0);
  });

  // The app's own call-signal lookup: messages by sender, receiver, content type and session type, newest first.
  api('/msg/search_msg', (u, b) => {
    const sendID = text(b.sendID), recvID = text(b.recvID);
    const contentType = Number(b.contentType) || 0, sessionType = Number(b.sessionType) || 0;
    const elemOf = { 101: 'textElem', 102: 'pictureElem', 103: 'soundElem', 104: 'videoElem', 110: 'customElem' };
    const all = [];
    for (const recs of im.records.values()) {
      for (const { m } of recs) {
        if ((sendID && m.sendID !== sendID) || (recvID && m.recvID !== recvID)) continue;
        if ((contentType && m.contentType !== contentType) || (sessionType && m.sessionType !== sessionType)) continue;
        all.push(m);
      }
    }
    all.sort((a, b2) => b2.sendTime - a.sendTime);
    const p = b.pagination || {};
    const size = Number(p.showNumber) > 0 ? Number(p.showNumber) : 20;
    const page = Number(p.pageNumber) > 0 ? Number(p.pageNumber) : 1;
    const chatLogs = all.slice((page - 1) * size, page * size).map(m => ({
      chatLog: { serverMsgID: m.serverMsgID, clientMsgID: m.clientMsgID, sendID: m.sendID, recvID: m.recvID, groupID: m.groupID,
        senderNickname: m.senderNickname, senderFaceURL: m.senderFaceUrl, sessionType: m.sessionType, contentType: m.contentType,
        content: elemOf[m.contentType] && m[elemOf[m.contentType]] ? JSON.stringify(m[elemOf[m.contentType]]) : '',
        sendTime: m.sendTime, createTime: m.createTime, seq: m.seq, status: m.status },
      isRevoked: m.contentType === 2101,
    }));
    return { chatLogsNum: all.length, chatLogs };
  });

  // Media the SDK uploads before sending; the URL is public.
  const objectPath = /^\/object\/sdk\/([A-Za-z0-9._-]+)$/;
  router.add('im', 'PUT', objectPath, ctx => {
    if (!store.userOf(ctx.headers.token)) return envelope(1501, 'token invalid');
    const name = ctx.params[0];
    im.objects.set(name, { type: ctx.headers['content-type'] || 'application/octet-stream', body: ctx.raw });
    return envelope(0, '', { url: `http://${ctx.headers.host}/object/sdk/${name}` });
  });
  router.add('im', 'GET', objectPath, ctx => {
    const o = im.objects.get(ctx.params[0]);
    return o ? { status: 200, headers: { 'Content-Type': o.type }, body: o.body } : { status: 404, body: '' };
  });

  // ---- conversations ----
  api('/conversation/get_all', u => ({
    conversations: [...mapOf(im.convs, u.userID).values()].map(c => convInfo(u.userID, c))
      .sort((a, b) => (b.isPinned - a.isPinned) || (b.latestMsgSendTime - a.latestMsgSendTime)),
  }));

  api('/conversation/get_one', (u, b) => {
    const id = text(b.sourceID), type = Number(b.sessionType);
    let cid;
    if (type === 1) { mustUser(id); cid = singleCid(u.userID, id); }
    else if (type === 3) { if (!mustGroup(id).members.has(u.userID)) fail(1004, 'RecordNotFound: not a member of the group'); cid = `sg_${id}`; }
    else fail(1001, `unsupported sessionType ${b.sessionType}`);
    const [c, isNew] = convOf(u.userID, cid);
    if (isNew) pushConv(u.userID, c, true);
    return { conversation: convInfo(u.userID, c) };
  });

  api('/conversation/mark_read', (u, b) => {
    const cid = text(b.conversationID);
    const c = mapOf(im.convs, u.userID).get(cid);
    if (!c) return;
    c.unreadCount = 0;
    const read = [];
    (im.records.get(cid) || []).forEach(r => {
      if (r.m.sendID !== u.userID && !r.m.isRead) { r.m.isRead = true; read.push(r.m.clientMsgID); }
    });
    pushConv(u.userID, c, false);
    // In a one-to-one conversation the peer gets a read receipt for the newly read messages.
    if (c.userID && read.length) push(c.userID, 'c2cReadReceipt', [{ userID: u.userID, msgIDList: read, readTime: Date.now() }]);
  });

  api('/conversation/clear_msgs', (u, b) => {
    const c = clearFor(u.userID, text(b.conversationID));
    if (c) pushConv(u.userID, c, false);
  });

  api('/conversation/delete', (u, b) => {
    const cid = text(b.conversationID);
    clearFor(u.userID, cid);
    mapOf(im.convs, u.userID).delete(cid);
    push(u.userID, 'totalUnread', totalUnread(u.userID));
  });

  // ---- friends ----
  const friendsOf = uid => mapOf(im.friends, uid);
  const friendInfo = (id, rel) => Object.assign(userInfo(user(id)), { remark: rel.remark || undefined, createTime: rel.createTime });
  function applicationInfo(a) {
    const from = user(a.fromUserID) || {}, to = user(a.toUserID) || {};
    return Object.assign({}, a, { fromNickname: from.nickname || undefined, fromFaceURL: from.faceURL || undefined,
      toNickname: to.nickname || undefined, toFaceURL: to.faceURL || undefined, reqMsg: a.reqMsg || undefined, handleMsg: a.handleMsg || undefined });
  }

  api('/friend/add_friend', (u, b) => {
    const to = text(b.toUserID);
    mustUser(to);
    if (to === u.userID) fail(1001, 'cannot add yourself');
    if (friendsOf(u.userID).has(to)) fail(1302, 'already friends');
    if (im.applications.some(a => a.fromUserID === u.userID && a.toUserID === to && a.handleResult === 0)) fail(10002, 'request already sent');
    const a = { fromUserID: u.userID, toUserID: to, reqMsg: text(b.reqMsg), handleMsg: '', handleResult: 0, createTime: Date.now(), handleTime: 0 };
    im.applications.push(a);
    [u.userID, to].forEach(uid => push(uid, 'friendApplicationAdded', applicationInfo(a)));
  });

  api('/friend/get_friend_apply_list', u => ({
    friendRequests: im.applications.filter(a => a.toUserID === u.userID).reverse().map(applicationInfo),
  }));

  api('/friend/add_friend_response', (u, b) => {
    const from = text(b.fromUserID);
    const pending = im.applications.filter(a => a.handleResult === 0 &&
      ((a.fromUserID === from && a.toUserID === u.userID) || (a.fromUserID === u.userID && a.toUserID === from)));
    if (!pending.some(a => a.fromUserID === from)) fail(1004, 'RecordNotFound: no pending application');
    const now = Date.now();
    pending.forEach(a => Object.assign(a, { handleResult: 1, handleTime: now, handleMsg: text(b.handleMsg) }));
    friendsOf(u.userID).set(from, { createTime: now });
    friendsOf(from).set(u.userID, { createTime: now });
    for (const [me, other] of [[u.userID, from], [from, u.userID]]) {
      pending.forEach(a => push(me, 'friendApplicationAccepted', applicationInfo(a)));
      push(me, 'friendAdded', friendInfo(other, friendsOf(me).get(other)));
    }
  });

  api('/friend/get_friend_list', u => ({
    friendsInfo: [...friendsOf(u.userID)].filter(([id]) => user(id)).map(([id, rel]) => friendInfo(id, rel)),
  }));

  // Ends the friendship on both sides and clears the deleting user's chat with that friend.
  api('/friend/delete_friend', (u, b) => {
    const id = text(b.friendUserID);
    const rel = friendsOf(u.userID).get(id);
    if (!rel) fail(1004, 'RecordNotFound: not a friend');
    const theirs = friendsOf(id).get(u.userID) || rel;
    friendsOf(u.userID).delete(id);
    friendsOf(id).delete(u.userID);
    const cid = singleCid(u.userID, id);
    clearFor(u.userID, cid);
    mapOf(im.convs, u.userID).delete(cid);
    push(u.userID, 'friendDeleted', friendInfo(id, rel));
    push(id, 'friendDeleted', friendInfo(u.userID, theirs));
    push(u.userID, 'totalUnread', totalUnread(u.userID));
  });

  api('/friend/update_friends', (u, b) => {
    const ids = (Array.isArray(b.friendUserIDs) ? b.friendUserIDs : []).filter(id => friendsOf(u.userID).has(id));
    if (!ids.length) fail(1004, 'RecordNotFound: not a friend');
    for (const id of ids) {
      friendsOf(u.userID).get(id).remark = text(b.remark) || undefined;
      const c = mapOf(im.convs, u.userID).get(singleCid(u.userID, id));
      if (c) pushConv(u.userID, c, false);
    }
  });

  api('/friend/add_black', (u, b) => {
    const id = text(b.blackUserID);
    mustUser(id);
    if (id === u.userID) fail(1001, 'cannot blacklist yourself');
    mapOf(im.blacks, u.userID).set(id, Date.now());
  });

  api('/friend/get_black_list', u => ({
    blacks: [...mapOf(im.blacks, u.userID)].filter(([id]) => user(id))
      .map(([id, t]) => ({ userID: id, nickname: user(id).nickname || undefined, faceURL: user(id).faceURL || undefined, createTime: t })),
  }));

  api('/friend/remove_black', (u, b) => { mapOf(im.blacks, u.userID).delete(text(b.blackUserID)); });

  // ---- groups ----
  function groupInfo(g) {
    return { groupID: g.groupID, groupName: g.groupName || undefined, faceURL: g.faceURL || undefined, ownerUserID: g.ownerUserID,
      groupType: g.groupType, applyMemberFriend: g.applyMemberFriend, memberCount: g.members.size, createTime: g.createTime };
  }
  function addMember(g, uid, roleLevel) {
    if (g.members.has(uid)) return;
    g.members.set(uid, { roleLevel, joinTime: Date.now() });
    const [c, isNew] = convOf(uid, `sg_${g.groupID}`);
    pushConv(uid, c, isNew);
  }

  // Also the app's REST fallback (ContactsAddActivity): {ownerUserID, groupInfo:{...}, memberUserIDs, memberList:[{userID}]}.
  api('/group/create_group', (u, b) => {
    const gi = b.groupInfo || {};
    const owner = text(b.ownerUserID) || text(gi.ownerUserID) || u.userID;
    mustUser(owner);
    const ids = [...(Array.isArray(b.memberUserIDs) ? b.memberUserIDs : []), ...(Array.isArray(b.memberList) ? b.memberList.map(m => m && m.userID) : [])]
      .map(text).filter(id => id && id !== owner);
    ids.forEach(mustUser);
    let groupID = text(gi.groupID);
    if (groupID && im.groups.has(groupID)) fail(1001, `group ${groupID} exists`);
    while (!groupID || im.groups.has(groupID)) groupID = String(crypto.randomInt(1e9, 1e10));
    const g = { groupID, groupName: text(gi.groupName), faceURL: text(gi.faceURL), ownerUserID: owner,
      groupType: Number(gi.groupType) || 2, applyMemberFriend: Number(gi.applyMemberFriend) || 0, createTime: Date.now(), members: new Map() };
    im.groups.set(groupID, g);
    addMember(g, owner, 100);
    new Set(ids).forEach(id => addMember(g, id, 20));
    return { groupInfo: groupInfo(g) };
  });

  // Joins at once.
  api('/group/join_group', (u, b) => { addMember(mustGroup(text(b.groupID)), u.userID, 20); });

  api('/group/get_groups_info', (u, b) => ({
    groupInfos: (Array.isArray(b.groupIDs) ? b.groupIDs : []).map(id => im.groups.get(id)).filter(Boolean).map(groupInfo),
  }));

  api('/group/get_group_member_list', (u, b) => {
    const g = mustGroup(text(b.groupID));
    const offset = Number(b.offset) || 0, count = Number(b.count) || g.members.size;
    return {
      members: [...g.members].slice(offset, offset + count).map(([id, mem]) => {
        const p = user(id) || {};
        return { groupID: g.groupID, userID: id, nickname: p.nickname || undefined, faceURL: p.faceURL || undefined, roleLevel: mem.roleLevel, joinTime: mem.joinTime };
      }),
    };
  });
};
