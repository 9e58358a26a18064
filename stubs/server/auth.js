// Stand-in for BlueChat's own account service (register, login, change password) on the backend
// address, called by the app's AuthBackend. Bodies are JSON with the result at the top level;
// a refusal is HTTP 200 with {ok:false, errMsg}.
//
// It owns the user table that the IM stand-in (im.js) and other modules share:
//   store.users:  Map<userID, {userID, password, nickname, faceURL, ex, createTime}>
//                 (the IM reads these same objects and updates nickname/faceURL/ex in place;
//                  faceURL and ex start as '', meaning unset)
//   store.tokens: Map<imToken, userID>  (issued at login; the IM accepts them in its `token` header)
//   store.userOf(token): the user object a token belongs to, or undefined.
'use strict';
const crypto = require('crypto');

module.exports = function (router, store) {
  store.users = store.users || new Map();
  store.tokens = store.tokens || new Map();
  store.userOf = token => {
    const id = store.tokens.get(String(token || ''));
    return id === undefined ? undefined : store.users.get(id);
  };

  const text = v => (typeof v === 'string' ? v : '');
  const ok = extra => ({ json: Object.assign({ ok: true }, extra) });
  const refuse = errMsg => ({ json: { ok: false, errMsg } });

  router.add('backend', 'POST', '/api/auth/register', ctx => {
    const b = ctx.json();
    const userID = text(b.userID).trim();
    const password = text(b.password);
    const nickname = text(b.nickname).trim();
    if (!userID || !password) return refuse('账号和密码不能为空');
    if (!store.inviteCodes.includes(text(b.inviteCode).trim())) return refuse('邀请码无效');
    if (store.users.has(userID)) return refuse('该账号已被注册');
    store.users.set(userID, { userID, password, nickname: nickname || userID, faceURL: '', ex: '', createTime: Date.now() });
    return ok();
  });

  router.add('backend', 'POST', '/api/auth/login', ctx => {
    const b = ctx.json();
    const u = store.users.get(text(b.userID).trim());
    if (!u || u.password !== text(b.password)) return refuse('账号或密码错误');
    const imToken = crypto.randomBytes(24).toString('hex');
    store.tokens.set(imToken, u.userID);
    return ok({ imToken });
  });

  router.add('backend', 'POST', '/api/auth/change-password', ctx => {
    const b = ctx.json();
    const u = store.users.get(text(b.userID).trim());
    if (!u) return refuse('账号不存在');
    if (u.password !== text(b.oldPassword)) return refuse('原密码错误');
    if (!text(b.newPassword)) return refuse('新密码不能为空');
    u.password = text(b.newPassword);
    return ok();
  });
};
