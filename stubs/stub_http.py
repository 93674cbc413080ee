"""Helpers shared by the HTTP stand-ins of stubs/ (api_server.py, cisco_endpoint.py, exchange_server.py):
reading a request body and checking HTTP basic credentials. Not a stand-in itself; the stand-ins import it
from their own directory.
"""
import base64


def read_body(handler):
    """The body of the request a BaseHTTPRequestHandler is handling, sent with Content-Length or chunked."""
    if "chunked" not in handler.headers.get("Transfer-Encoding", "").lower():
        return handler.rfile.read(int(handler.headers.get("Content-Length") or 0))
    body = b""
    while True:
        size = int(handler.rfile.readline().split(b";")[0].strip(), 16)
        if size == 0:
            # Trailer lines, up to the empty line that ends the body.
            while handler.rfile.readline() not in (b"\r\n", b"\n", b""):
                pass
            return body
        body += handler.rfile.read(size)
        handler.rfile.readline()


def basic_auth_ok(headers, user, password):
    """True when the Authorization header carries HTTP basic credentials equal to user and password."""
    header = headers.get("Authorization", "")
    if not header.lower().startswith("basic "):
        return False
    try:
        given_user, _, given_password = base64.b64decode(header[6:].strip(), validate=True).decode().partition(":")
    except ValueError:
        return False
    return given_user == user and given_password == password
