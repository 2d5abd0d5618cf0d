#!/usr/bin/env python3
"""Stand-in for Salesforce's partner SOAP API (the web service force-wsc's PartnerConnection calls), for the
Salesforce connection (ConnectForce) tests and by-hand runs. It answers the calls ConnectForce makes: login,
describeGlobal, describeSObject, query and queryMore, at http://HOST:PORT/services/Soap/u/<version> (point the
connection's auth.endpoint there). The sObjects and their records come from local data files, one DIR/<Name>.json
per sObject:

    {"fields": [{"name": "Id", "type": "id", "length": 18, "byteLength": 18}, ...], "records": [{"Id": "001...", ...}]}

A query is parsed and run against those records: SELECT f1, f2 FROM Object [WHERE cond] [LIMIT n], where cond joins
comparisons `field op value` (=, !=, <>, <, <=, >, >=, LIKE with %) with AND / OR (AND first, no parentheses); values are
'text', numbers, true/false, null and date or dateTime literals. Anything else is answered with a MALFORMED_QUERY
fault. Results come in batches of --batch-size records; the rest is fetched with queryMore and the query locator.

    python3 stubs/salesforce/sfstub.py --port 8443 --data DIR [--host 127.0.0.1] [--user U --password P] [--batch-size 2]
"""
import argparse
import gzip
import json
import os
import re
import threading
import uuid
import xml.etree.ElementTree as ET
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from xml.sax.saxutils import escape

SOAP = "http://schemas.xmlsoap.org/soap/envelope/"
PARTNER = "urn:partner.soap.sforce.com"
ENVELOPE = ('<?xml version="1.0" encoding="UTF-8"?><soapenv:Envelope xmlns:soapenv="' + SOAP + '" xmlns="' + PARTNER + '"'
            ' xmlns:sf="urn:sobject.partner.soap.sforce.com" xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance">'
            '<soapenv:Body>%s</soapenv:Body></soapenv:Envelope>')


class Fault(Exception):
    def __init__(self, code, message):
        super().__init__(message)
        self.code = code


def load_objects(folder):
    objects = {}
    for name in sorted(os.listdir(folder)):
        if name.endswith(".json"):
            with open(os.path.join(folder, name), encoding="utf-8") as f:
                objects[name[:-5]] = json.load(f)
    return objects


# ---- SOQL: the subset described above ----

TOKEN = re.compile(r"\s*(?:(?P<str>'(?:[^'\\]|\\.)*')|(?P<op><=|>=|!=|<>|=|<|>)|(?P<comma>,)|(?P<word>[A-Za-z0-9_.:+\-%]+))")


def tokens(text):
    pos, out = 0, []
    text = text.strip()
    while pos < len(text):
        m = TOKEN.match(text, pos)
        if not m or m.end() == pos:
            raise Fault("MALFORMED_QUERY", "unexpected text at: " + text[pos:])
        kind = m.lastgroup
        out.append((kind, m.group(kind)))
        pos = m.end()
    return out


def literal(kind, text):
    if kind == "str":
        return text[1:-1].replace("\\'", "'").replace("\\\\", "\\")
    low = text.lower()
    if low == "null":
        return None
    if low in ("true", "false"):
        return low == "true"
    if re.fullmatch(r"-?\d+(\.\d+)?", text):
        return float(text)
    if re.fullmatch(r"\d{4}-\d{2}-\d{2}(T\d{2}:\d{2}:\d{2}(\.\d+)?(Z|[+-]\d{2}:\d{2}))?", text):
        return text
    raise Fault("MALFORMED_QUERY", "unknown value: " + text)


def parse_query(soql, objects):
    t = tokens(soql)
    if not t or t[0][1].lower() != "select":
        raise Fault("MALFORMED_QUERY", "a query starts with SELECT")
    i, fields = 1, []
    while True:
        if i >= len(t) or t[i][0] != "word":
            raise Fault("MALFORMED_QUERY", "field name expected")
        fields.append(t[i][1])
        i += 1
        if i < len(t) and t[i][0] == "comma":
            i += 1
            continue
        break
    if i >= len(t) or t[i][1].lower() != "from" or i + 1 >= len(t):
        raise Fault("MALFORMED_QUERY", "FROM expected")
    name = t[i + 1][1]
    i += 2
    obj = next((k for k in objects if k.lower() == name.lower()), None)
    if obj is None:
        raise Fault("INVALID_TYPE", "sObject type '%s' is not supported." % name)
    known = {f["name"].lower(): f["name"] for f in objects[obj]["fields"]}
    for f in fields:
        if f.lower() not in known:
            raise Fault("INVALID_FIELD", "No such column '%s' on entity '%s'." % (f, obj))
    where, limit = [], None  # where: list of OR-groups, each a list of (field, op, value)
    if i < len(t) and t[i][1].lower() == "where":
        i += 1
        group = []
        while True:
            if i + 2 >= len(t):
                raise Fault("MALFORMED_QUERY", "incomplete condition")
            f, op, v = t[i], t[i + 1], t[i + 2]
            opname = op[1].lower() if op[0] in ("op", "word") else None
            if f[0] != "word" or f[1].lower() not in known or opname not in ("=", "!=", "<>", "<", "<=", ">", ">=", "like"):
                raise Fault("MALFORMED_QUERY", "bad condition near: " + " ".join(x[1] for x in t[i:i + 3]))
            group.append((known[f[1].lower()], opname, literal(v[0], v[1])))
            i += 3
            if i < len(t) and t[i][1].lower() == "and":
                i += 1
            elif i < len(t) and t[i][1].lower() == "or":
                where.append(group)
                group = []
                i += 1
            else:
                break
        where.append(group)
    if i < len(t) and t[i][1].lower() == "limit":
        if i + 1 >= len(t) or not t[i + 1][1].isdigit():
            raise Fault("MALFORMED_QUERY", "LIMIT takes a number")
        limit = int(t[i + 1][1])
        i += 2
    if i != len(t):
        raise Fault("MALFORMED_QUERY", "unexpected token: '%s'" % t[i][1])
    return obj, [known[f.lower()] for f in fields], where, limit


def compare(value, op, wanted):
    if op == "like":
        pattern = "^" + ".*".join(re.escape(p) for p in str(wanted).split("%")) + "$"
        return value is not None and re.match(pattern, str(value), re.I) is not None
    if wanted is None or value is None:
        same = value is None and wanted is None
        return same if op == "=" else (not same if op in ("!=", "<>") else False)
    if isinstance(wanted, bool):
        value = str(value).lower() == "true"
    elif isinstance(wanted, float):
        value = float(value)
    else:
        value, wanted = str(value), str(wanted)
        if op not in ("=", "!=", "<>"):  # dates and dateTimes compare as text in the same zone
            value, wanted = value.replace("+00:00", "Z"), wanted.replace("+00:00", "Z")
    return {"=": value == wanted, "!=": value != wanted, "<>": value != wanted, "<": value < wanted,
            "<=": value <= wanted, ">": value > wanted, ">=": value >= wanted}[op]


def run_query(objects, soql):
    obj, fields, where, limit = parse_query(soql, objects)
    rows = [r for r in objects[obj]["records"]
            if not where or any(all(compare(r.get(f), op, v) for f, op, v in g) for g in where)]
    return obj, fields, rows[:limit] if limit is not None else rows


# ---- SOAP answers ----

def value_xml(name, value):
    if value is None:
        return '<sf:%s xsi:nil="true"/>' % name
    if isinstance(value, bool):
        value = "true" if value else "false"
    return "<sf:%s>%s</sf:%s>" % (name, escape(str(value)), name)


def record_xml(obj, fields, record):
    head = "<sf:type>%s</sf:type>" % obj + (value_xml("Id", record.get("Id")) if "Id" in record else "")
    return '<records xsi:type="sf:sObject">' + head + "".join(value_xml(f, record.get(f)) for f in fields) + "</records>"


class Service:
    def __init__(self, objects, user, password, batch_size, base_url):
        self.objects, self.user, self.password, self.batch = objects, user, password, batch_size
        self.base_url = base_url
        self.sessions = set()
        self.cursors = {}
        self.lock = threading.Lock()

    def result_page(self, locator, obj, fields, rows, start):
        page = rows[start:start + self.batch]
        done = start + self.batch >= len(rows)
        with self.lock:
            if done:
                self.cursors.pop(locator, None)
            else:
                self.cursors[locator] = (obj, fields, rows, start + self.batch)
        loc = '<queryLocator xsi:nil="true"/>' if done else "<queryLocator>%s-%d</queryLocator>" % (locator, start + self.batch)
        return ("<result><done>%s</done>%s%s<size>%d</size></result>"
                % ("true" if done else "false", loc, "".join(record_xml(obj, fields, r) for r in page), len(rows)))

    def call(self, operation, body, session):
        if operation == "login":
            user, password = body.findtext("{%s}username" % PARTNER), body.findtext("{%s}password" % PARTNER)
            if (self.user is not None and user != self.user) or (self.password is not None and password != self.password):
                raise Fault("INVALID_LOGIN", "Invalid username, password, security token; or user locked out.")
            sid = uuid.uuid4().hex
            with self.lock:
                self.sessions.add(sid)
            url = self.base_url + "/00D000000000001"
            return ("<loginResponse><result><metadataServerUrl>%s</metadataServerUrl><passwordExpired>false</passwordExpired>"
                    "<sandbox>true</sandbox><serverUrl>%s</serverUrl><sessionId>%s</sessionId><userId>005000000000001</userId>"
                    "<userInfo><userName>%s</userName></userInfo></result></loginResponse>" % (url, url, sid, escape(user or "")))
        if session not in self.sessions:
            raise Fault("INVALID_SESSION_ID", "Invalid Session ID found in SessionHeader: Illegal Session")
        if operation == "describeGlobal":
            sobjects = "".join("<sobjects><label>%s</label><name>%s</name><queryable>true</queryable></sobjects>" % (n, n) for n in self.objects)
            return ("<describeGlobalResponse><result><encoding>UTF-8</encoding><maxBatchSize>200</maxBatchSize>%s</result>"
                    "</describeGlobalResponse>" % sobjects)
        if operation == "describeSObject":
            name = body.findtext("{%s}sObjectType" % PARTNER) or ""
            obj = next((k for k in self.objects if k.lower() == name.lower()), None)
            if obj is None:
                raise Fault("INVALID_TYPE", "sObject type '%s' is not supported." % name)
            fields = "".join(
                "<fields><byteLength>%d</byteLength><label>%s</label><length>%d</length><name>%s</name><nillable>true</nillable>"
                "<precision>%d</precision><scale>%d</scale><type>%s</type></fields>"
                % (f.get("byteLength", 0), f["name"], f.get("length", 0), f["name"], f.get("precision", 0), f.get("scale", 0), f["type"])
                for f in self.objects[obj]["fields"])
            return ("<describeSObjectResponse><result>%s<label>%s</label><name>%s</name><queryable>true</queryable></result>"
                    "</describeSObjectResponse>" % (fields, obj, obj))
        if operation == "query":
            obj, fields, rows = run_query(self.objects, body.findtext("{%s}queryString" % PARTNER) or "")
            return "<queryResponse>%s</queryResponse>" % self.result_page(uuid.uuid4().hex, obj, fields, rows, 0)
        if operation == "queryMore":
            locator = (body.findtext("{%s}queryLocator" % PARTNER) or "").rsplit("-", 1)[0]
            with self.lock:
                cursor = self.cursors.get(locator)
            if cursor is None:
                raise Fault("INVALID_QUERY_LOCATOR", "invalid query locator")
            return "<queryMoreResponse>%s</queryMoreResponse>" % self.result_page(locator, *cursor)
        raise Fault("UNKNOWN_OPERATION", "operation not served by this stand-in: " + operation)


def handler(service):
    class Handler(BaseHTTPRequestHandler):
        protocol_version = "HTTP/1.1"

        def read_body(self):
            if self.headers.get("Transfer-Encoding", "").lower() == "chunked":
                data = b""
                while True:
                    size = int(self.rfile.readline().strip().split(b";")[0], 16)
                    if size == 0:
                        self.rfile.readline()
                        break
                    data += self.rfile.read(size)
                    self.rfile.readline()
            else:
                data = self.rfile.read(int(self.headers.get("Content-Length", 0)))
            if self.headers.get("Content-Encoding", "").lower() == "gzip":
                data = gzip.decompress(data)
            return data

        def answer(self, status, xml):
            data = (ENVELOPE % xml).encode("utf-8")
            self.send_response(status)
            self.send_header("Content-Type", "text/xml; charset=utf-8")
            self.send_header("Content-Length", str(len(data)))
            self.end_headers()
            self.wfile.write(data)

        def do_POST(self):
            try:
                if not re.match(r"^/services/Soap/u/[0-9.]+(/.*)?$", self.path):
                    raise Fault("INVALID_URL", "no service at " + self.path)
                envelope = ET.fromstring(self.read_body())
                body = envelope.find("{%s}Body" % SOAP)
                call = list(body)[0]
                session = envelope.findtext(".//{%s}SessionHeader/{%s}sessionId" % (PARTNER, PARTNER))
                operation = call.tag.split("}")[-1]
                self.answer(200, service.call(operation, call, session))
            except Fault as f:
                self.answer(500, "<soapenv:Fault><faultcode>sf:%s</faultcode><faultstring>%s: %s</faultstring></soapenv:Fault>"
                            % (f.code, f.code, escape(str(f))))
            except Exception as e:  # a request the stand-in cannot read
                self.answer(500, "<soapenv:Fault><faultcode>soapenv:Client</faultcode><faultstring>%s</faultstring></soapenv:Fault>"
                            % escape(repr(e)))

        def log_message(self, fmt, *args):
            pass

    return Handler


def main():
    p = argparse.ArgumentParser(description="Salesforce partner SOAP API stand-in")
    p.add_argument("--host", default="127.0.0.1")
    p.add_argument("--port", type=int, required=True)
    p.add_argument("--data", required=True, help="folder of <sObject>.json files")
    p.add_argument("--user")
    p.add_argument("--password")
    p.add_argument("--batch-size", type=int, default=2)
    p.add_argument("--api-version", default="62.0")
    a = p.parse_args()
    base = "http://%s:%d/services/Soap/u/%s" % (a.host, a.port, a.api_version)
    server = ThreadingHTTPServer((a.host, a.port), handler(Service(load_objects(a.data), a.user, a.password, a.batch_size, base)))
    print("Salesforce stand-in at %s" % base, flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
