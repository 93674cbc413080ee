#!/usr/bin/env python3
"""Stand-in for a Cisco/Tandberg video endpoint's HTTP XML API (for tests and manual runs).

Answers, from its own state and with HTTP basic authentication:
  GET  /getxml?location=/Status, /Configuration, /Bookings or a path below them (the subtree)
  GET  /status.xml                    the whole status document
  POST /putxml                        an xCommand or xConfiguration document
  POST /bookingsputxml                a bookings document, kept until the next one
A dial makes a call (with the id of the booking whose number was dialled), a disconnect ends it,
mute commands set the microphone state, macros are saved, activated, renamed and removed, the
HTTP client allow list and trusted CA list grow as commands add to them. Commands the flavour does
not know get an empty <Command/> answer.

Flavours (--flavour): CE (no namespace, apiVersion attribute, macros and HTTP client), TC (CUIL 2.0
namespace) and F (CUIL 1.0 namespace, mute in the configuration, ended calls stay as Disconnected).

  python3 stubs/cisco_endpoint.py --port 0 --flavour CE [--user admin --password secret]
      [--api-version 4] [--macros-mode On] [--http-client On] [--allowed-host EXPR ...]
      [--empty-getxml-status]
Prints "listening on PORT" when ready (port 0 picks a free one). Binds 127.0.0.1 only.
--empty-getxml-status answers /getxml?location=/Status with an empty body, as some firmwares do.
"""
import argparse
import hashlib
import ssl
import sys
import threading
import xml.etree.ElementTree as ET
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

from stub_http import basic_auth_ok, read_body

NAMESPACES = {"CE": None, "TC": "http://www.tandberg.com/XML/CUIL/2.0", "F": "http://www.tandberg.no/XML/CUIL/1.0"}
SYSTEMS = {
    "CE": ("Cisco Webex Room Kit", "ce9.15.0.8ddbc8f", "2021-05-12"),
    "TC": ("Cisco TelePresence SX20", "TC7.3.21.7bd2f7e", "2019-11-28"),
    "F": ("TANDBERG Codec", "F9.3.1", "2012-04-12"),
}
DISCONNECT = {"CE": "Call Disconnect", "TC": "Call DisconnectAll", "F": "ConferenceDisconnect"}


class Endpoint:
    def __init__(self, args):
        self.flavour = args.flavour
        self.api_version = args.api_version
        self.lock = threading.Lock()
        self.calls = []  # dicts: id, number, protocol, booking, status
        self.muted = False
        self.macros = {}  # name -> {"active": bool, "content": str}, in insertion order
        self.macros_mode = args.macros_mode
        self.http_client_mode = args.http_client
        self.allowed_hosts = list(args.allowed_host)
        self.cas = []  # dicts: fingerprint, subject, pem
        self.bookings = ET.Element("Bookings")
        self.restarts = 0

    # --- documents -------------------------------------------------------------------------

    def _root(self, tag):
        root = ET.Element(tag)
        ns = NAMESPACES[self.flavour]
        if ns:
            root.set("xmlns", ns)
        return root

    def status(self):
        root = self._root("Status")
        if self.flavour == "CE":
            root.set("apiVersion", str(self.api_version))
            root.set("product", "Cisco Codec")
        product, version, date = SYSTEMS[self.flavour]
        unit = sub(root, "SystemUnit")
        sub(unit, "ProductId", product)
        software = sub(unit, "Software")
        sub(software, "Version", version)
        sub(software, "ReleaseDate", date)
        if self.flavour != "F":
            sub(sub(sub(root, "Audio"), "Microphones"), "Mute", "On" if self.muted else "Off")
        conference = sub(root, "Conference")
        for call in self.calls:
            el = sub(root, "Call")
            el.set("item", str(call["id"]))
            el.set("status", call["status"])
            sub(el, "RemoteNumber", call["number"])
            sub(el, "Protocol", call["protocol"] or "Auto")
            if call["status"] != "Disconnected" and call["booking"]:
                site = sub(conference, "Call" if self.flavour == "CE" else "Site")
                site.set("item", str(call["id"]))
                sub(site, "BookingId", call["booking"])
        return root

    def configuration(self):
        root = self._root("Configuration")
        if self.flavour == "F":
            sub(sub(sub(root, "Audio"), "Microphones"), "Mode", "Off" if self.muted else "On")
        if self.flavour == "CE":
            sub(sub(root, "Macros"), "Mode", self.macros_mode)
            sub(sub(root, "HttpClient"), "Mode", self.http_client_mode)
        return root

    def getxml(self, location):
        parts = [p for p in location.split("/") if p]
        if not parts:
            return None
        whole = {"Status": self.status, "Configuration": self.configuration,
                 "Bookings": lambda: self.bookings}.get(parts[0])
        if whole is None:
            return None
        root = whole()
        node = root
        for part in parts[1:]:  # keep only the branch along the path
            keep = [c for c in node if c.tag == part]
            for child in list(node):
                if child not in keep:
                    node.remove(child)
            if not keep:
                break
            node = keep[0]
        return root

    # --- commands --------------------------------------------------------------------------

    def command(self, doc):
        if doc.tag == "Configuration":
            return self.configure(doc)
        if doc.tag != "Command":
            return ET.Element("Command")
        target = next((e for e in doc.iter() if e.get("command") == "True"), None)
        if target is None:
            return ET.Element("Command")
        path, node = [], target
        parents = {c: p for p in doc.iter() for c in p}
        while node is not doc:
            path.insert(0, node.tag)
            node = parents[node]
        name = " ".join(path)
        args = {c.tag: (c.text or "") for c in target}
        handler = self.handlers().get(name)
        response = ET.Element("Command")
        if handler is not None:
            handler(response, args)
        return response

    def handlers(self):
        h = {"Dial": self.dial, DISCONNECT[self.flavour]: self.disconnect}
        if self.flavour != "F":
            h["Audio Microphones Mute"] = lambda r, a: self.set_mute(r, True)
            h["Audio Microphones Unmute"] = lambda r, a: self.set_mute(r, False)
        if self.flavour == "CE":
            h.update({
                "Macros Macro Get": self.macro_get,
                "Macros Macro Save": self.macro_save,
                "Macros Macro Activate": lambda r, a: self.macro_activate(r, a, True),
                "Macros Macro Deactivate": lambda r, a: self.macro_activate(r, a, False),
                "Macros Macro Rename": self.macro_rename,
                "Macros Macro Remove": self.macro_remove,
                "Macros Runtime Restart": self.runtime_restart,
                "HttpClient Allow Hostname List": self.hostname_list,
                "HttpClient Allow Hostname Add": self.hostname_add,
                "Security Certificates CA Show": self.ca_show,
                "Security Certificates CA Add": self.ca_add,
            })
        return h

    def configure(self, doc):
        path, node = [], doc
        while len(node):
            node = node[0]
            path.append(node.tag)
        value = (node.text or "").strip()
        name = " ".join(path)
        response = ET.Element("Configuration")
        if self.flavour == "F" and name == "Audio Microphones Mode" and value in ("On", "Off"):
            self.muted = value == "Off"
        elif self.flavour == "CE" and name == "HttpClient Mode" and value in ("On", "Off"):
            self.http_client_mode = value
        elif self.flavour == "CE" and name == "Macros Mode" and value in ("On", "Off"):
            self.macros_mode = value
        else:
            result(response, "Configuration", "Error", "No match on address expression")
        return response

    def dial(self, response, args):
        number = args.get("Number", "")
        if not number:
            result(response, "Dial", "Error", "Missing Number")
            return
        booking = next((b.findtext("Id") for b in self.bookings
                        if b.findtext("Dial/Number") == number), None)
        call = {"id": len(self.calls) + 1, "number": number, "protocol": args.get("Protocol"),
                "booking": booking, "status": "Synced" if self.flavour == "F" else "Connected"}
        self.calls.append(call)
        el = result(response, "Dial", "OK")
        sub(el, "CallId", str(call["id"]))

    def disconnect(self, response, args):
        if self.flavour == "F":
            for call in self.calls:
                call["status"] = "Disconnected"
        else:
            self.calls = []
        result(response, "Disconnect", "OK")

    def set_mute(self, response, muted):
        self.muted = muted
        result(response, "Mute" if muted else "Unmute", "OK")

    def macro_get(self, response, args):
        el = result(response, "MacroGet", "OK")
        for i, (name, macro) in enumerate(self.macros.items(), 1):
            m = sub(el, "Macro")
            m.set("item", str(i))
            sub(m, "Name", name)
            sub(m, "Active", "True" if macro["active"] else "False")
            if args.get("Content") == "True":
                sub(m, "Content", macro["content"])

    def macro_save(self, response, args):
        name = args.get("Name", "")
        if name in self.macros and args.get("Overwrite") != "True":
            result(response, "MacroSave", "Error", "Macro already exists")
            return
        old = self.macros.get(name, {"active": False})
        self.macros[name] = {"active": old["active"], "content": args.get("body", "")}
        result(response, "MacroSave", "OK")

    def macro_activate(self, response, args, active):
        macro = self.macros.get(args.get("Name", ""))
        if macro is None:
            result(response, "MacroActivate", "Error", "No such macro")
            return
        macro["active"] = active
        result(response, "MacroActivate", "OK")

    def macro_rename(self, response, args):
        name, new_name = args.get("Name", ""), args.get("NewName", "")
        if name not in self.macros or (new_name in self.macros and args.get("Overwrite") != "True"):
            result(response, "MacroRename", "Error", "Cannot rename macro")
            return
        macro = self.macros.pop(name)
        self.macros[new_name] = macro
        result(response, "MacroRename", "OK")

    def macro_remove(self, response, args):
        if self.macros.pop(args.get("Name", ""), None) is None:
            result(response, "MacroRemove", "Error", "No such macro")
            return
        result(response, "MacroRemove", "OK")

    def runtime_restart(self, response, args):
        self.restarts += 1
        result(response, "RuntimeRestart", "OK")

    def hostname_list(self, response, args):
        if self.http_client_mode != "On":
            result(response, "HostnameList", "Error", "Http use disabled")
            return
        el = result(response, "HostnameList", "OK")
        for i, expression in enumerate(self.allowed_hosts, 1):
            host = sub(el, "HostName")
            host.set("item", str(i))
            sub(host, "Expression", expression)

    def hostname_add(self, response, args):
        self.allowed_hosts.append(args.get("Expression", ""))
        result(response, "HostnameAdd", "OK")

    def ca_show(self, response, args):
        el = result(response, "CAShow", "OK")
        for i, ca in enumerate(self.cas, 1):
            details = sub(el, "Details")
            details.set("item", str(i))
            sub(details, "Fingerprint", ca["fingerprint"])

    def ca_add(self, response, args):
        try:
            der = ssl.PEM_cert_to_DER_cert(args.get("body", "").strip() + "\n")
        except ValueError as e:
            result(response, "CAAdd", "Error", "Invalid certificate: %s" % e)
            return
        fingerprint = hashlib.sha1(der).hexdigest()
        if all(ca["fingerprint"] != fingerprint for ca in self.cas):
            self.cas.append({"fingerprint": fingerprint, "pem": args["body"]})
        result(response, "CAAdd", "OK")


def sub(parent, tag, text=None):
    el = ET.SubElement(parent, tag)
    if text is not None:
        el.text = text
    return el


def result(response, name, status, reason=None):
    el = sub(response, name + "Result")
    el.set("status", status)
    if reason:
        sub(el, "Reason", reason)
    return el


class Handler(BaseHTTPRequestHandler):
    endpoint = None
    user = None
    password = None
    empty_getxml_status = False

    def log_message(self, fmt, *args):
        sys.stderr.write("cisco_endpoint: " + (fmt % args) + "\n")

    def _authorised(self):
        if basic_auth_ok(self.headers, self.user, self.password):
            return True
        self.send_response(401)
        self.send_header("WWW-Authenticate", 'Basic realm="endpoint"')
        self.send_header("Content-Length", "0")
        self.end_headers()
        return False

    def _reply(self, element, status=200):
        body = b"" if element is None else ET.tostring(element, encoding="utf-8", xml_declaration=True)
        self.send_response(status)
        self.send_header("Content-Type", "text/xml; charset=UTF-8")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        if not self._authorised():
            return
        url = urlparse(self.path)
        with self.endpoint.lock:
            if url.path == "/status.xml":
                self._reply(self.endpoint.status())
            elif url.path == "/getxml":
                location = parse_qs(url.query).get("location", [""])[0]
                if self.empty_getxml_status and location.strip("/") == "Status":
                    self._reply(None)
                    return
                doc = self.endpoint.getxml(location)
                if doc is None:
                    self._reply(None, 404)
                else:
                    self._reply(doc)
            else:
                self._reply(None, 404)

    def do_POST(self):
        if not self._authorised():
            return
        try:
            doc = ET.fromstring(read_body(self))
        except (ET.ParseError, ValueError):
            self._reply(None, 400)
            return
        path = urlparse(self.path).path
        with self.endpoint.lock:
            if path == "/putxml":
                self._reply(self.endpoint.command(doc))
            elif path == "/bookingsputxml" and doc.tag == "Bookings":
                self.endpoint.bookings = doc
                response = ET.Element("Bookings")
                response.set("status", "OK")
                self._reply(response)
            else:
                self._reply(None, 404)


def main():
    parser = argparse.ArgumentParser(description="Cisco/Tandberg endpoint stand-in")
    parser.add_argument("--port", type=int, default=0)
    parser.add_argument("--flavour", choices=sorted(NAMESPACES), default="CE")
    parser.add_argument("--user", default="admin")
    parser.add_argument("--password", default="")
    parser.add_argument("--api-version", type=int, default=4)
    parser.add_argument("--macros-mode", choices=("On", "Off"), default="On")
    parser.add_argument("--http-client", choices=("On", "Off"), default="On")
    parser.add_argument("--allowed-host", action="append", default=[])
    parser.add_argument("--empty-getxml-status", action="store_true")
    args = parser.parse_args()

    Handler.endpoint = Endpoint(args)
    Handler.user, Handler.password = args.user, args.password
    Handler.empty_getxml_status = args.empty_getxml_status
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print("listening on %d" % server.server_address[1], flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
