#!/usr/bin/env python3
"""Stand-in for the API server the listener service talks to (for tests and manual runs).

Serves, under the root path /api/, only what the service calls:
  POST /api/auth/oauth                       OAuth grants (JSON body):
       client_credentials: HTTP basic auth must be --user/--password; needs client_id.
       refresh_token:      a refresh token this server issued.
       Answers {"access_token", "token_type", "expires_in", "refresh_token", "scope"}.
  GET  /api/macros/{file}                    {"version": --macro-version, "script": text of --macro-file}
  POST /api/listenerservices/{id}/logs?email=E
       saves the body (a zip) as {id}-{n}.zip under --upload-dir and prints "upload <path> email=<E>".
The last two take basic auth (--user/--password) or "Authorization: Bearer <access token it issued>".

With --rabbitmqctl every issued access token becomes the broker password of user
"listener_service;<client_id>" (rabbitmqctl add_user or change_password, then set_permissions on "/"),
against the node given by --rabbitmq-node if any. rabbitmqctl runs with this process's environment,
so HOME decides the Erlang cookie: for a node of stubs/rabbitmq.sh start DIR ..., run this with HOME=DIR
and --rabbitmq-node "$(cat DIR/nodename)".

Usage: python3 stubs/api_server.py --port P --user U --password W [--macro-version V] [--macro-file F]
           [--upload-dir D] [--expires-in SECONDS] [--rabbitmqctl] [--rabbitmq-node NAME]
Prints "listening on <port>" when ready (port 0 picks a free port). Listens on 127.0.0.1 only.
"""
import argparse
import json
import os
import re
import secrets
import subprocess
import sys
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

from stub_http import basic_auth_ok, read_body

ROOT = "/api/"


class State:
    def __init__(self, args):
        self.args = args
        self.lock = threading.Lock()
        self.access_tokens = {}   # token -> (client_id, expiry time)
        self.refresh_tokens = {}  # token -> client_id
        self.uploads = 0

    def issue(self, client_id, refresh_token=None):
        access_token = secrets.token_urlsafe(32)
        if refresh_token is None:
            refresh_token = secrets.token_urlsafe(32)
        if self.args.rabbitmqctl:
            set_broker_password(self.args.rabbitmq_node, "listener_service;" + client_id, access_token)
        with self.lock:
            self.access_tokens[access_token] = (client_id, time.time() + self.args.expires_in)
            self.refresh_tokens[refresh_token] = client_id
        return {"access_token": access_token, "token_type": "bearer", "expires_in": self.args.expires_in,
                "refresh_token": refresh_token, "scope": "listener_service"}

    def valid_access_token(self, token):
        with self.lock:
            entry = self.access_tokens.get(token)
        return entry is not None and entry[1] > time.time()


def rabbitmqctl(node, *args):
    # Debian's /usr/sbin/rabbitmqctl switches to the rabbitmq user (and its cookie) when run as root.
    program = "/usr/lib/rabbitmq/bin/rabbitmqctl"
    command = [program if os.path.exists(program) else "rabbitmqctl"] + (["-n", node] if node else []) + list(args)
    return subprocess.run(command, capture_output=True, text=True, timeout=120)


def set_broker_password(node, user, password):
    result = rabbitmqctl(node, "add_user", user, password)
    if result.returncode != 0:
        result = rabbitmqctl(node, "change_password", user, password)
        if result.returncode != 0:
            raise RuntimeError("rabbitmqctl failed: " + result.stdout + result.stderr)
    result = rabbitmqctl(node, "set_permissions", "-p", "/", user, ".*", ".*", ".*")
    if result.returncode != 0:
        raise RuntimeError("rabbitmqctl failed: " + result.stdout + result.stderr)


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    state = None

    def send_json(self, status, body):
        data = json.dumps(body).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def authorized(self):
        header = self.headers.get("Authorization", "")
        if header.lower().startswith("bearer "):
            return self.state.valid_access_token(header[7:].strip())
        return basic_auth_ok(self.headers, self.state.args.user, self.state.args.password)

    def do_GET(self):
        path = urlsplit(self.path).path
        match = re.fullmatch(re.escape(ROOT) + r"macros/([^/]+)", path)
        if not match:
            return self.send_json(404, {"error": "not found"})
        if not self.authorized():
            return self.send_json(401, {"error": "unauthorized"})
        if not self.state.args.macro_file:
            return self.send_json(404, {"error": "no macro " + match.group(1)})
        with open(self.state.args.macro_file, encoding="utf-8") as f:
            script = f.read()
        self.send_json(200, {"version": self.state.args.macro_version, "script": script})

    def do_POST(self):
        url = urlsplit(self.path)
        body = read_body(self)
        if url.path == ROOT + "auth/oauth":
            return self.oauth(body)
        match = re.fullmatch(re.escape(ROOT) + r"listenerservices/([^/]+)/logs", url.path)
        if not match:
            return self.send_json(404, {"error": "not found"})
        if not self.authorized():
            return self.send_json(401, {"error": "unauthorized"})
        email = parse_qs(url.query).get("email", [""])[0]
        if not email:
            return self.send_json(400, {"error": "email is required"})
        with self.state.lock:
            self.state.uploads += 1
            number = self.state.uploads
        target = os.path.join(self.state.args.upload_dir, "%s-%d.zip" % (match.group(1), number))
        with open(target, "wb") as f:
            f.write(body)
        print("upload %s email=%s" % (target, email), flush=True)
        self.send_json(200, {"file": os.path.basename(target), "email": email, "size": len(body)})

    def oauth(self, body):
        try:
            request = json.loads(body or b"{}")
        except ValueError:
            return self.send_json(400, {"error": "invalid_request"})
        grant = request.get("grant_type")
        try:
            if grant == "client_credentials":
                if not basic_auth_ok(self.headers, self.state.args.user, self.state.args.password):
                    return self.send_json(401, {"error": "invalid_client"})
                if not request.get("client_id"):
                    return self.send_json(400, {"error": "invalid_request", "error_description": "client_id"})
                return self.send_json(200, self.state.issue(request["client_id"]))
            if grant == "refresh_token":
                refresh_token = request.get("refresh_token")
                with self.state.lock:
                    client_id = self.state.refresh_tokens.get(refresh_token)
                if client_id is None:
                    return self.send_json(400, {"error": "invalid_grant"})
                return self.send_json(200, self.state.issue(client_id, refresh_token))
        except (RuntimeError, OSError, subprocess.SubprocessError) as e:
            return self.send_json(500, {"error": str(e)})
        self.send_json(400, {"error": "unsupported_grant_type"})


def main():
    parser = argparse.ArgumentParser(description="API server stand-in")
    parser.add_argument("--port", type=int, default=0)
    parser.add_argument("--user", required=True)
    parser.add_argument("--password", required=True)
    parser.add_argument("--macro-version", default="1")
    parser.add_argument("--macro-file")
    parser.add_argument("--upload-dir", default=".")
    parser.add_argument("--expires-in", type=int, default=3600)
    parser.add_argument("--rabbitmqctl", action="store_true")
    parser.add_argument("--rabbitmq-node")
    args = parser.parse_args()
    os.makedirs(args.upload_dir, exist_ok=True)
    Handler.state = State(args)
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    server.daemon_threads = True
    print("listening on %d" % server.server_address[1], flush=True)
    server.serve_forever()


if __name__ == "__main__":
    sys.exit(main())
