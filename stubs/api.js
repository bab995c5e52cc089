// Stand-in for the keyboard's backend, which can't be had here: device auth, suggestions as SSE,
// and the analytics batches. Its "model" only rebuilds the request (the message answered or the
// draft, tone, lang and the profile's traits) into three variants, so other input gives other
// variants. Usage: node stubs/api.js [port]  (127.0.0.1, default 8787); build the app with
// -Dapi.base=http://127.0.0.1:<port> to point it here.
const http = require('http');
const crypto = require('crypto');

const port = Number(process.argv[2] || 8787);
const tokens = new Set();

const ACK = {
  ru: { confident: 'Да, конечно', calm: 'Хорошо, без спешки', short: 'Ок', humor: 'Ха, вызов принят', flirt: 'Ради тебя — да', work: 'Принято' },
  en: { confident: 'Sure', calm: 'Okay, no rush', short: 'Ok', humor: 'Ha, challenge accepted', flirt: 'For you — yes', work: 'Noted' },
};

function variants(body) {
  const lang = body.lang === 'en' ? 'en' : 'ru';
  const traits = (body.profile && body.profile.traits) || {};
  const vy = traits.address === 'vy';
  const incoming = body.reply_to || [...(body.context || [])].reverse().find((m) => m.role === 'them')?.text || '';
  const source = (incoming || body.draft || '').trim();
  const words = source.replace(/[?!.,…]+/g, ' ').split(/\s+/).filter(Boolean);
  const topic = words.slice(-4).join(' ').toLowerCase();
  let ack = (ACK[lang][body.tone] || ACK[lang].confident);
  if (vy) ack = ack.replace('тебя', 'вас');
  const out = lang === 'en'
    ? [`${ack}: ${topic}`, `${ack}, ${topic}, I'll write later`, `About «${topic}»: let's discuss`]
    : [`${ack}: ${topic}`, `${ack}, ${topic} — ${vy ? 'напишу вам' : 'напишу тебе'} позже`, `Насчёт «${topic}»: ${vy ? 'давайте' : 'давай'} обсудим`];
  if (!incoming) out[0] = body.draft.trim();
  return out.slice(0, body.n || 3).map((text) => {
    if (body.tone === 'short' || traits.length === 'short') text = text.split(/[,:—]/)[0].trim();
    if (traits.length === 'long') text += lang === 'en' ? ', and tell me if anything changes' : ', и скажи, если что-то изменится';
    text = text.replace(/[.…]+$/, '');
    if (traits.end_period === true) text += '.';
    if (traits.brackets === true) text += ')';
    if (traits.emoji === 'many') text += ' 🙂';
    return traits.lowercase === true ? text.charAt(0).toLowerCase() + text.slice(1) : text.charAt(0).toUpperCase() + text.slice(1);
  });
}

function send(res, status, json) {
  res.writeHead(status, { 'Content-Type': 'application/json' });
  res.end(JSON.stringify(json));
}

const server = http.createServer((req, res) => {
  let raw = '';
  req.on('data', (chunk) => { raw += chunk; });
  req.on('end', () => {
    let body;
    try { body = JSON.parse(raw || '{}'); } catch { return send(res, 400, { error: 'bad_json' }); }
    if (req.method !== 'POST') return send(res, 405, { error: 'method' });
    if (req.url === '/v1/auth/device') {
      if (!body.device_id_hash) return send(res, 400, { error: 'device_id_hash' });
      const token = crypto.randomBytes(16).toString('hex');
      tokens.add(token);
      return send(res, 200, { access_token: token });
    }
    const token = (req.headers.authorization || '').replace(/^Bearer /, '');
    if (!tokens.has(token)) return send(res, 401, { error: 'unauthorized' });
    if (req.url === '/v1/suggest') {
      const hasContext = (body.context || []).some((m) => (m.text || '').trim());
      if (!hasContext && !(body.draft || '').trim()) return send(res, 422, { error: 'empty_context' });
      res.writeHead(200, { 'Content-Type': 'text/event-stream', 'Cache-Control': 'no-cache' });
      variants(body).forEach((text, index) => {
        for (const delta of text.match(/\S+\s*/g)) {
          res.write(`event: variant.delta\ndata: ${JSON.stringify({ index, delta })}\n\n`);
        }
        res.write(`event: variant.done\ndata: ${JSON.stringify({ index, text })}\n\n`);
      });
      return res.end('event: done\ndata: {}\n\n');
    }
    if (req.url === '/v1/events') {
      for (const e of body.events || []) console.log(`event ${body.session} ${e.name} ${JSON.stringify(e.props)}`);
      return send(res, 200, { accepted: (body.events || []).length });
    }
    send(res, 404, { error: 'not_found' });
  });
});

server.listen(port, '127.0.0.1', () => console.log(`listening on 127.0.0.1:${port}`));
