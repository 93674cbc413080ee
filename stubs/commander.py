#!/usr/bin/env python3
"""Commander stand-in: plays the server side that sends a command to a listener service through
the broker and prints the reply.

It speaks plain AMQP 0-9-1 itself (Python's standard library has no AMQP client): it declares an
exclusive reply queue, binds it to the listener exchange with its own name as routing key,
publishes the JSON body to the exchange with the topic as routing key, reply-to set to the queue
and a fresh correlation id, then prints the body of the reply that carries that correlation id.

    python3 stubs/commander.py --port P --user U --password W --topic LISTENER_ID.HelloRequest
        [--host 127.0.0.1] [--exchange 'U$catalyst.listener'] [--body '{"timestamp":1}'] [--timeout 10]

Exit status: 0 with the reply printed, 1 when no reply came in time, 2 when the broker closed the
connection (its close text is printed on stderr).
"""
import argparse
import socket
import struct
import sys
import time
import uuid

FRAME_METHOD, FRAME_HEADER, FRAME_BODY, FRAME_HEARTBEAT = 1, 2, 3, 8
FRAME_END = b"\xce"


def shortstr(text):
    data = text.encode("utf-8")
    return struct.pack("B", len(data)) + data


def longstr(data):
    return struct.pack(">I", len(data)) + data


EMPTY_TABLE = struct.pack(">I", 0)


# Asks the broker to answer a failed login with a close frame instead of just dropping the socket.
CLIENT_PROPERTIES = longstr(shortstr("capabilities") + b"F"
                            + longstr(shortstr("authentication_failure_close") + b"t\x01"))


class Closed(Exception):
    pass


class Connection:
    def __init__(self, host, port, timeout):
        self.sock = socket.create_connection((host, port), timeout=timeout)
        self.buffer = b""

    def send_frame(self, frame_type, channel, payload):
        self.sock.sendall(struct.pack(">BHI", frame_type, channel, len(payload)) + payload + FRAME_END)

    def send_method(self, channel, class_id, method_id, args=b""):
        self.send_frame(FRAME_METHOD, channel, struct.pack(">HH", class_id, method_id) + args)

    def read_exact(self, count):
        while len(self.buffer) < count:
            chunk = self.sock.recv(65536)
            if not chunk:
                raise Closed("connection closed by broker")
            self.buffer += chunk
        data, self.buffer = self.buffer[:count], self.buffer[count:]
        return data

    def read_frame(self):
        """Returns (type, channel, payload), skipping heartbeats; raises Closed on Connection.Close."""
        while True:
            frame_type, channel, size = struct.unpack(">BHI", self.read_exact(7))
            payload = self.read_exact(size)
            if self.read_exact(1) != FRAME_END:
                raise Closed("bad frame end")
            if frame_type == FRAME_HEARTBEAT:
                continue
            if frame_type == FRAME_METHOD and payload[:4] in (b"\x00\x0a\x00\x32", b"\x00\x14\x00\x28"):
                # Connection.Close or Channel.Close: reply code, reply text.
                code = struct.unpack(">H", payload[4:6])[0]
                text = payload[7:7 + payload[6]].decode("utf-8", "replace")
                raise Closed("%d %s" % (code, text))
            return frame_type, channel, payload

    def expect(self, class_id, method_id):
        while True:
            frame_type, _, payload = self.read_frame()
            if frame_type == FRAME_METHOD and struct.unpack(">HH", payload[:4]) == (class_id, method_id):
                return payload[4:]


def read_shortstr(data, pos):
    size = data[pos]
    return data[pos + 1:pos + 1 + size].decode("utf-8"), pos + 1 + size


def correlation_id_of(header):
    """Reads the correlation id from a content header payload (class, weight, size, flags, props)."""
    flags = struct.unpack(">H", header[12:14])[0]
    pos = 14
    # Properties in order, bit 15 first: content-type, content-encoding, headers, delivery-mode,
    # priority, correlation-id.
    for bit, kind in ((15, "s"), (14, "s"), (13, "t"), (12, "o"), (11, "o"), (10, "s")):
        if not flags & (1 << bit):
            continue
        if bit == 10:
            return read_shortstr(header, pos)[0]
        if kind == "s":
            pos = read_shortstr(header, pos)[1]
        elif kind == "t":
            pos += 4 + struct.unpack(">I", header[pos:pos + 4])[0]
        else:
            pos += 1
    return None


def run(args):
    exchange = args.exchange if args.exchange is not None else args.user + "$catalyst.listener"
    conn = Connection(args.host, args.port, args.timeout)
    conn.sock.sendall(b"AMQP\x00\x00\x09\x01")
    conn.expect(10, 10)  # Start
    conn.send_method(0, 10, 11, CLIENT_PROPERTIES + shortstr("PLAIN")
                     + longstr(("\0%s\0%s" % (args.user, args.password)).encode("utf-8")) + shortstr("en_US"))
    tune = conn.expect(10, 30)
    channel_max, frame_max = struct.unpack(">HI", tune[:6])
    conn.send_method(0, 10, 31, struct.pack(">HIH", channel_max, frame_max, 0))
    conn.send_method(0, 10, 40, shortstr("/") + shortstr("") + b"\x00")
    conn.expect(10, 41)
    conn.send_method(1, 20, 10, shortstr(""))
    conn.expect(20, 11)
    # Queue.Declare: server-named, exclusive, auto-delete.
    conn.send_method(1, 50, 10, struct.pack(">H", 0) + shortstr("") + struct.pack("B", 0b01100) + EMPTY_TABLE)
    queue = read_shortstr(conn.expect(50, 11), 0)[0]
    conn.send_method(1, 50, 20, struct.pack(">H", 0) + shortstr(queue) + shortstr(exchange) + shortstr(queue)
                     + b"\x00" + EMPTY_TABLE)
    conn.expect(50, 21)
    # Basic.Consume with no-ack.
    conn.send_method(1, 60, 20, struct.pack(">H", 0) + shortstr(queue) + shortstr("") + struct.pack("B", 0b10)
                     + EMPTY_TABLE)
    conn.expect(60, 21)

    correlation_id = str(uuid.uuid4())
    body = args.body.encode("utf-8")
    conn.send_method(1, 60, 40, struct.pack(">H", 0) + shortstr(exchange) + shortstr(args.topic) + b"\x00")
    flags = (1 << 15) | (1 << 10) | (1 << 9)
    conn.send_frame(FRAME_HEADER, 1, struct.pack(">HHQH", 60, 0, len(body), flags)
                    + shortstr("application/json") + shortstr(correlation_id) + shortstr(queue))
    conn.send_frame(FRAME_BODY, 1, body)

    deadline = time.time() + args.timeout
    while True:
        remaining = deadline - time.time()
        if remaining <= 0:
            raise socket.timeout()
        conn.sock.settimeout(remaining)
        frame_type, _, payload = conn.read_frame()
        if frame_type != FRAME_METHOD or struct.unpack(">HH", payload[:4]) != (60, 60):
            continue
        _, _, header = conn.read_frame()
        size = struct.unpack(">Q", header[4:12])[0]
        reply = b""
        while len(reply) < size:
            reply += conn.read_frame()[2]
        if correlation_id_of(header) == correlation_id:
            print(reply.decode("utf-8"))
            sys.stdout.flush()
            conn.send_method(0, 10, 50, struct.pack(">H", 200) + shortstr("done") + struct.pack(">HH", 0, 0))
            conn.sock.close()
            return 0


def main():
    parser = argparse.ArgumentParser(description="Send a command to a listener service and print the reply.")
    parser.add_argument("--host", default="127.0.0.1")
    parser.add_argument("--port", type=int, required=True)
    parser.add_argument("--user", required=True)
    parser.add_argument("--password", required=True)
    parser.add_argument("--topic", required=True, help="<listenerServiceId>.<command class simple name>")
    parser.add_argument("--exchange", help="default: <user>$catalyst.listener")
    parser.add_argument("--body", default="{}", help="the command as JSON")
    parser.add_argument("--timeout", type=float, default=10.0, help="seconds to wait for the reply")
    args = parser.parse_args()
    try:
        return run(args)
    except socket.timeout:
        print("no reply within %s s" % args.timeout, file=sys.stderr)
        return 1
    except Closed as e:
        print("broker closed the connection: %s" % e, file=sys.stderr)
        return 2


if __name__ == "__main__":
    sys.exit(main())
