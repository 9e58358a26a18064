// Stands in for the S3-compatible object storage (MinIO) at Config.OBJECT_STORAGE_URL, path-style
// as the AWS Android SDK calls it (PutObject, HEAD/GET object, bucket exists/create, bucket policy),
// with anonymous GET at <OBJECT_STORAGE_URL>/<bucket>/<key>; and for the IM server's form upload
// route (/third/object/put, /object/put) that stores into the same buckets.
'use strict';
const crypto = require('crypto');

// Public address of this store (the 'storage' port in server.js), as the app builds its URLs.
const PUBLIC_URL = process.env.BLUECHAT_STORAGE_URL || 'http://127.0.0.1:9000';
// Buckets the operator set up before the app runs (the app creates none on its own path).
const BUCKETS = (process.env.BLUECHAT_BUCKETS || 'openim,123456').split(',').map(s => s.trim()).filter(Boolean);

const xmlError = (status, code, message) => ({
  status,
  headers: { 'Content-Type': 'application/xml' },
  body: `<?xml version="1.0" encoding="UTF-8"?>\n<Error><Code>${code}</Code><Message>${message}</Message></Error>`,
});

// The SDK signs PutObject bodies in chunks ("aws-chunked"): <hex size>;chunk-signature=<sig>\r\n<data>\r\n,
// ending with a zero-size chunk. Returns the payload without that framing.
function decodeAwsChunked(buf) {
  const out = [];
  let pos = 0;
  while (pos < buf.length) {
    const eol = buf.indexOf('\r\n', pos);
    if (eol < 0) break;
    const size = parseInt(buf.toString('latin1', pos, eol).split(';')[0], 16);
    if (!(size > 0)) break;
    out.push(buf.subarray(eol + 2, eol + 2 + size));
    pos = eol + 2 + size + 2;
  }
  return Buffer.concat(out);
}

// multipart/form-data -> {field: {value: Buffer, filename?, contentType?}}
function parseForm(ctx) {
  const m = /boundary=(?:"([^"]+)"|([^;]+))/i.exec(ctx.headers['content-type'] || '');
  if (!m) return null;
  const sep = Buffer.from('--' + (m[1] || m[2]));
  const raw = ctx.raw, fields = {};
  let start = raw.indexOf(sep);
  while (start >= 0) {
    const headStart = start + sep.length + 2;
    const next = raw.indexOf(sep, headStart);
    if (next < 0) break;
    const headEnd = raw.indexOf('\r\n\r\n', headStart);
    const head = raw.toString('utf8', headStart, headEnd);
    const name = /name="([^"]*)"/i.exec(head);
    if (name) {
      const filename = /filename="([^"]*)"/i.exec(head);
      const type = /content-type:\s*([^\r\n]+)/i.exec(head);
      fields[name[1]] = {
        value: raw.subarray(headEnd + 4, next - 2),
        filename: filename ? filename[1] : undefined,
        contentType: type ? type[1].trim() : undefined,
      };
    }
    start = next;
  }
  return fields;
}

module.exports = (router, store) => {
  store.buckets = new Map(BUCKETS.map(b => [b, {}]));  // name -> {policy?}
  store.objects = new Map();                           // "bucket/key" -> {body, contentType, etag, modified}

  function putObject(bucket, key, body, contentType) {
    const obj = {
      body, contentType: contentType || 'application/octet-stream',
      etag: '"' + crypto.createHash('md5').update(body).digest('hex') + '"', modified: new Date(),
    };
    store.objects.set(bucket + '/' + key, obj);
    return obj;
  }

  // Bucket: HEAD (exists), PUT (create), PUT ?policy (set the bucket policy).
  router.add('storage', 'HEAD', /^\/([^/]+)\/?$/, ctx =>
    store.buckets.has(ctx.params[0]) ? { status: 200 } : xmlError(404, 'NoSuchBucket', 'The specified bucket does not exist'));
  router.add('storage', 'PUT', /^\/([^/]+)\/?$/, ctx => {
    const bucket = ctx.params[0];
    if (ctx.url.searchParams.has('policy')) {
      if (!store.buckets.has(bucket)) return xmlError(404, 'NoSuchBucket', 'The specified bucket does not exist');
      try { JSON.parse(ctx.raw.toString('utf8')); } catch (e) {
        return xmlError(400, 'MalformedPolicy', 'Policy has invalid resource');
      }
      store.buckets.get(bucket).policy = ctx.raw.toString('utf8');
      return { status: 204 };
    }
    if (store.buckets.has(bucket)) return xmlError(409, 'BucketAlreadyOwnedByYou', 'Your previous request to create the named bucket succeeded and you already own it');
    store.buckets.set(bucket, {});
    return { status: 200, headers: { Location: '/' + bucket } };
  });

  // Object: PUT stores the body (aws-chunked framing removed); ETag is the quoted MD5 of the bytes.
  router.add('storage', 'PUT', /^\/([^/]+)\/(.+)$/, ctx => {
    const [bucket, key] = ctx.params;
    if (!store.buckets.has(bucket)) return xmlError(404, 'NoSuchBucket', 'The specified bucket does not exist');
    const chunked = /aws-chunked/.test(ctx.headers['content-encoding'] || '') ||
      /^STREAMING-/.test(ctx.headers['x-amz-content-sha256'] || '');
    const obj = putObject(bucket, key, chunked ? decodeAwsChunked(ctx.raw) : ctx.raw, ctx.headers['content-type']);
    return { status: 200, headers: { ETag: obj.etag } };
  });

  // HEAD / GET object: anonymous reads are allowed (public-read buckets).
  for (const method of ['HEAD', 'GET']) {
    router.add('storage', method, /^\/([^/]+)\/(.+)$/, ctx => {
      const obj = store.objects.get(ctx.params[0] + '/' + ctx.params[1]);
      if (!obj) return xmlError(404, 'NoSuchKey', 'The specified key does not exist.');
      const headers = {
        'Content-Type': obj.contentType, 'Content-Length': obj.body.length, ETag: obj.etag,
        'Last-Modified': obj.modified.toUTCString(),
      };
      return { status: 200, headers, body: method === 'GET' ? obj.body : undefined };
    });
  }

  // IM form upload: fields name (object key in bucket "openim"), file, contentType?; header token.
  // Answers {errCode:0, data:{url}} with the public URL of the stored object.
  router.add(['im', 'chat'], 'POST', /^\/(?:third\/)?object\/put$/, ctx => {
    if (!(store.tokens && store.tokens.get(ctx.headers.token))) {
      return { status: 200, json: { errCode: 1502, errMsg: 'token invalid', errDlt: '' } };
    }
    const form = parseForm(ctx);
    const name = form && form.name && form.name.value.toString('utf8').replace(/^\/+/, '');
    if (!name || !form.file) return { status: 200, json: { errCode: 1001, errMsg: 'ArgsError: name and file required', errDlt: '' } };
    const type = (form.contentType && form.contentType.value.toString('utf8')) || form.file.contentType;
    putObject('openim', name, Buffer.from(form.file.value), type);
    const url = `${PUBLIC_URL}/openim/${name}`;
    return { status: 200, json: { errCode: 0, errMsg: '', errDlt: '', data: { url } } };
  });
};
