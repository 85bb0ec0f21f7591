#!/usr/bin/env python3
"""Stand-in for the public web services the app calls, for the tests and the start on this machine.

One TLS server on 127.0.0.1:443 answers by Host header as lrclib.net (lyrics search),
musicbrainz.org (release-group search), coverartarchive.org (release-group front images, sent on to
archive.org), archive.org (/download/ covers and audio files), en. and es.wikipedia.org (action=query
by titles or by search), www.wikidata.org (wbsearchentities, wbgetentities), commons.wikimedia.org
(Special:Redirect/file), upload.wikimedia.org (images and audio), charts.youtube.com (the chart
browse call), rss.marketingtools.apple.com and rss.applemarketingtools.com (most-played songs),
itunes.apple.com (song search), suggestqueries.google.com (suggestions) and licence.spot.local (the
subscription licence server: it refuses every request). Only what the app sends is answered, by
searching data/catalog.json and serving the small files beside it. stubs/hosts points the names at
127.0.0.1; make-cert.sh makes the certificate; start.sh starts this in the background.
"""
import hashlib, json, os, re, ssl, time, unicodedata, uuid
from datetime import date, datetime, timedelta, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, quote, unquote, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
DATA = os.path.join(HERE, 'data')
with open(os.path.join(DATA, 'catalog.json'), encoding='utf-8') as f:
    CAT = json.load(f)
TYPES = {'.jpg': 'image/jpeg', '.flac': 'audio/flac', '.mp3': 'audio/mpeg', '.html': 'text/html; charset=utf-8'}
SONGS = []
for album in CAT['albums']:
    album['id'] = str(uuid.uuid5(uuid.NAMESPACE_URL, 'release-group/' + album['t'] + '/' + '/'.join(album['by'])))
    for song in album['songs']:
        SONGS.append(dict(song, album=album, artist=' & '.join(album['by']), id=len(SONGS) + 1001))

def norm(text):
    text = ''.join(c for c in unicodedata.normalize('NFD', text or '') if not unicodedata.combining(c))
    return ' '.join(re.sub(r'[^a-z0-9]+', ' ', text.lower()).split())

def has_words(text, query):
    """Every word of the query starts a word of the text, ignoring case and accents."""
    words = norm(text).split()
    return all(any(w.startswith(q) for w in words) for q in norm(query).split())

def phrase_in(phrase, text):
    return f' {norm(phrase)} ' in f' {norm(text)} ' and norm(phrase) != ''

def js(obj, status=200, ctype='application/json; charset=utf-8', headers=None):
    return status, dict(headers or {}, **{'Content-Type': ctype}), json.dumps(obj, ensure_ascii=False).encode()

def text(status, message='not found'):
    return status, {'Content-Type': 'text/plain; charset=utf-8'}, message.encode()

def serve(name):
    with open(os.path.join(DATA, name), 'rb') as f:
        return 200, {'Content-Type': TYPES[os.path.splitext(name)[1]]}, f.read()

def plays(song, cc):
    return song.get(cc.lower(), 0)

def ranked(cc):
    return sorted((s for s in SONGS if plays(s, cc)), key=lambda s: -plays(s, cc))

# lrclib.net: /api/search?q= over title, artist and album; songs with an "lrc" entry are listed.
def lrclib(r):
    if r.p != '/api/search':
        return text(404)
    if not r.q.get('q', '').strip():
        return js({'statusCode': 400, 'error': 'q is required'}, 400)
    found = []
    for s in SONGS:
        if 'lrc' in s and has_words(' '.join((s['t'], s['artist'], s['album']['t'])), r.q['q']):
            lrc = s['lrc'] or None
            found.append({'id': s['id'], 'name': s['t'], 'trackName': s['t'], 'artistName': s['artist'],
                          'albumName': s['album']['t'], 'duration': float(s['len']), 'instrumental': lrc is None,
                          'plainLyrics': lrc and re.sub(r'(?m)^\[[0-9:.]+\] ?', '', lrc), 'syncedLyrics': lrc})
    return js(found)

# musicbrainz.org: /ws/2/release-group/?fmt=json&limit=&query= with a Lucene-style query of
# field:"phrase" terms joined by AND / OR and grouped by brackets (next to each other means OR).
MB_TOKEN = re.compile(r'\(|\)|(?:(\w+):)?("(?:[^"\\]|\\.)*"|[^\s()"]+)')
MB_LAST = {}

def mb_parse(tokens, i):
    groups, join = [], False
    while i < len(tokens) and tokens[i] != ')':
        t = tokens[i]
        i += 1
        if t in ('AND', 'OR'):
            join = t == 'AND'
            continue
        if t == '(':
            t, i = mb_parse(tokens, i)
            i += 1
        if join and groups:
            groups[-1].append(t)
        else:
            groups.append([t])
        join = False
    return groups, i

def mb_match(node, album):
    if isinstance(node, list):
        return any(all(mb_match(n, album) for n in group) for group in node)
    field, value = node
    fields = {'releasegroup': album['t'], 'artist': ' '.join(album['by']), 'artistname': ' '.join(album['by'])}
    if field is None:
        return phrase_in(value, album['t']) or phrase_in(value, fields['artist'])
    return field in fields and phrase_in(value, fields[field])

def musicbrainz(r):
    if r.p.rstrip('/') != '/ws/2/release-group':
        return text(404)
    if r.q.get('fmt') != 'json':
        return text(406, 'this stand-in answers fmt=json only')
    now, last = time.time(), MB_LAST.get(r.client_address[0], 0)
    MB_LAST[r.client_address[0]] = now
    if now - last < 1.0:  # one request a second per client, as the service asks
        return js({'error': 'rate limit: one request per second'}, 503, headers={'Retry-After': '1'})
    tokens = []
    for m in MB_TOKEN.finditer(r.q.get('query', '')):
        if m.group(0) in '()':
            tokens.append(m.group(0))
        elif m.group(1) is None and m.group(2) in ('AND', 'OR'):
            tokens.append(m.group(2))
        else:
            v = m.group(2)
            tokens.append((m.group(1) and m.group(1).lower(), re.sub(r'\\(.)', r'\1', v[1:-1]) if v[0] == '"' else v))
    tree = mb_parse(tokens, 0)[0]
    hits = [a for a in CAT['albums'] if mb_match(tree, a)]
    limit = max(1, min(100, int(r.q.get('limit') or 25)))
    groups = [{'id': a['id'], 'score': 100, 'title': a['t'], 'first-release-date': a['date'],
               'artist-credit': [{'name': n, 'joinphrase': ' & ' if k < len(a['by']) - 1 else ''} for k, n in enumerate(a['by'])]}
              for a in hits[:limit]]
    return js({'created': datetime.now(timezone.utc).isoformat(), 'count': len(hits), 'offset': 0, 'release-groups': groups})

# coverartarchive.org: /release-group/{id}/front[-250|-500|-1200] redirects to the image on archive.org.
def coverartarchive(r):
    m = re.fullmatch(r'/release-group/([0-9a-f-]{36})/front(?:-(250|500|1200))?', r.p)
    if not m:
        return text(404)
    album = next((a for a in CAT['albums'] if a['id'] == m.group(1)), None)
    if album is None or not album['cover']:
        return text(404, 'No front image for this release group')
    item = 'mbid-' + album['id']
    return 307, {'Location': f'http://archive.org/download/{item}/{item}-front-{m.group(2) or "full"}.jpg'}, b''

# archive.org: /download/{item}/{file}: the album covers and the files listed in catalog "archive".
def archive(r):
    m = re.fullmatch(r'/download/mbid-([0-9a-f-]{36})/mbid-\1-front-(250|500|1200|full)\.jpg', r.p)
    if m:
        album = next((a for a in CAT['albums'] if a['id'] == m.group(1) and a['cover']), None)
        return serve(album['cover']) if album else text(404)
    name = CAT['archive'].get(r.p[len('/download/'):]) if r.p.startswith('/download/') else None
    return serve(name) if name else text(404)

# upload.wikimedia.org: /wikipedia/commons/a/ab/Name and /wikipedia/commons/thumb/a/ab/Name/NNNpx-Name
def upload_url(name, width=None):
    name = name.replace(' ', '_')
    h = hashlib.md5(name.encode()).hexdigest()
    base = 'https://upload.wikimedia.org/wikipedia/commons/'
    if width:
        return f'{base}thumb/{h[0]}/{h[:2]}/{quote(name)}/{width}px-{quote(name)}'
    return f'{base}{h[0]}/{h[:2]}/{quote(name)}'

def upload(r):
    m = re.fullmatch(r'/wikipedia/commons/(thumb/)?([0-9a-f])/([0-9a-f]{2})/([^/]+)(?:/(\d+)px-\4)?', r.p)
    if not m or bool(m.group(1)) != bool(m.group(5)) or not m.group(3).startswith(m.group(2)):
        return text(404)
    stored = CAT['commons'].get(m.group(4).replace('_', ' '))
    return serve(stored) if stored and hashlib.md5(m.group(4).encode()).hexdigest()[:2] == m.group(3) else text(404)

# commons.wikimedia.org: /wiki/Special:Redirect/file/{name}[?width=] redirects to upload.wikimedia.org.
def commons(r):
    prefix = '/wiki/Special:Redirect/file/'
    name = r.p[len(prefix):].replace('_', ' ').strip() if r.p.startswith(prefix) else ''
    name = name[:1].upper() + name[1:]
    if name not in CAT['commons']:
        return text(404, 'No such file')
    width = r.q.get('width', '')
    return 302, {'Location': upload_url(name, int(width) if width.isdigit() else None)}, b''

# en. / es.wikipedia.org: /w/api.php?action=query&format=json with titles= or generator=search.
def wiki_page(page, lang, q):
    props, pi = q.get('prop', '').split('|'), q.get('piprop', 'thumbnail|name').split('|')
    out = {'pageid': 1000 + CAT['wiki'].index(page), 'ns': 0, 'title': page['t']}
    if 'pageimages' in props and page.get('img'):
        if 'thumbnail' in pi:
            out['thumbnail'] = {'source': upload_url(page['img'], int(q.get('pithumbsize') or 50))}
        if 'original' in pi:
            out['original'] = {'source': upload_url(page['img'])}
        if 'name' in pi:
            out['pageimage'] = page['img'].replace(' ', '_')
    if 'pageterms' in props:
        terms = q.get('wbptterms', 'alias|label|description').split('|')
        out['terms'] = {k: [v] for k, v in (('label', re.sub(r' \(.*\)$', '', page['t'])), ('description', page[lang])) if k in terms}
    if 'pageprops' in props and page.get('dis'):
        out['pageprops'] = {'disambiguation': ''}
    return out

def wikipedia(r):
    lang = r.host.split('.')[0]
    if r.p != '/w/api.php' or r.q.get('action') != 'query' or r.q.get('format') != 'json':
        return js({'error': {'code': 'badrequest', 'info': 'this stand-in answers action=query&format=json'}}, 400)
    pages = [p for p in CAT['wiki'] if lang in p]
    query, found = {}, {}
    if r.q.get('generator') == 'search':
        words = r.q.get('gsrsearch', '')
        hits = [p for p in pages if has_words(p['t'] + ' ' + p[lang], words)]
        hits.sort(key=lambda p: 0 if norm(p['t']) == norm(words) else 1 if has_words(p['t'], words) else 2)
        for k, p in enumerate(hits[:max(1, min(50, int(r.q.get('gsrlimit') or 10)))]):
            found[str(1000 + CAT['wiki'].index(p))] = dict(wiki_page(p, lang, r.q), index=k + 1)
    elif 'titles' in r.q:
        for n, raw in enumerate(r.q['titles'].split('|')[:50]):
            title = raw.replace('_', ' ').strip()
            title = title[:1].upper() + title[1:]
            if title != raw:
                query.setdefault('normalized', []).append({'from': raw, 'to': title})
            target = next((p for p in pages if title in p.get('from', [])), None)
            if target and 'redirects' in r.q:
                query.setdefault('redirects', []).append({'from': title, 'to': target['t']})
                title = target['t']
            page = next((p for p in pages if p['t'] == title), None)
            if page:
                found[str(1000 + CAT['wiki'].index(page))] = wiki_page(page, lang, r.q)
            else:
                found[str(-1 - n)] = {'ns': 0, 'title': title, 'missing': ''}
    return js({'batchcomplete': '', 'query': dict(query, pages=found)} if found else {'batchcomplete': ''})

# www.wikidata.org: /w/api.php?action=wbsearchentities (label/alias prefix search) and wbgetentities.
def wd_items():
    for k, p in enumerate(CAT['wiki']):
        desc = 'Wikimedia disambiguation page' if p.get('dis') else p.get('wd') or p.get('en') or p.get('es')
        yield {'id': f'Q{4100 + k}', 'label': re.sub(r' \(.*\)$', '', p['t']), 'description': desc,
               'aliases': p.get('from', []), 'img': p.get('img')}

def wikidata(r):
    action = r.q.get('action')
    if r.p != '/w/api.php' or r.q.get('format') != 'json':
        return js({'error': {'code': 'badrequest', 'info': 'format=json only'}}, 400)
    if action == 'wbsearchentities':
        term, hits = norm(r.q.get('search', '')), []
        for it in wd_items():
            for kind, name in [('label', it['label'])] + [('alias', a) for a in it['aliases']]:
                if norm(name).startswith(term):
                    hits.append({'id': it['id'], 'title': it['id'], 'label': it['label'], 'description': it['description'],
                                 'match': {'type': kind, 'language': 'en', 'text': name}})
                    break
        hits.sort(key=lambda h: norm(h['label']) != term)
        return js({'searchinfo': {'search': r.q.get('search')}, 'search': hits[:max(1, min(50, int(r.q.get('limit') or 7)))], 'success': 1})
    if action == 'wbgetentities':
        items, entities = {it['id']: it for it in wd_items()}, {}
        for qid in filter(None, r.q.get('ids', '').split('|')):
            it = items.get(qid)
            if it is None:
                entities[qid] = {'id': qid, 'missing': ''}
                continue
            snak = {'snaktype': 'value', 'property': 'P18', 'datatype': 'commonsMedia', 'datavalue': {'value': it['img'], 'type': 'string'}}
            entities[qid] = {'type': 'item', 'id': qid, 'claims': {'P18': [{'mainsnak': snak, 'type': 'statement', 'rank': 'normal'}]} if it['img'] else {}}
        return js({'entities': entities, 'success': 1})
    return js({'error': {'code': 'badvalue', 'info': 'unknown action'}}, 400)

# charts.youtube.com: POST /youtubei/v1/browse with the chart query (country, TRACKS or ARTISTS).
def charts(r):
    if r.p != '/youtubei/v1/browse' or r.command != 'POST':
        return text(404)
    req = json.loads(r.body or b'{}')
    params = {k: v[0] for k, v in parse_qs(req.get('query', '')).items()}
    cc, kind = params.get('chart_params_country_code', ''), params.get('chart_params_chart_type')
    if req.get('browseId') != 'FEmusic_analytics_charts_home' or kind not in ('TRACKS', 'ARTISTS') or not cc:
        return js({'error': {'code': 400, 'message': 'unknown chart'}}, 400)
    today = date.today()
    end = (today - timedelta(days=(today.weekday() - 3) % 7 or 7)).isoformat()  # weeks end on Thursday
    songs = ranked(cc)
    if kind == 'TRACKS':
        views = [{'name': s['t'], 'artists': [{'name': n} for n in s['album']['by']], 'viewCount': str(plays(s, cc) * 1000),
                  'chartEntryMetadata': {'currentPosition': k + 1}} for k, s in enumerate(songs[:100])]
        content = {'trackTypes': [{'trackViews': views, 'endDate': end}]}
    else:
        totals = {}
        for s in songs:
            for n in s['album']['by']:
                totals[n] = totals.get(n, 0) + plays(s, cc)
        top = sorted(totals, key=lambda n: -totals[n])[:100]
        views = [{'name': n, 'viewCount': str(totals[n] * 1000), 'chartEntryMetadata': {'currentPosition': k + 1}} for k, n in enumerate(top)]
        content = {'artists': [{'artistViews': views, 'endDate': end}]}
    return js({'contents': {'sectionListRenderer': {'contents': [{'musicAnalyticsSectionRenderer': {'content': content}}]}}})

# rss.marketingtools.apple.com / rss.applemarketingtools.com: /api/v2/{cc}/music/most-played/{n}/songs.json
def apple_rss(r):
    m = re.fullmatch(r'/api/v2/([a-z]{2})/music/most-played/(\d+)/songs\.json', r.p)
    if not m or not 1 <= int(m.group(2)) <= 100:
        return text(404)
    songs = ranked(m.group(1))[:int(m.group(2))]
    if not songs:
        return text(404, 'no feed for this country')
    results = [{'artistName': s['artist'], 'id': str(s['id']), 'name': s['t'], 'releaseDate': s['album']['date'], 'kind': 'songs'} for s in songs]
    return js({'feed': {'title': 'Top Songs', 'country': m.group(1), 'updated': datetime.now(timezone.utc).isoformat(), 'results': results}})

# itunes.apple.com: /search?term=&media=music&entity=song&limit=
def itunes(r):
    if r.p != '/search':
        return text(404)
    term = r.q.get('term', '')
    songs = r.q.get('media', 'all') in ('music', 'all') and r.q.get('entity', 'song') == 'song' and term.strip()
    hits = [s for s in SONGS if songs and has_words(' '.join((s['t'], s['artist'], s['album']['t'])), term)]
    hits = hits[:max(1, min(200, int(r.q.get('limit') or 50)))]
    results = [{'wrapperType': 'track', 'kind': 'song', 'trackId': s['id'], 'artistName': s['artist'], 'collectionName': s['album']['t'],
                'trackName': s['t'], 'trackTimeMillis': int(s['len'] * 1000), 'releaseDate': s['album']['date'] + 'T12:00:00Z'} for s in hits]
    return js({'resultCount': len(results), 'results': results}, ctype='text/javascript; charset=utf-8')

# suggestqueries.google.com: /complete/search?client=firefox&q= answers [query, [suggestions]].
def suggest(r):
    if r.p != '/complete/search':
        return text(404)
    query, wanted, seen = r.q.get('q', ''), norm(r.q.get('q', '')), []
    for s in sorted(SONGS, key=lambda s: -max(plays(s, 'mx'), plays(s, 'us'))):
        for c in (s['t'], f"{s['t']} {s['artist']}", s['artist'], f"{s['artist']} {s['t']}"):
            if c.lower() not in seen:
                seen.append(c.lower())
    found = [c for c in seen if wanted and norm(c).startswith(wanted)]
    found += [c for c in seen if wanted and c not in found and has_words(c, query)]
    return js([query, found[:10]], ctype='text/javascript; charset=UTF-8')

# licence.spot.local: the subscription licence server. Every request is refused; no licence is made.
def licence(r):
    return js({'ok': False, 'active': False, 'error': 'refused', 'message': 'This licence server grants no licence.'}, 403)

ROUTES = {'lrclib.net': lrclib, 'musicbrainz.org': musicbrainz, 'coverartarchive.org': coverartarchive,
          'archive.org': archive, 'en.wikipedia.org': wikipedia, 'es.wikipedia.org': wikipedia,
          'www.wikidata.org': wikidata, 'commons.wikimedia.org': commons, 'upload.wikimedia.org': upload,
          'charts.youtube.com': charts, 'rss.marketingtools.apple.com': apple_rss,
          'rss.applemarketingtools.com': apple_rss, 'itunes.apple.com': itunes,
          'suggestqueries.google.com': suggest, 'licence.spot.local': licence}

class Handler(BaseHTTPRequestHandler):
    protocol_version = 'HTTP/1.1'
    timeout = 30

    def answer(self):
        url = urlsplit(self.path)
        self.host = (self.headers.get('Host') or '').split(':')[0].lower()
        self.body = self.rfile.read(int(self.headers.get('Content-Length') or 0))
        self.p = unquote(url.path)
        self.q = {k: v[0] for k, v in parse_qs(url.query, keep_blank_values=True).items()}
        route = ROUTES.get(self.host)
        try:
            status, headers, data = route(self) if route else text(421, 'unknown host')
        except (ValueError, KeyError, AttributeError) as e:
            status, headers, data = text(400, 'bad request: %s' % e)
        self.send_response(status)
        for k, v in headers.items():
            self.send_header(k, v)
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        if self.command != 'HEAD':
            self.wfile.write(data)

    do_GET = do_POST = do_HEAD = do_PUT = answer

if __name__ == '__main__':
    server = ThreadingHTTPServer(('127.0.0.1', 443), Handler)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(os.path.join(HERE, 'tls', 'cert.pem'), os.path.join(HERE, 'tls', 'key.pem'))
    server.socket = context.wrap_socket(server.socket, server_side=True, do_handshake_on_connect=False)
    server.serve_forever()
