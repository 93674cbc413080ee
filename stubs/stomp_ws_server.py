#!/usr/bin/env python3
"""Stand-in for the server side's STOMP-over-WebSocket endpoint, used to force-close a listener.

A small STOMP 1.2 server on WebSocket (any path), loopback only. It answers CONNECT with
CONNECTED (no heart-beats), keeps the SUBSCRIBEs of each connection and prints
"connected login=<login>" and "subscribed <destination>" for them. Each line read on stdin is
sent to every open connection as the message header of an ERROR frame, after which the
connection is closed, as the server side does when it force-closes a listener
(e.g. "CONNECTION_FORCED - RESTART: moved"). It does not route messages.

    python3 stubs/stomp_ws_server.py [--port P]     (port 0, the default, picks a free one)

Prints "listening on P" when ready.
"""
import argparse
import base64
import hashlib
import socket
import socketserver
import struct
import sys
import threading

GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11"
clients = set()
clients_lock = threading.Lock()


def say(text):
    print(text, flush=True)


def escape(value):
    return value.replace("\\", "\\\\").replace("\n", "\\n").replace(":", "\\c")


def unescape(value):
    out, i = [], 0
    while i < len(value):
        if value[i] == "\\" and i + 1 < len(value):
            out.append({"n": "\n", "c": ":", "\\": "\\", "r": "\r"}.get(value[i + 1], value[i + 1]))
            i += 2
        else:
            out.append(value[i])
            i += 1
    return "".join(out)


class Client(socketserver.BaseRequestHandler):
    def setup(self):
        self.lock = threading.Lock()
        self.subscriptions = {}

    def recv_exact(self, n):
        data = b""
        while len(data) < n:
            chunk = self.request.recv(n - len(data))
            if not chunk:
                raise EOFError
            data += chunk
        return data

    def send_ws(self, opcode, payload):
        header = bytes([0x80 | opcode])
        if len(payload) < 126:
            header += bytes([len(payload)])
        elif len(payload) < 65536:
            header += bytes([126]) + struct.pack("!H", len(payload))
        else:
            header += bytes([127]) + struct.pack("!Q", len(payload))
        with self.lock:
            self.request.sendall(header + payload)

    def send_stomp(self, command, headers, body=""):
        lines = [command] + ["%s:%s" % (k, escape(v)) for k, v in headers]
        self.send_ws(1, ("\n".join(lines) + "\n\n" + body + "\0").encode("utf-8"))

    def force_close(self, text):
        try:
            self.send_stomp("ERROR", [("message", text), ("content-type", "text/plain")], text)
            self.send_ws(8, struct.pack("!H", 1000))
            self.request.shutdown(socket.SHUT_RDWR)
        except OSError:
            pass

    def handshake(self):
        data = b""
        while b"\r\n\r\n" not in data:
            chunk = self.request.recv(4096)
            if not chunk:
                raise EOFError
            data += chunk
        headers = {}
        for line in data.decode("latin-1").split("\r\n")[1:]:
            if ":" in line:
                name, value = line.split(":", 1)
                headers[name.strip().lower()] = value.strip()
        accept = base64.b64encode(hashlib.sha1((headers["sec-websocket-key"] + GUID).encode()).digest()).decode()
        response = ("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                    "Sec-WebSocket-Accept: %s\r\n" % accept)
        offered = [p.strip() for p in headers.get("sec-websocket-protocol", "").split(",") if p.strip()]
        if offered:
            response += "Sec-WebSocket-Protocol: %s\r\n" % sorted(offered)[-1]
        self.request.sendall((response + "\r\n").encode("latin-1"))

    def read_message(self):
        """Returns the next text message (fragments joined), or None when the peer closes."""
        message = b""
        while True:
            first, second = self.recv_exact(2)
            opcode, length = first & 0x0F, second & 0x7F
            if length == 126:
                length = struct.unpack("!H", self.recv_exact(2))[0]
            elif length == 127:
                length = struct.unpack("!Q", self.recv_exact(8))[0]
            mask = self.recv_exact(4) if second & 0x80 else b"\0\0\0\0"
            payload = bytes(b ^ mask[i % 4] for i, b in enumerate(self.recv_exact(length)))
            if opcode == 8:
                self.send_ws(8, payload[:2])
                return None
            if opcode == 9:
                self.send_ws(10, payload)
                continue
            if opcode in (0, 1, 2):
                message += payload
                if first & 0x80:
                    return message.decode("utf-8")

    def handle(self):
        try:
            self.handshake()
            with clients_lock:
                clients.add(self)
            pending = ""
            while True:
                message = self.read_message()
                if message is None:
                    return
                pending += message
                while "\0" in pending:
                    frame, pending = pending.split("\0", 1)
                    self.on_frame(frame.lstrip("\r\n"))
        except (EOFError, OSError):
            pass
        finally:
            with clients_lock:
                clients.discard(self)

    def on_frame(self, frame):
        if not frame:
            return
        head, _, _body = frame.partition("\n\n")
        lines = head.split("\n")
        command, headers = lines[0].strip(), {}
        for line in lines[1:]:
            if ":" in line:
                name, value = line.split(":", 1)
                headers.setdefault(name, value if command in ("CONNECT", "STOMP") else unescape(value))
        if command in ("CONNECT", "STOMP"):
            self.send_stomp("CONNECTED", [("version", "1.2"), ("heart-beat", "0,0")])
            say("connected login=%s" % headers.get("login"))
        elif command == "SUBSCRIBE":
            self.subscriptions[headers.get("id")] = headers.get("destination")
            say("subscribed %s" % headers.get("destination"))
        elif command == "UNSUBSCRIBE":
            self.subscriptions.pop(headers.get("id"), None)
        elif command == "DISCONNECT" and "receipt" in headers:
            self.send_stomp("RECEIPT", [("receipt-id", headers["receipt"])])


class Server(socketserver.ThreadingTCPServer):
    daemon_threads = True
    allow_reuse_address = True


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--port", type=int, default=0)
    args = parser.parse_args()
    server = Server(("127.0.0.1", args.port), Client)
    threading.Thread(target=server.serve_forever, daemon=True).start()
    say("listening on %d" % server.server_address[1])
    for line in sys.stdin:
        text = line.rstrip("\n")
        with clients_lock:
            targets = list(clients)
        for client in targets:
            client.force_close(text)
        say("sent ERROR to %d connection(s)" % len(targets))
    server.shutdown()


if __name__ == "__main__":
    main()
