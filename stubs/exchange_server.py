#!/usr/bin/env python3
"""Exchange server stand-in for -DautodiscoverExchange and -DtestExchange.

HTTPS (a self-signed certificate for localhost that it makes with openssl at start) serving:
  POST /autodiscover/autodiscover.xml  POX autodiscover: answers the EMailAddress of the request
                                       with an EXCH protocol whose EwsUrl is this server's
                                       /EWS/Exchange.asmx (as the client addressed it);
  POST /EWS/Exchange.asmx              SOAP: GetFolder of the "calendar" distinguished folder.
Every request must carry HTTP basic credentials equal to --user and --password, else 401.

    python3 stubs/exchange_server.py [--port 443] --user U --password W

Prints "listening on PORT" when ready (port 0 picks a free one); stops on SIGTERM.
"""
import argparse
import base64
import http.server
import os
import signal
import ssl
import subprocess
import sys
import tempfile
import uuid
import xml.etree.ElementTree as ET

from stub_http import basic_auth_ok, read_body

AUTODISCOVER_RESPONSE_NS = "http://schemas.microsoft.com/exchange/autodiscover/responseschema/2006"
OUTLOOK_RESPONSE_NS = "http://schemas.microsoft.com/exchange/autodiscover/outlook/responseschema/2006a"
SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/"
MESSAGES_NS = "http://schemas.microsoft.com/exchange/services/2006/messages"
TYPES_NS = "http://schemas.microsoft.com/exchange/services/2006/types"

args = None
calendar_folder_id = base64.b64encode(uuid.uuid4().bytes).decode()


def local(tag):
    return tag.rsplit("}", 1)[-1]


class Handler(http.server.BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def send(self, status, body=b"", content_type="text/xml; charset=utf-8", headers=()):
        self.send_response(status)
        for name, value in headers:
            self.send_header(name, value)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_POST(self):
        body = read_body(self)
        path = self.path.split("?", 1)[0].lower()
        if path not in ("/autodiscover/autodiscover.xml", "/ews/exchange.asmx"):
            return self.send(404, b"not found", "text/plain")
        if not basic_auth_ok(self.headers, args.user, args.password):
            return self.send(401, b"unauthorized", "text/plain",
                             [("WWW-Authenticate", 'Basic realm="exchange"')])
        try:
            request = ET.fromstring(body)
        except ET.ParseError:
            return self.send(400, b"bad xml", "text/plain")
        if path.startswith("/autodiscover"):
            self.autodiscover(request)
        else:
            self.ews(request)

    def autodiscover(self, request):
        email = next((e.text for e in request.iter() if local(e.tag) == "EMailAddress"), None)
        if not email:
            return self.send(400, b"no EMailAddress", "text/plain")
        ews_url = "https://%s/EWS/Exchange.asmx" % self.headers.get("Host", "localhost")
        root = ET.Element("{%s}Autodiscover" % AUTODISCOVER_RESPONSE_NS)
        response = ET.SubElement(root, "{%s}Response" % OUTLOOK_RESPONSE_NS)
        user = ET.SubElement(response, "{%s}User" % OUTLOOK_RESPONSE_NS)
        ET.SubElement(user, "{%s}AutoDiscoverSMTPAddress" % OUTLOOK_RESPONSE_NS).text = email
        account = ET.SubElement(response, "{%s}Account" % OUTLOOK_RESPONSE_NS)
        ET.SubElement(account, "{%s}AccountType" % OUTLOOK_RESPONSE_NS).text = "email"
        ET.SubElement(account, "{%s}Action" % OUTLOOK_RESPONSE_NS).text = "settings"
        protocol = ET.SubElement(account, "{%s}Protocol" % OUTLOOK_RESPONSE_NS)
        ET.SubElement(protocol, "{%s}Type" % OUTLOOK_RESPONSE_NS).text = "EXCH"
        ET.SubElement(protocol, "{%s}EwsUrl" % OUTLOOK_RESPONSE_NS).text = ews_url
        self.send(200, ET.tostring(root, encoding="utf-8"))

    def ews(self, request):
        get_folder = next((e for e in request.iter() if local(e.tag) == "GetFolder"), None)
        if get_folder is None:
            return self.send(500, b"only GetFolder is served", "text/plain")
        folder_ids = [e.get("Id") for e in get_folder.iter() if local(e.tag) == "DistinguishedFolderId"]
        envelope = ET.Element("{%s}Envelope" % SOAP_NS)
        soap_body = ET.SubElement(envelope, "{%s}Body" % SOAP_NS)
        response = ET.SubElement(soap_body, "{%s}GetFolderResponse" % MESSAGES_NS)
        messages = ET.SubElement(response, "{%s}ResponseMessages" % MESSAGES_NS)
        for folder_id in folder_ids:
            found = folder_id == "calendar"
            message = ET.SubElement(messages, "{%s}GetFolderResponseMessage" % MESSAGES_NS,
                                    ResponseClass="Success" if found else "Error")
            ET.SubElement(message, "{%s}ResponseCode" % MESSAGES_NS).text = \
                "NoError" if found else "ErrorFolderNotFound"
            if found:
                folders = ET.SubElement(message, "{%s}Folders" % MESSAGES_NS)
                folder = ET.SubElement(folders, "{%s}CalendarFolder" % TYPES_NS)
                ET.SubElement(folder, "{%s}FolderId" % TYPES_NS, Id=calendar_folder_id, ChangeKey="1")
        self.send(200, ET.tostring(envelope, encoding="utf-8"))

    def log_message(self, fmt, *a):
        sys.stderr.write("%s\n" % (fmt % a))


def main():
    global args
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--port", type=int, default=443)
    parser.add_argument("--user", required=True)
    parser.add_argument("--password", required=True)
    args = parser.parse_args()

    with tempfile.TemporaryDirectory() as tmp:
        cert, key = os.path.join(tmp, "cert.pem"), os.path.join(tmp, "key.pem")
        subprocess.run(["openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "2",
                        "-subj", "/CN=localhost", "-keyout", key, "-out", cert],
                       check=True, stdout=subprocess.DEVNULL, stderr=subprocess.DEVNULL)
        context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
        context.load_cert_chain(cert, key)
    server = http.server.ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    server.socket = context.wrap_socket(server.socket, server_side=True)
    signal.signal(signal.SIGTERM, lambda *_: sys.exit(0))
    print("listening on %d" % server.server_address[1], flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
