// Stand-in for the app's backend, for local runs and tests. Not the real service: it serves the
// endpoints the app calls (catalog, streams, media, shorts, per-user state, a plain sign-in) from
// data.json and in-memory state, using only node: built-ins.
//   PORT=0 node stubs/server.js      (0 picks a free port; unset means 8047)
// Prints `listening on http://127.0.0.1:<port>/` once ready; every log line goes to stdout.
'use strict';
const http = require('node:http');
const fs = require('node:fs');
const path = require('node:path');
const zlib = require('node:zlib');
const crypto = require('node:crypto');

const data = JSON.parse(fs.readFileSync(path.join(__dirname, 'data.json'), 'utf8'));
const log = (line) => process.stdout.write(line + '\n');
const FULL_DELAY_MS = Number(process.env.FULL_DELAY_MS ?? 300); // the "full" pass answers later than "fast"
const SESSION_COOKIE = 'movi47.session-token';

// ── Titles ────────────────────────────────────────────────────────────────────
const titles = [
  ...data.movies.map((m) => ({ ...m, mediaType: 'movie' })),
  ...data.series.map((s) => ({ ...s, mediaType: 'tv' })),
];
const findTitle = (type, id) => titles.find((t) => t.mediaType === type && t.id === Number(id));
const scoreOf = (t) => parseInt(t.score, 10) || 0;
const slugOf = (s) => s.toLowerCase().trim().replace(/\s+/g, '-');
const genres = [...new Set(titles.flatMap((t) => t.genres))].sort();
const byPopularity = (list) => [...list].sort((a, b) => b.popularity - a.popularity);
const byScore = (list) => [...list].sort((a, b) => scoreOf(b) - scoreOf(a) || b.popularity - a.popularity);
const byYear = (list) => [...list].sort((a, b) => b.year - a.year || b.popularity - a.popularity);
const intOr = (v, d) => { const n = parseInt(v, 10); return Number.isFinite(n) ? n : d; };

const card = (t, base) => ({
  id: t.id, mediaType: t.mediaType, title: t.title,
  poster: `${base}img/poster/${t.id}.png`, backdrop: `${base}img/backdrop/${t.id}.png`,
  year: String(t.year), overview: t.overview,
});
function paged(list, page, size) {
  const p = Math.max(1, intOr(page, 1));
  return { items: list.slice((p - 1) * size, p * size), page: p, totalPages: Math.max(1, Math.ceil(list.length / size)) };
}
function episodesOf(t, season, base) {
  const eps = (t.seasons || [])[season - 1] || [];
  return eps.map((title, i) => ({
    number: i + 1, title, still: `${base}img/still/${t.id}-s${season}e${i + 1}.png`,
    duration: t.runtime + ((i * 3) % 5) - 2,
  }));
}
function recommendations(t, base) {
  const shared = (o) => o.genres.filter((g) => t.genres.includes(g)).length;
  return titles.filter((o) => o !== t && shared(o) > 0)
    .sort((a, b) => shared(b) - shared(a) || b.popularity - a.popularity)
    .slice(0, 10).map((o) => card(o, base));
}
function categoryList(slug) {
  if (slug === 'movies') return byPopularity(titles.filter((t) => t.mediaType === 'movie'));
  if (slug === 'tv') return byPopularity(titles.filter((t) => t.mediaType === 'tv'));
  if (slug === 'trending') return byPopularity(titles);
  if (slug === 'top-rated') return byScore(titles);
  const genre = genres.find((g) => slugOf(g) === slug);
  return genre ? byPopularity(titles.filter((t) => t.genres.includes(genre))) : [];
}

// ── Streams ───────────────────────────────────────────────────────────────────
// The first two answer the "fast" pass; "full" adds the rest (one of them in Hindi).
const SERVERS = [
  { provider: 'alpha', name: 'Server 1', quality: '1080p', language: 'English' },
  { provider: 'bravo', name: 'Server 2', quality: '720p', language: 'English' },
  { provider: 'charlie', name: 'Server 3', quality: '480p', language: 'English' },
  { provider: 'delta', name: 'Server 4', quality: '720p', language: 'Hindi' },
];
function streamsFor(t, season, episode, mode, base) {
  const tail = t.mediaType === 'tv' ? `s${season}e${episode}` : 'main';
  const title = t.mediaType === 'tv' ? `${t.title} S${season}E${episode}` : t.title;
  return SERVERS.slice(0, mode === 'fast' ? 2 : SERVERS.length).map((s, i) => {
    const broken = i === 0 && data.brokenFirst.includes(t.id);
    return {
      source: s.provider.toUpperCase(), label: `${s.name} · ${s.quality}`,
      url: broken ? `${base}media/broken/${t.id}.wav` : `${base}media/${t.mediaType}/${t.id}/${tail}-${s.provider}.wav`,
      quality: s.quality, server: `s${i + 1}`, kind: 'file', provider: s.provider, name: s.name, title,
      language: s.language, headers: i === 1 ? { Referer: base } : {}, cookies: '', cookieHost: '',
    };
  });
}

// ── Generated media: WAV tone, solid PNGs, APK bytes ──────────────────────────
function makeWav(seconds = 20, rate = 8000) {
  const samples = seconds * rate;
  const buf = Buffer.alloc(44 + samples * 2);
  buf.write('RIFF', 0); buf.writeUInt32LE(36 + samples * 2, 4); buf.write('WAVE', 8);
  buf.write('fmt ', 12); buf.writeUInt32LE(16, 16); buf.writeUInt16LE(1, 20); buf.writeUInt16LE(1, 22);
  buf.writeUInt32LE(rate, 24); buf.writeUInt32LE(rate * 2, 28); buf.writeUInt16LE(2, 32); buf.writeUInt16LE(16, 34);
  buf.write('data', 36); buf.writeUInt32LE(samples * 2, 40);
  for (let i = 0; i < samples; i++) buf.writeInt16LE(Math.round(1200 * Math.sin((2 * Math.PI * 440 * i) / rate)), 44 + i * 2);
  return buf;
}
const WAV = makeWav();

const CRC_TABLE = Array.from({ length: 256 }, (_, n) => {
  let c = n;
  for (let k = 0; k < 8; k++) c = c & 1 ? 0xedb88320 ^ (c >>> 1) : c >>> 1;
  return c >>> 0;
});
function crc32(buf) {
  let c = 0xffffffff;
  for (const b of buf) c = CRC_TABLE[(c ^ b) & 0xff] ^ (c >>> 8);
  return (c ^ 0xffffffff) >>> 0;
}
function pngChunk(type, body) {
  const head = Buffer.alloc(4); head.writeUInt32BE(body.length);
  const typed = Buffer.concat([Buffer.from(type, 'ascii'), body]);
  const crc = Buffer.alloc(4); crc.writeUInt32BE(crc32(typed));
  return Buffer.concat([head, typed, crc]);
}
function makePng([r, g, b], w, h) {
  const ihdr = Buffer.alloc(13);
  ihdr.writeUInt32BE(w, 0); ihdr.writeUInt32BE(h, 4); ihdr[8] = 8; ihdr[9] = 2; // 8-bit RGB
  const row = Buffer.from([0, ...Array.from({ length: w }, () => [r, g, b]).flat()]);
  return Buffer.concat([
    Buffer.from([0x89, 0x50, 0x4e, 0x47, 0x0d, 0x0a, 0x1a, 0x0a]),
    pngChunk('IHDR', ihdr), pngChunk('IDAT', zlib.deflateSync(Buffer.concat(Array(h).fill(row)))), pngChunk('IEND', Buffer.alloc(0)),
  ]);
}
const pngCache = new Map();
function pngFor(p) {
  if (!pngCache.has(p)) {
    const rgb = [...crypto.createHash('md5').update(p).digest().subarray(0, 3)].map((v) => 40 + (v % 140));
    const [w, h] = p.startsWith('poster/') || p.startsWith('short/') ? [20, 30] : [32, 18];
    pngCache.set(p, makePng(rgb, w, h));
  }
  return pngCache.get(p);
}
const APK = Buffer.from(Array.from({ length: 64 * 1024 }, (_, i) => (i * 31 + 7) & 0xff));

// Serves a buffer, answering a single-range Range request with 206.
function sendBytes(req, res, buf, type) {
  const headers = { 'Content-Type': type, 'Accept-Ranges': 'bytes' };
  const m = /^bytes=(\d*)-(\d*)$/.exec(req.headers.range || '');
  if (!m || (m[1] === '' && m[2] === '')) {
    res.writeHead(200, { ...headers, 'Content-Length': buf.length });
    return res.end(buf);
  }
  let start, end;
  if (m[1] === '') { start = Math.max(0, buf.length - Number(m[2])); end = buf.length - 1; }
  else { start = Number(m[1]); end = m[2] === '' ? buf.length - 1 : Math.min(Number(m[2]), buf.length - 1); }
  if (start >= buf.length || start > end) {
    res.writeHead(416, { ...headers, 'Content-Range': `bytes */${buf.length}` });
    return res.end();
  }
  res.writeHead(206, { ...headers, 'Content-Range': `bytes ${start}-${end}/${buf.length}`, 'Content-Length': end - start + 1 });
  res.end(buf.subarray(start, end + 1));
}

// ── In-memory state ───────────────────────────────────────────────────────────
const users = new Map(data.users.map((u) => [u.email.toLowerCase(), { ...u }]));
const sessions = new Map(); // token -> email
const csrfTokens = new Set();
const pendingSignups = new Map(); // email -> { password, name, code }
const resetCodes = new Map(); // email -> code
const buckets = new Map(); // email | 'guest' -> { progress: Map, watchlist: [] }
const counts = { events: {}, streams: { fast: 0, full: 0 } };
let seq = 0;

const token = () => crypto.randomBytes(24).toString('hex');
const sixDigits = () => String(crypto.randomInt(0, 1000000)).padStart(6, '0');
const normEmail = (e) => String(e ?? '').trim().toLowerCase();
function bucketOf(email) {
  const key = email || 'guest';
  if (!buckets.has(key)) buckets.set(key, { progress: new Map(), watchlist: [] });
  return buckets.get(key);
}
const isCompleted = (e) => e.durationSec > 0 && e.positionSec >= 0.9 * e.durationSec;
const progressItem = (e) => ({
  tmdbId: e.tmdbId, mediaType: e.mediaType, title: e.title, poster: e.poster, backdrop: e.backdrop,
  season: e.season, episode: e.episode, positionSec: e.positionSec, durationSec: e.durationSec,
});
const newestFirst = (m) => [...m.values()].sort((a, b) => b.seq - a.seq);
const numOrNull = (v) => (v === undefined || v === null || v === '' ? null : intOr(v, null));

// ── Routes ────────────────────────────────────────────────────────────────────
// A handler gets ctx { req, res, q, base, body, email, bucket } and the path match; it returns
// [status, json] or answers res itself and returns nothing.
const routes = [];
const on = (method, pattern, fn) => routes.push({ method, pattern, fn });
const notFound = [404, { error: 'Not found' }];

on('GET', 'api/catalog', ({ q, base }) => {
  if (!q.get('id')) {
    const rails = [
      { eyebrow: 'Hot this week', title: 'Trending now', items: byPopularity(titles).slice(0, 10) },
      { eyebrow: 'Critics\' picks', title: 'Top rated', items: byScore(titles).slice(0, 10) },
      { eyebrow: 'Just landed', title: 'New series', items: byYear(titles.filter((t) => t.mediaType === 'tv')) },
      ...genres.map((g) => ({ eyebrow: 'Genre', title: g, items: byPopularity(titles.filter((t) => t.genres.includes(g))) })),
    ].map((r) => ({ ...r, items: r.items.map((t) => card(t, base)) }));
    return [200, { hero: byPopularity(titles).slice(0, 5).map((t) => card(t, base)), rails }];
  }
  const t = findTitle(q.get('type') || 'movie', q.get('id'));
  if (!t) return notFound;
  const season = Math.max(1, intOr(q.get('season'), 1));
  return [200, { details: {
    ...card(t, base), runtime: t.runtime, score: t.score, genres: t.genres,
    seasons: (t.seasons || []).map((_, i) => ({ number: i + 1 })),
    episodes: t.mediaType === 'tv' ? episodesOf(t, season, base) : [],
    recommendations: recommendations(t, base),
  } }];
});

on('GET', 'api/category', ({ q, base }) => {
  const p = paged(categoryList(slugOf(q.get('slug') || '')), q.get('page'), 6);
  return [200, { ...p, items: p.items.map((t) => card(t, base)) }];
});

on('GET', 'api/search', ({ q, base }) => {
  const query = (q.get('q') || '').trim().toLowerCase();
  if (!query) return [200, { items: [] }];
  const words = query.split(/\s+/);
  const hits = titles.filter((t) => t.title.toLowerCase().includes(query)
    || t.genres.some((g) => words.includes(g.toLowerCase()) || words.includes(slugOf(g))));
  return [200, { items: byPopularity(hits).map((t) => card(t, base)) }];
});

on('GET', 'api/design2/catalog', ({ q, base }) => {
  const ids = data.channels[q.get('channel') || ''] || [];
  const type = q.get('type');
  const genre = slugOf(q.get('genre') || 'all');
  let list = ids.map((id) => titles.find((t) => t.id === id)).filter((t) => t
    && (!type || t.mediaType === type) && (genre === 'all' || t.genres.some((g) => slugOf(g) === genre)));
  const sort = q.get('sort') || 'popular';
  list = sort === 'latest' || sort === 'new' ? byYear(list) : sort === 'rating' || sort === 'top' ? byScore(list) : byPopularity(list);
  const p = paged(list, q.get('page'), 6);
  return [200, { ...p, items: p.items.map((t) => card(t, base)) }];
});

on('GET', 'api/shorts/browse', ({ q, base }) => {
  const p = paged(data.shorts[q.get('lang') || 'en'] || [], q.get('page'), 4);
  return [200, { ...p, items: p.items.map((s) => ({ seoKey: s.seoKey, title: s.title, cover: `${base}img/short/${s.seoKey}.png`, totalEpisode: s.totalEpisode })) }];
});

on('GET', 'api/shorts/episodes', ({ q, base }) => {
  const drama = Object.values(data.shorts).flat().find((s) => s.seoKey === q.get('key'));
  if (!drama) return notFound;
  const start = Math.max(1, intOr(q.get('start'), 1));
  const end = Math.min(drama.totalEpisode, intOr(q.get('end'), drama.totalEpisode));
  const items = [];
  for (let n = start; n <= end; n++) {
    items.push({ episode: n, url: `${base}media/short/${drama.seoKey}/${n}.wav`, cover: `${base}img/short/${drama.seoKey}.png` });
  }
  return [200, { items, total: drama.totalEpisode }];
});

on('GET', /^api\/streams\/(movie|tv)\/(\d+)$/, async ({ q, base }, m) => {
  const started = Date.now();
  const mode = q.get('mode') === 'fast' ? 'fast' : 'full';
  counts.streams[mode] += 1;
  if (mode === 'full' && FULL_DELAY_MS > 0) await new Promise((r) => setTimeout(r, FULL_DELAY_MS));
  const t = findTitle(m[1], m[2]);
  const season = Math.max(1, intOr(q.get('season'), 1));
  const episode = Math.max(1, intOr(q.get('episode'), 1));
  const exists = t && (t.mediaType === 'movie' || episodesOf(t, season, base).length >= episode);
  const streams = exists ? streamsFor(t, season, episode, mode, base) : [];
  return [200, { streams, totalMs: Date.now() - started }];
});

on('GET', /^media\/(.+)$/, ({ req, res }, m) => {
  if (m[1].startsWith('broken/') || !m[1].endsWith('.wav')) return notFound;
  sendBytes(req, res, WAV, 'audio/wav');
});

on('GET', /^img\/(.+)$/, ({ req, res }, m) => sendBytes(req, res, pngFor(m[1]), 'image/png'));

on('GET', /^apk\/[^/]+\.apk$/, ({ req, res }) => sendBytes(req, res, APK, 'application/vnd.android.package-archive'));

on('GET', 'api/app/version', ({ q, base }) => {
  // RELEASE_VERSION_CODE stands for the newest release the backend has (default: data.json's).
  const r = { ...data.release, versionCode: intOr(process.env.RELEASE_VERSION_CODE, data.release.versionCode) };
  const code = intOr(q.get('versionCode'), 0);
  const latest = code >= r.versionCode ? null
    : { versionCode: r.versionCode, versionName: r.versionName, notes: r.notes, apkUrl: `${base}apk/${r.apk}` };
  return [200, { latest, forced: code < r.minVersionCode }];
});

on('GET', 'api/app/socials', () => [200, { items: data.socials }]);

on('GET', 'api/app/notifications', ({ base }) => [200, {
  items: [...data.notifications].sort((a, b) => b.at.localeCompare(a.at)).map((n) => ({
    id: n.id, title: n.title, body: n.body, kind: n.kind, push: !!n.push,
    tmdbId: n.tmdbId ?? null, mediaType: n.mediaType ?? null, linkUrl: n.linkUrl ?? null,
    imageUrl: n.imageUrl ? new URL(n.imageUrl, base).href : null, ctaLabel: n.ctaLabel ?? null,
  })),
}]);

// ── Per-user state ────────────────────────────────────────────────────────────
on('POST', 'api/me/progress', ({ body, bucket }) => {
  if (!body.tmdbId || !body.mediaType) return [400, { error: 'tmdbId and mediaType are required' }];
  const key = `${body.mediaType}:${body.tmdbId}`;
  const old = bucket.progress.get(key) || {};
  bucket.progress.set(key, {
    tmdbId: String(body.tmdbId), mediaType: String(body.mediaType),
    title: body.title || old.title || '', poster: body.poster || old.poster || '', backdrop: body.backdrop || old.backdrop || '',
    season: numOrNull(body.season), episode: numOrNull(body.episode),
    positionSec: Math.max(0, intOr(body.positionSec, 0)), durationSec: Math.max(0, intOr(body.durationSec, 0)),
    updatedAt: new Date().toISOString(), seq: ++seq,
  });
  return [200, { ok: true }];
});

on('GET', 'api/me/progress', ({ q, bucket }) => {
  if (!q.get('id')) return [200, { items: newestFirst(bucket.progress).filter((e) => !isCompleted(e)).map(progressItem) }];
  const e = bucket.progress.get(`${q.get('type') || 'movie'}:${q.get('id')}`);
  const season = numOrNull(q.get('season'));
  const episode = numOrNull(q.get('episode'));
  const match = e && (season === null || e.season === season) && (episode === null || e.episode === episode);
  return [200, { progress: match ? progressItem(e) : null }];
});

on('GET', 'api/me/history', ({ bucket }) => {
  const all = newestFirst(bucket.progress);
  const done = all.filter(isCompleted).length;
  const seconds = all.reduce((sum, e) => sum + e.positionSec, 0);
  return [200, {
    items: all.map((e) => ({ ...progressItem(e), completed: isCompleted(e) })),
    stats: { watching: all.length - done, completed: done, hours: Math.round(seconds / 360) / 10 },
  }];
});

on('DELETE', 'api/me/history', ({ q, bucket }) => {
  const removed = bucket.progress.delete(`${q.get('type') || 'movie'}:${q.get('id')}`);
  return [200, { ok: removed }];
});

on('GET', 'api/me/watchlist', ({ bucket }) => [200, { items: bucket.watchlist }]);

on('POST', 'api/me/watchlist', ({ body, bucket }) => {
  if (!body.tmdbId || !body.mediaType) return [400, { error: 'tmdbId and mediaType are required' }];
  const item = { tmdbId: String(body.tmdbId), mediaType: String(body.mediaType), title: body.title || '', poster: body.poster || '' };
  if (!bucket.watchlist.some((w) => w.tmdbId === item.tmdbId && w.mediaType === item.mediaType)) bucket.watchlist.unshift(item);
  return [200, { ok: true }];
});

on('DELETE', 'api/me/watchlist', ({ q, bucket }) => {
  const id = String(q.get('id')), type = q.get('type') || 'movie';
  const before = bucket.watchlist.length;
  bucket.watchlist = bucket.watchlist.filter((w) => !(w.tmdbId === id && w.mediaType === type));
  return [200, { ok: bucket.watchlist.length < before }];
});

// ── Sign-in stand-in ──────────────────────────────────────────────────────────
on('GET', 'api/auth/csrf', () => {
  const t = token();
  csrfTokens.add(t);
  return [200, { csrfToken: t }];
});

on('POST', 'api/auth/callback/credentials', ({ res, body, base }) => {
  if (!csrfTokens.has(body.csrfToken)) return [403, { error: 'Invalid CSRF token' }];
  const email = normEmail(body.email);
  const user = users.get(email);
  if (!user || user.password !== body.password) return [401, { error: 'Wrong e-mail or password' }];
  const t = token();
  sessions.set(t, email);
  res.setHeader('Set-Cookie', `${SESSION_COOKIE}=${t}; Path=/; HttpOnly; SameSite=Lax`);
  return [200, { url: body.callbackUrl || base }];
});

on('GET', 'api/auth/session', ({ email }) => {
  const u = email && users.get(email);
  return [200, u ? { user: { name: u.name, email: u.email, image: u.image ?? null, role: u.role || 'user' } } : {}];
});

on('POST', 'api/auth/signout', ({ req, res, body, base }) => {
  if (!csrfTokens.has(body.csrfToken)) return [403, { error: 'Invalid CSRF token' }];
  sessions.delete(cookiesOf(req)[SESSION_COOKIE]);
  res.setHeader('Set-Cookie', `${SESSION_COOKIE}=; Path=/; HttpOnly; Max-Age=0`);
  return [200, { url: body.callbackUrl || base }];
});

on('POST', 'api/auth/otp/request', ({ body }) => {
  const email = normEmail(body.email);
  if (!email.includes('@') || !body.password) return [400, { error: 'E-mail and password are required' }];
  if (users.has(email)) return [409, { error: 'That e-mail is already registered' }];
  const code = sixDigits();
  pendingSignups.set(email, { password: String(body.password), name: body.name ? String(body.name) : '', code });
  log(`otp ${email} ${code}`);
  return [200, { ok: true }];
});

on('POST', 'api/auth/otp/verify', ({ body }) => {
  const email = normEmail(body.email);
  const pending = pendingSignups.get(email);
  if (!pending || pending.code !== String(body.code ?? '').trim()) return [400, { error: 'Wrong code' }];
  if (users.has(email)) return [409, { error: 'That e-mail is already registered' }];
  pendingSignups.delete(email);
  users.set(email, { email, password: pending.password, name: pending.name || email.split('@')[0], image: null, role: 'user' });
  return [200, { ok: true }];
});

on('POST', 'api/auth/reset/request', ({ body }) => {
  const email = normEmail(body.email);
  if (!users.has(email)) return [404, { error: 'No account with that e-mail' }];
  const code = sixDigits();
  resetCodes.set(email, code);
  log(`reset ${email} ${code}`);
  return [200, { ok: true }];
});

on('POST', 'api/auth/reset/verify', ({ body }) => {
  const email = normEmail(body.email);
  const code = resetCodes.get(email);
  if (!code || code !== String(body.code ?? '').trim()) return [400, { error: 'Wrong code' }];
  if (!body.password) return [400, { error: 'A new password is required' }];
  resetCodes.delete(email);
  users.get(email).password = String(body.password);
  return [200, { ok: true }];
});

// ── Analytics ─────────────────────────────────────────────────────────────────
on('POST', 'api/analytics', ({ res, body }) => {
  if (!Array.isArray(body.events)) return [400, { error: 'events must be a list' }];
  for (const ev of body.events) {
    const name = String(ev?.event || 'unknown');
    counts.events[name] = (counts.events[name] || 0) + 1;
    log(`analytics ${name} ${ev?.tmdbId ?? '-'}`);
  }
  res.writeHead(204);
  res.end();
});

on('GET', 'api/analytics/counts', () => [200, counts]);

// ── Plumbing ──────────────────────────────────────────────────────────────────
function cookiesOf(req) {
  const out = {};
  for (const part of (req.headers.cookie || '').split(';')) {
    const i = part.indexOf('=');
    if (i > 0) out[part.slice(0, i).trim()] = part.slice(i + 1).trim();
  }
  return out;
}

function readBody(req) {
  return new Promise((resolve, reject) => {
    const chunks = [];
    let size = 0;
    req.on('data', (c) => { size += c.length; if (size > 1 << 20) { reject(new Error('too large')); req.destroy(); } else chunks.push(c); });
    req.on('end', () => resolve(Buffer.concat(chunks).toString('utf8')));
    req.on('error', reject);
  });
}

function parseBody(text, type) {
  if (!text) return {};
  if ((type || '').includes('application/x-www-form-urlencoded')) return Object.fromEntries(new URLSearchParams(text));
  const v = JSON.parse(text); // throws on bad JSON -> 400
  return v && typeof v === 'object' ? v : {};
}

function sendJson(res, status, obj) {
  const text = JSON.stringify(obj);
  res.writeHead(status, { 'Content-Type': 'application/json; charset=utf-8', 'Content-Length': Buffer.byteLength(text) });
  res.end(text);
}

async function handle(req, res) {
  const url = new URL(req.url, 'http://stub.invalid');
  const p = url.pathname.replace(/^\/+/, '');
  res.on('finish', () => log(`${req.method} ${url.pathname} ${res.statusCode}`));
  const method = req.method === 'HEAD' ? 'GET' : req.method;
  let match = null;
  const route = routes.find((r) => r.method === method
    && (typeof r.pattern === 'string' ? r.pattern === p : (match = r.pattern.exec(p))));
  if (!route) return sendJson(res, 404, { error: 'Not found' });
  let body = {};
  if (method === 'POST' || method === 'PUT' || method === 'DELETE') {
    try { body = parseBody(await readBody(req), req.headers['content-type']); }
    catch { return sendJson(res, 400, { error: 'Bad request' }); }
  }
  const email = sessions.get(cookiesOf(req)[SESSION_COOKIE]) || null;
  const ctx = { req, res, q: url.searchParams, base: `http://${req.headers.host || '127.0.0.1'}/`, body, email, bucket: bucketOf(email) };
  const out = await route.fn(ctx, match);
  if (out && !res.headersSent) sendJson(res, out[0], out[1]);
}

const server = http.createServer((req, res) => {
  handle(req, res).catch((e) => {
    log(`error ${req.method} ${req.url} ${String(e && e.stack || e).replace(/\s*\n\s*/g, ' | ')}`);
    if (!res.headersSent) sendJson(res, 500, { error: 'Server error' });
    else res.destroy();
  });
});
server.listen(intOr(process.env.PORT, 8047), '127.0.0.1', () => log(`listening on http://127.0.0.1:${server.address().port}/`));
