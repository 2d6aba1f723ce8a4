#!/usr/bin/env python3
"""Stand-in for the utility's customer portal server, which can't be had here: a small working
replacement serving the API the app's route strings name, from a JSON data file read at start.

Usage: python3 stubs/portal_server.py [data.json] [port]   (stubs/portal.json and 8080 by default)
"""
import http.cookies
import json
import re
import secrets
import sys
import urllib.parse
from datetime import datetime
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

DATA = json.load(open(sys.argv[1] if len(sys.argv) > 1 else __file__.replace("portal_server.py", "portal.json")))
SESSIONS = {}  # cookie value -> account name


def day(record):
    return datetime.strptime(record["date"], "%b %d, %Y")


def home_state(account):
    payments = account["payments"]
    scheduled = sorted((p for p in payments if p["status"] == "scheduled"), key=day)
    newest = max(account["statements"], key=day, default={})
    state = {k: account[k] for k in ("dueDate", "pastDue", "showPastDue", "depositBalance", "budgetType", "inWork", "accountStatus")}
    return dict(state, accountAmountDue=account["balance"],
                processingPaymentTotal=sum(p["amount"] for p in payments if p["status"] == "processing"),
                scheduledPaymentCount=len(scheduled), scheduledPaymentTotal=sum(p["amount"] for p in scheduled),
                scheduledPaymentDate=scheduled[0]["date"] if scheduled else None,
                statementFile=newest.get("file"), statementBalance=newest.get("amount", 0))


class Portal(BaseHTTPRequestHandler):
    def answer(self, code, body, kind="application/json", cookie=None):
        data = (json.dumps(body) if kind == "application/json" else body).encode()
        self.send_response(code)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(data)))
        if cookie:
            self.send_header("Set-Cookie", "session=%s; Path=/" % cookie)
        self.end_headers()
        self.wfile.write(data)

    def do_POST(self):
        if self.path != "/login":
            return self.answer(404, "Not found", "text/plain")
        form = urllib.parse.parse_qs(self.rfile.read(int(self.headers.get("Content-Length", 0))).decode())
        user = next((u for u in DATA["users"] if [u["username"]] == form.get("username")), None)
        if user is None or [user["password"]] != form.get("password"):
            return self.answer(401, "Wrong user name or password", "text/plain")
        name = user["accountName"]
        token = secrets.token_hex(16)
        SESSIONS[token] = name
        account = DATA["accounts"][name]
        self.answer(200, {"accountName": name, "config": DATA["config"],
                          "currentAccount": {k: account[k] for k in ("eft", "prepay", "externalPrepay")}}, cookie=token)

    def do_GET(self):
        match = re.fullmatch(r"/accounts/([^/]*)/(home-state|outage-status|autopay|payment-state|statements/(.+))", self.path)
        if not match:
            return self.answer(404, "Not found", "text/plain")
        cookie = http.cookies.SimpleCookie(self.headers.get("Cookie", "")).get("session")
        name, route, file = match.groups()
        if cookie is None or SESSIONS.get(cookie.value) != name:
            return self.answer(401, "Please log in", "text/plain")
        account = DATA["accounts"][name]
        if route == "home-state":
            self.answer(200, home_state(account))
        elif route == "outage-status":
            self.answer(200, {"status": "HAS_OUTAGE" if account["area"] in DATA["outageAreas"] else "NO_OUTAGE"})
        elif route == "autopay":
            self.answer(200, {"autopaySource": account["autopaySource"]})
        elif route == "payment-state":
            self.answer(200, "<form method='post'><p>Account %s</p><input name='amount' value='%.2f'>"
                             "<button>Pay</button></form>" % (name, account["balance"]), "text/html")
        else:
            statement = next((s for s in account["statements"] if s["file"] == urllib.parse.unquote(file)), None)
            if statement is None:
                return self.answer(404, "No such statement", "text/plain")
            self.answer(200, {"statementAmount": statement["amount"]})


if __name__ == "__main__":
    ThreadingHTTPServer(("localhost", int(sys.argv[2]) if len(sys.argv) > 2 else 8080), Portal).serve_forever()
