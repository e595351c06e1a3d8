// Stand-in that runs the real parse-server (9.10.0, on local PostgreSQL) for this app's tests and start.
// Listens on 127.0.0.1:1337, mounted at /parse. Started by start.sh (cwd /tmp/buno-parse, where uploaded files go).
const path = require('path');
const express = require('express');
const { ParseServer } = require('parse-server');
const LogPushAdapter = require('./push-adapter');

const HOST = '127.0.0.1';
const PORT = 1337;

async function main() {
  const server = new ParseServer({
    appId: 'buno-app',
    clientKey: 'buno-client-key',
    masterKey: 'buno-master-key',
    masterKeyIps: ['127.0.0.1', '::1'],
    serverURL: `http://${HOST}:${PORT}/parse`,
    databaseURI: process.env.PARSE_DATABASE_URI || 'postgres://postgres@127.0.0.1:5434/buno',
    cloud: path.join(__dirname, 'cloud', 'main.js'),
    filesAdapter: '@parse/fs-files-adapter',
    allowClientClassCreation: true,
    push: { adapter: new LogPushAdapter() },
    scheduledPush: false,
  });
  await server.start();
  const app = express();
  app.use('/parse', server.app);
  app.listen(PORT, HOST, () => console.log(`parse-server stand-in on http://${HOST}:${PORT}/parse`));
}

main().catch((e) => {
  console.error(e);
  process.exit(1);
});
