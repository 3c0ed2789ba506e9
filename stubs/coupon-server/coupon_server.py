"""Replacement of the coupon service that the app talks to, which can't be had here.

Serves over HTTPS on 127.0.0.1: GetAuthToken and DeleteToken on port 5010, /v3/reserve and
/v3/validate on port 5000, as the app calls them. Users come from users.txt, coupons from
coupons.txt; tokens and reservations live in memory. Requests are signed as the app signs them:
upper-case hex SHA-1 over the X-Liquid-Timestamp header, the request's fields and a secret.
"""
import argparse
import base64
import datetime
import hashlib
import json
import os
import secrets
import ssl
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

APP_SECRET = "YOUR_APP_SECRET"
HERE = os.path.dirname(os.path.abspath(__file__))

lock = threading.Lock()
users = {}
coupons = {}
tokens = {}
reservations = {}


def load(name):
    with open(os.path.join(HERE, name), encoding="utf-8") as f:
        return [line.split() for line in f if line.strip() and not line.startswith("#")]


def sha1(text):
    return hashlib.sha1(text.encode("utf-8")).hexdigest().upper()


class Refused(Exception):
    pass


class Handler(BaseHTTPRequestHandler):
    lifetime = 3600

    def do_GET(self):
        self.answer({5010: {"/json/reply/GetAuthToken": self.get_auth_token,
                            "/json/reply/DeleteToken": self.delete_token}})

    def do_POST(self):
        self.answer({5000: {"/v3/reserve": self.reserve, "/v3/validate": self.validate}})

    def answer(self, routes):
        route = routes.get(self.server.server_port, {}).get(self.path.split("?")[0])
        status, reply = 404, {"Error": "Not found"}
        if route:
            try:
                with lock:
                    status, reply = 200, route()
            except Refused as e:
                status, reply = int(e.args[0]), {"Error": e.args[1]}
            except (ValueError, KeyError, TypeError, AttributeError) as e:
                status, reply = 400, {"Error": "Bad request: %s" % e}
        body = json.dumps(reply).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def header(self, name):
        return self.headers.get(name) or ""

    def check_signature(self, signed):
        if self.header("X-Liquid-Signature") != sha1(signed):
            raise Refused(401, "Signature does not match")

    def session(self, live=True):
        session = tokens.get(self.header("X-Liquid-AuthToken"))
        if session is None or (live and session["expires"] < time.time()):
            raise Refused(401, "Token is not valid")
        return session

    def body(self):
        return json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or b"{}")

    def get_auth_token(self):
        self.check_signature(APP_SECRET + self.header("X-Liquid-Timestamp") + self.header("X-Liquid-Nonce"))
        auth = self.header("Authorization")
        name, _, password = (base64.b64decode(auth[6:]).decode("utf-8")
                             if auth.startswith("Basic ") else "").partition(":")
        if not name or users.get(name) != password:
            return {"Challenge": secrets.token_hex(16)}
        token, expires = secrets.token_hex(24), int(time.time()) + self.lifetime
        tokens[token] = {"user": name, "salt": secrets.token_hex(16), "expires": expires}
        expiration = datetime.datetime.fromtimestamp(expires, datetime.timezone.utc)
        return {"AuthToken": token, "Salt": tokens[token]["salt"],
                "Expiration": expiration.strftime("%Y-%m-%dT%H:%M:%S.0000000+0000")}

    def delete_token(self):
        session = self.session(live=False)
        self.check_signature(session["salt"] + self.header("X-Liquid-Timestamp") + self.header("X-Liquid-Nonce"))
        del tokens[self.header("X-Liquid-AuthToken")]
        return {"Result": "Token deleted"}

    def reserve(self):
        session, data = self.session(), self.body()
        codes = [c["UniqueCode"] for c in data["Codes"]]
        self.check_signature(self.header("X-Liquid-Timestamp") + str(data.get("StoreRef", ""))
                             + str(data.get("PosRef", "")) + str(data["TransRef"]) + "".join(codes)
                             + str(data.get("RetryCounter", "")) + session["salt"])
        today = datetime.date.today().isoformat()
        result = []
        for code in codes:
            coupon = coupons.get(code)
            if coupon is None:
                result.append({"UniqueCode": code, "RejectMessage": "Code is not valid."})
            elif coupon["expiry"] < today:
                result.append({"UniqueCode": code, "CouponExpires": coupon["expiry"]})
            elif coupon["uses"] <= 0:
                result.append({"UniqueCode": code, "RejectMessage": "Code is depleted."})
            else:
                coupon["uses"] -= 1
                reservation = secrets.token_hex(8)
                reservations[reservation] = {"code": code, "state": "Reserved"}
                result.append({"UniqueCode": code, "ReservationId": reservation,
                               "ExtParam": {"PLU": coupon["plu"]}})
        return {"Reservations": result}

    def validate(self):
        session, data = self.session(), self.body()
        validating = "Validations" in data
        items = data["Validations"] if validating else data["Cancellations"]
        items = items if isinstance(items, list) else [items]
        signed = "".join(str(i["ReservationId"]) + ("%.7f" % float(i.get("RebateValue", 0)) if validating else "")
                         for i in items)
        self.check_signature(self.header("X-Liquid-Timestamp") + str(data.get("RetryCount", "")) + signed
                             + str(data.get("TotalValue", "")) + session["salt"])
        ids = [str(i["ReservationId"]) for i in items]
        for reservation in ids:
            if reservations.get(reservation, {}).get("state") != "Reserved":
                raise Refused(409, "Reservation %s is not held" % reservation)
        for reservation in ids:
            reservations[reservation]["state"] = "Validated" if validating else "Cancelled"
            if not validating:
                coupons[reservations[reservation]["code"]]["uses"] += 1
        return {"Results": [{"ReservationId": r, "Status": reservations[r]["state"]} for r in ids]}


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--cert", required=True, help="PEM certificate for proxy.coupons.example")
    parser.add_argument("--key", required=True, help="its PEM private key")
    parser.add_argument("--token-lifetime", type=int, default=3600, help="seconds a token lives")
    args = parser.parse_args()
    Handler.lifetime = args.token_lifetime
    users.update({name: password for name, password in load("users.txt")})
    coupons.update({code: {"plu": plu, "uses": int(uses), "expiry": expiry}
                    for code, plu, uses, expiry in load("coupons.txt")})
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(args.cert, args.key)
    servers = [ThreadingHTTPServer(("127.0.0.1", port), Handler) for port in (5010, 5000)]
    for server in servers:
        server.socket = context.wrap_socket(server.socket, server_side=True)
        threading.Thread(target=server.serve_forever, daemon=True).start()
    print("coupon server listening on 127.0.0.1:5010 and :5000", flush=True)
    threading.Event().wait()


if __name__ == "__main__":
    main()
