// Stand-in for Google's distance-matrix (JSON) and directions (XML) web services, which can't be
// reached here. It answers the requests MapUtils builds, computed from the coordinates sent: a
// walk goes along the meridian of its start, then along the parallel of its end (one corner), at
// 1.4 m/s. Usage: node server.js [port]; it listens on 127.0.0.1 only.
const http = require('http');

const WALKING_SPEED = 1.4; // metres a second
const EARTH_RADIUS = 6371000;

function parsePoint(text) {
  const [lat, lng] = text.split(',').map(Number);
  return { lat, lng };
}

// Great-circle distance in metres.
function distance(a, b) {
  const rad = Math.PI / 180;
  const h = Math.sin((b.lat - a.lat) * rad / 2) ** 2 +
    Math.cos(a.lat * rad) * Math.cos(b.lat * rad) * Math.sin((b.lng - a.lng) * rad / 2) ** 2;
  return 2 * EARTH_RADIUS * Math.asin(Math.sqrt(h));
}

// The walk from a to b: a, the corner, b, with each leg's length.
function walk(a, b) {
  const corner = { lat: b.lat, lng: a.lng };
  const steps = [[a, corner], [corner, b]].map(([from, to]) => ({ from, to, metres: Math.round(distance(from, to)) }));
  return { steps, metres: steps[0].metres + steps[1].metres };
}

const distanceText = (m) => (m / 1000).toFixed(1) + ' km';
const seconds = (m) => Math.round(m / WALKING_SPEED);
const durationText = (s) => Math.max(1, Math.round(s / 60)) + ' mins';

// Google's encoded polyline format: signed deltas of 1e-5 degrees, five bits a character.
function encodeValue(v) {
  v = v < 0 ? ~(v << 1) : v << 1;
  let out = '';
  while (v >= 0x20) {
    out += String.fromCharCode((0x20 | (v & 0x1f)) + 63);
    v >>= 5;
  }
  return out + String.fromCharCode(v + 63);
}

function encodePolyline(points) {
  let lat = 0, lng = 0, out = '';
  for (const p of points) {
    const la = Math.round(p.lat * 1e5), ln = Math.round(p.lng * 1e5);
    out += encodeValue(la - lat) + encodeValue(ln - lng);
    lat = la;
    lng = ln;
  }
  return out;
}

function matrix(query) {
  const origin = parsePoint(query.get('origins'));
  const elements = query.get('destinations').split('|').map((d) => {
    const metres = walk(origin, parsePoint(d)).metres;
    return {
      status: 'OK',
      distance: { value: metres, text: distanceText(metres) },
      duration: { value: seconds(metres), text: durationText(seconds(metres)) },
    };
  });
  return JSON.stringify({ status: 'OK', rows: [{ elements }] });
}

const location = (tag, p) => `<${tag}><lat>${p.lat}</lat><lng>${p.lng}</lng></${tag}>`;
const amounts = (m) => `<duration><value>${seconds(m)}</value><text>${durationText(seconds(m))}</text></duration>` +
  `<distance><value>${m}</value><text>${distanceText(m)}</text></distance>`;

function directions(query) {
  const route = walk(parsePoint(query.get('origin')), parsePoint(query.get('destination')));
  const steps = route.steps.map((s) => '<step><travel_mode>WALKING</travel_mode>' + location('start_location', s.from) +
    location('end_location', s.to) + `<polyline><points>${encodePolyline([s.from, s.to])}</points></polyline>` +
    amounts(s.metres) + '</step>').join('');
  const first = route.steps[0].from, last = route.steps[1].to;
  return '<?xml version="1.0" encoding="UTF-8"?><DirectionsResponse><status>OK</status><route><leg>' + steps +
    amounts(route.metres) + location('start_location', first) + location('end_location', last) +
    '</leg></route></DirectionsResponse>';
}

http.createServer((req, res) => {
  const url = new URL(req.url, 'http://localhost');
  try {
    if (url.pathname === '/maps/api/distancematrix/json') {
      res.writeHead(200, { 'Content-Type': 'application/json' }).end(matrix(url.searchParams));
    } else if (url.pathname === '/maps/api/directions/xml') {
      res.writeHead(200, { 'Content-Type': 'application/xml' }).end(directions(url.searchParams));
    } else {
      res.writeHead(404).end();
    }
  } catch (e) {
    res.writeHead(400).end(String(e));
  }
}).listen(Number(process.argv[2] || 8090), '127.0.0.1');
