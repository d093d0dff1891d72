# Stand-in for HiARLog's log server, which can't be had here: python3 stubs/log_server.py PORT
import json
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer


class LogServer(BaseHTTPRequestHandler):
    def do_POST(self):
        if self.path != "/log/upload":
            return self.send_error(404)
        body = json.loads(self.rfile.read(int(self.headers["Content-Length"])) or "{}")
        events = body.get("data") if isinstance(body, dict) else None
        if isinstance(events, list):
            for event in events:
                print("event", event.get("id"), json.dumps(event.get("log")), flush=True)
            answer = {"code": 200, "message": "%d events stored" % len(events)}
        else:
            answer = {"code": 400, "message": "no event list"}
        out = json.dumps(answer).encode()
        self.send_response(200)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(out)))
        self.end_headers()
        self.wfile.write(out)


HTTPServer(("127.0.0.1", int(sys.argv[1])), LogServer).serve_forever()
