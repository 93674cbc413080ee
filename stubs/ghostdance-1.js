// Passcode-validation macro script for the endpoint stand-in tests: the API server stand-in serves
// this file (python3 stubs/api_server.py --macro-file stubs/ghostdance-1.js --macro-version V).
// It only logs the calls the endpoint places; the real script is not shipped.
const xapi = require('xapi');

xapi.event.on('OutgoingCallIndication', (event) => {
  console.log('outgoing call', event.CallId);
});
