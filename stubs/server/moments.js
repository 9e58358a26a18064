// Stands in for the moments part of BlueChat's own backend (Config.BLUECHAT_BACKEND_BASE_URL), as
// the app's MomentsBackendService calls it: posts, likes and comments saved by their authors, and
// the feed a user pulls, {posts: [...]} with each post's likes and comments. A user's feed holds
// their own posts and those of their IM friends (store.im, see im.js). Plain JSON, no envelope.
'use strict';

function parse(ctx) {
  try { return JSON.parse(ctx.raw.toString('utf8')); } catch (e) { return undefined; }
}
const isObj = v => !!v && typeof v === 'object' && !Array.isArray(v);
const str = v => (typeof v === 'string' ? v.trim() : '');
const ms = v => (Number.isFinite(v) ? v : Date.now());
const bad = msg => ({ status: 400, json: { error: msg } });
const ok = json => ({ status: 200, json });

module.exports = (router, store) => {
  const posts = store.moments = new Map(); // postId -> post, with likes: Map<userId, like> and comments: Map<commentId, comment>
  const withPost = (id, fn) => (posts.has(id) ? fn(posts.get(id)) : { status: 404, json: { error: 'post not found' } });

  // The app's MomentsPostEntity as Gson writes it; a post saved again under its id keeps its likes and comments.
  router.add('backend', 'POST', '/api/moments/posts', ctx => {
    const b = parse(ctx);
    if (!isObj(b) || !str(b.postId) || !str(b.authorId)) return bad('postId and authorId required');
    const old = posts.get(str(b.postId));
    const post = {
      postId: str(b.postId), authorId: str(b.authorId), authorFaceUrl: str(b.authorFaceUrl) || undefined,
      text: typeof b.text === 'string' ? b.text : '', mediaType: str(b.mediaType) || 'none',
      mediaUri: str(b.mediaUri) || undefined, createTimeMs: ms(b.createTimeMs), isDeleted: b.isDeleted === true,
      likes: old ? old.likes : new Map(), comments: old ? old.comments : new Map(),
    };
    posts.set(post.postId, post);
    return ok({ postId: post.postId });
  });

  // MomentsLikeEntity; one like per user and post.
  router.add('backend', 'POST', '/api/moments/likes', ctx => {
    const b = parse(ctx);
    if (!isObj(b) || !str(b.postId) || !str(b.userId)) return bad('postId and userId required');
    return withPost(str(b.postId), p => {
      p.likes.set(str(b.userId), { userId: str(b.userId), createTimeMs: ms(b.createTimeMs) });
      return ok({ likeCount: p.likes.size });
    });
  });

  router.add('backend', 'DELETE', '/api/moments/likes', ctx => {
    const postId = str(ctx.url.searchParams.get('postId')), userId = str(ctx.url.searchParams.get('userId'));
    if (!postId || !userId) return bad('postId and userId required');
    return withPost(postId, p => {
      p.likes.delete(userId);
      return ok({ likeCount: p.likes.size });
    });
  });

  // MomentsCommentEntity; saved again under its commentId, it replaces the earlier text.
  router.add('backend', 'POST', '/api/moments/comments', ctx => {
    const b = parse(ctx);
    if (!isObj(b) || !str(b.commentId) || !str(b.postId) || !str(b.userId)) return bad('commentId, postId and userId required');
    return withPost(str(b.postId), p => {
      p.comments.set(str(b.commentId), {
        commentId: str(b.commentId), userId: str(b.userId), replyToUserId: str(b.replyToUserId) || undefined,
        text: typeof b.text === 'string' ? b.text : '', createTimeMs: ms(b.createTimeMs),
      });
      return ok({ commentCount: p.comments.size });
    });
  });

  // The feed for ?userId=: own posts and friends' posts, newest first.
  router.add('backend', 'GET', '/api/moments/feed', ctx => {
    const userId = str(ctx.url.searchParams.get('userId'));
    if (!userId) return bad('userId required');
    const friends = (store.im && store.im.friends.get(userId)) || new Map();
    const feed = [...posts.values()]
      .filter(p => p.authorId === userId || friends.has(p.authorId))
      .sort((a, b) => b.createTimeMs - a.createTimeMs)
      .map(p => Object.assign({}, p, {
        likes: [...p.likes.values()],
        comments: [...p.comments.values()].sort((a, b) => a.createTimeMs - b.createTimeMs),
      }));
    return ok({ posts: feed });
  });
};
