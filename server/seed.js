// Seeds the local parse-server once: one Cities row from seed/city.json (each field stored as the
// JSON text the app parses), then one Settings row from seed/settings.json pointing at it.
// Usage: node seed.js SERVER_URL APP_ID MASTER_KEY
const fs = require('fs');
const path = require('path');

const [serverUrl, appId, masterKey] = process.argv.slice(2);
const read = (name) => JSON.parse(fs.readFileSync(path.join(__dirname, 'seed', name), 'utf8'));

async function call(method, route, body) {
  const response = await fetch(serverUrl + route, {
    method,
    headers: { 'X-Parse-Application-Id': appId, 'X-Parse-Master-Key': masterKey, 'Content-Type': 'application/json' },
    body: body && JSON.stringify(body),
  });
  if (!response.ok) throw new Error(`${method} ${route}: ${response.status} ${await response.text()}`);
  return response.json();
}

(async () => {
  if ((await call('GET', '/classes/Settings?limit=1')).results.length > 0) return;
  const city = read('city.json');
  const row = {};
  for (const key of Object.keys(city)) row[key] = JSON.stringify(city[key]);
  const created = await call('POST', '/classes/Cities', row);
  await call('POST', '/classes/Settings', { ...read('settings.json'), city_id: created.objectId });
  console.log('seeded Cities ' + created.objectId + ' and Settings');
})().catch((e) => {
  console.error(e.message);
  process.exit(1);
});
