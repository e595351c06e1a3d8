// Stand-in that runs the real parse-server for this app's tests and start: push adapter.
// No FCM/APNS is reachable, so each push is only recorded as one JSON line
// {"time":..., "data":..., "installationIds":[...]} in /tmp/buno-parse/pushes.jsonl (env PARSE_PUSH_LOG overrides).
const fs = require('fs');
const path = require('path');

class LogPushAdapter {
  constructor() {
    this.logFile = process.env.PARSE_PUSH_LOG || '/tmp/buno-parse/pushes.jsonl';
  }

  getValidPushTypes() {
    return ['android', 'ios'];
  }

  send(body, installations) {
    const line = {
      time: new Date().toISOString(),
      data: body.data,
      installationIds: installations.map((i) => i.installationId),
    };
    fs.mkdirSync(path.dirname(this.logFile), { recursive: true });
    fs.appendFileSync(this.logFile, JSON.stringify(line) + '\n');
    return Promise.resolve(installations.map((i) => ({
      transmitted: true,
      device: { deviceToken: i.deviceToken, deviceType: i.deviceType },
    })));
  }
}

module.exports = LogPushAdapter;
