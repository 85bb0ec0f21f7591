#!/usr/bin/env python3
"""Stand-in for a DLNA/UPnP media renderer on the local network, for the tests and the start.

renderer.sh runs it in its own network namespace (10.77.0.2). It answers an SSDP M-SEARCH for a
MediaRenderer on UDP 1900 with its LOCATION, serves its device description (AVTransport and
RenderingControl) on HTTP 49152, and takes the SOAP actions SetAVTransportURI (it then fetches the
audio it is given), Play, Pause, Stop, Seek, SetVolume, GetPositionInfo and GetTransportInfo.
Each action and fetch is printed and kept; GET /log returns what it received.
"""
import re, socket, struct, sys, threading, time, urllib.request
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

ADDRESS = sys.argv[1] if len(sys.argv) > 1 else '10.77.0.2'
PORT = 49152
LOCATION = 'http://%s:%d/device.xml' % (ADDRESS, PORT)
AVT = 'urn:schemas-upnp-org:service:AVTransport:1'
RC = 'urn:schemas-upnp-org:service:RenderingControl:1'
DEVICE = '''<?xml version="1.0"?>
<root xmlns="urn:schemas-upnp-org:device-1-0"><specVersion><major>1</major><minor>0</minor></specVersion>
<device><deviceType>urn:schemas-upnp-org:device:MediaRenderer:1</deviceType><friendlyName>Stub Renderer</friendlyName>
<manufacturer>stubs</manufacturer><modelName>renderer.py</modelName><UDN>uuid:5f0c1d2e-0000-4000-8000-00000000a001</UDN>
<serviceList>
<service><serviceType>%s</serviceType><serviceId>urn:upnp-org:serviceId:AVTransport</serviceId>
<controlURL>/AVTransport/control</controlURL><eventSubURL>/AVTransport/event</eventSubURL><SCPDURL>/AVTransport.xml</SCPDURL></service>
<service><serviceType>%s</serviceType><serviceId>urn:upnp-org:serviceId:RenderingControl</serviceId>
<controlURL>/RenderingControl/control</controlURL><eventSubURL>/RenderingControl/event</eventSubURL><SCPDURL>/RenderingControl.xml</SCPDURL></service>
</serviceList></device></root>''' % (AVT, RC)

lock = threading.RLock()
received = []
state = {'uri': '', 'transport': 'NO_MEDIA_PRESENT', 'offset': 0.0, 'since': 0.0, 'duration': 0.0, 'volume': 50}


def log(line):
    with lock:
        received.append(line)
    print(line, flush=True)


def hms(seconds):
    return '%d:%02d:%06.3f' % (seconds // 3600, seconds // 60 % 60, seconds % 60)


def seconds(text):
    h, m, s = text.split(':')
    return int(h) * 3600 + int(m) * 60 + float(s)


def flac_seconds(data):
    """The length from a FLAC STREAMINFO block, or 0 when the audio is no FLAC."""
    if data[:4] != b'fLaC' or len(data) < 26:
        return 0.0
    packed = int.from_bytes(data[18:26], 'big')
    rate, samples = packed >> 44, packed & ((1 << 36) - 1)
    return samples / rate if rate else 0.0


def position():
    """Seconds played; playing past the end of a known length stops the transport."""
    now = state['offset'] + (time.time() - state['since'] if state['transport'] == 'PLAYING' else 0)
    if state['duration'] and now >= state['duration'] and state['transport'] == 'PLAYING':
        state.update(transport='STOPPED', offset=0.0)
        return 0.0
    return now


def arg(body, name):
    found = re.search(r'<%s>(.*?)</%s>' % (name, name), body, re.S)
    return found.group(1) if found else ''


def unescape(text):
    return text.replace('&lt;', '<').replace('&gt;', '>').replace('&quot;', '"').replace('&apos;', "'").replace('&amp;', '&')


def act(action, body):
    """Runs one SOAP action and returns its reply arguments, or None for an unknown action."""
    if action == 'SetAVTransportURI':
        uri = unescape(arg(body, 'CurrentURI'))
        with urllib.request.urlopen(uri, timeout=5) as reply:
            data = reply.read()
            log('fetched %s: %d %s, %d bytes' % (uri, reply.status, reply.headers.get('Content-Type'), len(data)))
        state.update(uri=uri, transport='STOPPED', offset=0.0, duration=flac_seconds(data))
        return ''
    if action == 'Play':
        if state['transport'] != 'PLAYING':
            state.update(transport='PLAYING', since=time.time())
        return ''
    if action == 'Pause':
        state.update(offset=position(), transport='PAUSED_PLAYBACK')
        return ''
    if action == 'Stop':
        state.update(transport='STOPPED', offset=0.0)
        return ''
    if action == 'Seek':
        state.update(offset=seconds(arg(body, 'Target')), since=time.time())
        return ''
    if action == 'SetVolume':
        state['volume'] = int(arg(body, 'DesiredVolume'))
        return ''
    if action == 'GetPositionInfo':
        return ('<Track>1</Track><TrackDuration>%s</TrackDuration><TrackURI>%s</TrackURI><RelTime>%s</RelTime>'
                '<AbsTime>%s</AbsTime>' % (hms(state['duration']), state['uri'].replace('&', '&amp;').replace('<', '&lt;'),
                                           hms(position()), hms(position())))
    if action == 'GetTransportInfo':
        position()
        return ('<CurrentTransportState>%s</CurrentTransportState><CurrentTransportStatus>OK</CurrentTransportStatus>'
                '<CurrentSpeed>1</CurrentSpeed>' % state['transport'])
    return None


class Handler(BaseHTTPRequestHandler):
    def log_message(self, *args):
        pass

    def send(self, status, body, kind='text/xml; charset="utf-8"'):
        data = body.encode('utf-8')
        self.send_response(status)
        self.send_header('Content-Type', kind)
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        if self.path == '/device.xml':
            log('described to %s' % self.client_address[0])
            self.send(200, DEVICE)
        elif self.path == '/log':
            with lock:
                self.send(200, ''.join(line + '\n' for line in received), 'text/plain; charset=utf-8')
        else:
            self.send(404, '')

    def do_POST(self):
        body = self.rfile.read(int(self.headers.get('Content-Length', 0))).decode('utf-8')
        service, _, action = self.headers.get('SOAPAction', '').strip('"').partition('#')
        wanted = {'/AVTransport/control': AVT, '/RenderingControl/control': RC}.get(self.path)
        log('%s %s %s' % (self.path, action, re.sub(r'.*<s:Body>(.*)</s:Body>.*', r'\1', body, flags=re.S)))
        try:
            with lock:
                out = act(action, body) if service == wanted else None
        except Exception as error:
            log('failed %s: %s' % (action, error))
            out = None
        if out is None:
            self.send(500, '<?xml version="1.0"?><s:Envelope xmlns:s="http://schemas.xmlsoap.org/soap/envelope/"><s:Body>'
                           '<s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring><detail>'
                           '<UPnPError xmlns="urn:schemas-upnp-org:control-1-0"><errorCode>401</errorCode>'
                           '<errorDescription>Invalid Action</errorDescription></UPnPError></detail></s:Fault></s:Body></s:Envelope>')
            return
        self.send(200, '<?xml version="1.0"?><s:Envelope xmlns:s="http://schemas.xmlsoap.org/soap/envelope/" '
                       's:encodingStyle="http://schemas.xmlsoap.org/soap/encoding/"><s:Body><u:%sResponse xmlns:u="%s">%s'
                       '</u:%sResponse></s:Body></s:Envelope>' % (action, service, out, action))


def ssdp():
    udp = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
    udp.setsockopt(socket.SOL_SOCKET, socket.SO_REUSEADDR, 1)
    udp.bind(('', 1900))
    try:
        udp.setsockopt(socket.IPPROTO_IP, socket.IP_ADD_MEMBERSHIP, struct.pack('4s4s', socket.inet_aton('239.255.255.250'), socket.inet_aton(ADDRESS)))
    except OSError:
        pass
    while True:
        data, sender = udp.recvfrom(8192)
        text = data.decode('utf-8', 'replace')
        target = re.search(r'^ST:\s*(.*?)\s*$', text, re.M | re.I)
        if not text.startswith('M-SEARCH') or not target:
            continue
        log('search from %s for %s' % (sender[0], target.group(1)))
        if target.group(1) in ('ssdp:all', 'upnp:rootdevice', 'urn:schemas-upnp-org:device:MediaRenderer:1'):
            udp.sendto(('HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nEXT:\r\nLOCATION: %s\r\n'
                        'SERVER: Linux/1 UPnP/1.0 renderer.py/1\r\nST: %s\r\nUSN: uuid:5f0c1d2e-0000-4000-8000-00000000a001::%s\r\n\r\n'
                        % (LOCATION, target.group(1), target.group(1))).encode('ascii'), sender)


threading.Thread(target=ssdp, daemon=True).start()
print('renderer on %s, SSDP on UDP 1900' % LOCATION, flush=True)
ThreadingHTTPServer((ADDRESS, PORT), Handler).serve_forever()
