#!/usr/bin/env python3
"""Stand-in for the app's backend: Python 3 standard library only, all state in memory.

    python3 stubs/backend.py [--port 8080] [--token-ttl 3600] [--version-code 1]

Listens on 127.0.0.1 and serves every endpoint the app calls, under the envelope
{code, message, data} (code 0 on success); /s/<token> answers the config text itself and
/download/yali-version.json plain JSON.

Two outside services are stand-ins:
- mail: the registration code is printed on stdout instead of being mailed;
- billing: orders stay unpaid. Only a test's own call marks one paid, in the same process:
  `import backend; backend.mark_paid(order_id)`. Paying extends the buyer's plan and credits
  the inviter's 20% rebate.
"""
import argparse
import json
import os
import secrets
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

GB = 1 << 30
DAY = 86400
TRIAL_SECONDS = DAY
TRIAL_BYTES = 2 * GB
PROMO_SECONDS = 2 * DAY
REBATE_PERCENT = 20
STATIC = os.path.join(os.path.dirname(os.path.abspath(__file__)), "static")

# The data the backend serves: plans (price in fen), promo bonus days, ads and the published version.
PLANS = [
    {"id": 1, "name": "月度套餐", "description": "适合日常使用", "price": 2500, "currency": "CNY",
     "billing_period": "monthly", "traffic_limit_bytes": 100 * GB, "device_limit": 3, "days": 30},
    {"id": 2, "name": "季度套餐", "description": "三个月更优惠", "price": 6800, "currency": "CNY",
     "billing_period": "quarterly", "traffic_limit_bytes": 300 * GB, "device_limit": 5, "days": 90},
    {"id": 3, "name": "年度套餐", "description": "全年畅享", "price": 22800, "currency": "CNY",
     "billing_period": "yearly", "traffic_limit_bytes": 0, "device_limit": 8, "days": 365},
]
PROMO_BONUS = {"monthly": 3, "quarterly": 10, "yearly": 30}
ADS = [
    {"title": "视频", "image": "ad-video.png"},
    {"title": "音乐", "image": "ad-music.png"},
]
VERSION = {"version_code": 1, "version_name": "1.0", "changelog": "修复已知问题", "force": False,
           "apk": "yali-latest.apk"}
NODES = [("香港 01", "hk1.nodes.invalid"), ("日本 01", "jp1.nodes.invalid"), ("美国 01", "us1.nodes.invalid")]

TOKEN_TTL = 3600
lock = threading.Lock()
codes = {}          # email -> code sent
users = {}          # email -> account
access_tokens = {}  # token -> (email, expires)
refresh_tokens = {}  # token -> email
sub_tokens = {}     # subscription token -> ("user", email) or ("trial", expires)
trial_devices = set()
orders = {}         # id -> order


class Refused(Exception):
    pass


def now():
    return int(time.time())


def fmt_time(ts):
    return time.strftime("%Y-%m-%d %H:%M:%S", time.localtime(ts)) if ts else ""


def new_user(email, password, inviter):
    return {"email": email, "password": password, "created": now(), "inviter": inviter,
            "invite_code": secrets.token_hex(3).upper(), "sub_token": secrets.token_hex(16),
            "expires": 0, "limit": 0, "used": 0, "trial": False,
            "available": 0, "pending": 0, "total_rebate": 0}


def issue_tokens(email):
    access = secrets.token_hex(16)
    access_tokens[access] = (email, now() + TOKEN_TTL)
    return access


def authed(headers):
    token = (headers.get("Authorization") or "").removeprefix("Bearer ").strip()
    email, expires = access_tokens.get(token, (None, 0))
    if email is None:
        raise Refused("token invalid")
    if expires <= now():
        raise Refused("token expired")
    return users[email]


def user_by_invite(code):
    return next((u for u in users.values() if u["invite_code"] == code), None)


def singbox_url(base, token):
    return f"{base}/s/{token}"


def config_for(token):
    nodes = [{"type": "shadowsocks", "tag": tag, "server": host, "server_port": 8388,
              "method": "aes-128-gcm", "password": token} for tag, host in NODES]
    return {
        "log": {"level": "warn"},
        "outbounds": [{"type": "selector", "tag": "proxy", "outbounds": [t for t, _ in NODES],
                       "default": NODES[0][0]}] + nodes + [{"type": "direct", "tag": "direct"}],
        "route": {"rules": [{"domain_suffix": ["cn"], "outbound": "direct"}], "final": "proxy"},
    }


def promo_for(user):
    ends = user["created"] + PROMO_SECONDS
    paid = any(o["email"] == user["email"] and o["paid"] for o in orders.values())
    return {"eligible": not paid and ends > now(), "ends_at_unix": ends,
            "bonus_monthly": PROMO_BONUS["monthly"], "bonus_quarterly": PROMO_BONUS["quarterly"],
            "bonus_yearly": PROMO_BONUS["yearly"]}


def mark_paid(order_id):
    """Billing stand-in: the only way an order becomes paid (a test's own call)."""
    with lock:
        order = orders[order_id]
        if order["paid"]:
            return
        user, plan = users[order["email"]], order["plan"]
        days = plan["days"] + (order["bonus_days"] if promo_for(user)["eligible"] else 0)
        order["paid"] = True
        user["expires"] = max(user["expires"], now()) + days * DAY
        user["limit"], user["trial"] = plan["traffic_limit_bytes"], False
        inviter = users.get(user["inviter"] or "")
        if inviter:
            rebate = plan["price"] * REBATE_PERCENT // 100
            inviter["available"] += rebate
            inviter["total_rebate"] += rebate


def handle(method, path, query, body, headers, base):
    """Returns the data of a successful call; raises Refused with the message otherwise."""
    if (method, path) == ("POST", "/api/v1/auth/send-code"):
        email = body.get("email", "").strip()
        if "@" not in email:
            raise Refused("邮箱格式不正确")
        if email in users:
            raise Refused("该邮箱已注册")
        codes[email] = f"{secrets.randbelow(1000000):06d}"
        print(f"[mail] verification code for {email}: {codes[email]}", flush=True)
        return {}
    if (method, path) == ("POST", "/api/v1/auth/register"):
        email, password = body.get("email", "").strip(), body.get("password", "")
        if email in users:
            raise Refused("该邮箱已注册")
        if not codes.get(email) or codes[email] != body.get("code"):
            raise Refused("验证码错误")
        if len(password) < 6:
            raise Refused("密码至少 6 位")
        inviter = None
        if body.get("invite_code"):
            inviter = user_by_invite(body["invite_code"].strip().upper())
            if inviter is None:
                raise Refused("邀请码不存在")
        del codes[email]
        users[email] = new_user(email, password, inviter and inviter["email"])
        sub_tokens[users[email]["sub_token"]] = ("user", email)
        return {}
    if (method, path) == ("POST", "/api/v1/auth/login"):
        user = users.get(body.get("email", "").strip())
        if user is None or user["password"] != body.get("password"):
            raise Refused("邮箱或密码错误")
        refresh = secrets.token_hex(16)
        refresh_tokens[refresh] = user["email"]
        return {"access_token": issue_tokens(user["email"]), "refresh_token": refresh}
    if (method, path) == ("POST", "/api/v1/auth/refresh"):
        email = refresh_tokens.get(body.get("refresh_token", ""))
        if email is None:
            raise Refused("refresh token invalid")
        return {"access_token": issue_tokens(email)}
    if (method, path) == ("POST", "/api/v1/trial"):
        device = body.get("device_id", "")
        if not device or device in trial_devices:
            raise Refused("该设备已领取过免费试用")
        trial_devices.add(device)
        token, expires = secrets.token_hex(16), now() + TRIAL_SECONDS
        sub_tokens[token] = ("trial", expires)
        return {"singbox_url": singbox_url(base, token), "expired_at": fmt_time(expires), "is_new": True}
    if (method, path) == ("POST", "/api/v1/trial/claim"):
        user, device = authed(headers), body.get("device_id", "")
        if user["trial"] or user["expires"] or not device or device in trial_devices:
            raise Refused("该账号或设备已领取过免费试用")
        trial_devices.add(device)
        user.update(trial=True, expires=now() + TRIAL_SECONDS, limit=TRIAL_BYTES)
        return {"singbox_url": singbox_url(base, user["sub_token"]), "expired_at": fmt_time(user["expires"]),
                "is_new": True}
    if (method, path) == ("GET", "/api/v1/subscription/token"):
        return {"token": authed(headers)["sub_token"]}
    if (method, path) == ("GET", "/api/v1/subscription"):
        user = authed(headers)
        status = "none" if not user["expires"] else "active" if user["expires"] > now() else "expired"
        remaining = max(user["limit"] - user["used"], 0) if user["limit"] else 0
        return {"status": status, "used_bytes": user["used"], "traffic_limit_bytes": user["limit"],
                "remaining_bytes": remaining, "expired_at": fmt_time(user["expires"])}
    if (method, path) == ("GET", "/api/v1/plans"):
        return [{k: v for k, v in p.items() if k != "days"} for p in PLANS]
    if (method, path) == ("GET", "/api/v1/promo"):
        return promo_for(authed(headers))
    if (method, path) == ("POST", "/api/v1/orders"):
        user = authed(headers)
        plan = next((p for p in PLANS if p["id"] == body.get("plan_id")), None)
        if plan is None:
            raise Refused("套餐不存在")
        order_id = len(orders) + 1
        bonus = PROMO_BONUS.get(plan["billing_period"], 0)
        orders[order_id] = {"id": order_id, "email": user["email"], "plan": plan, "paid": False, "bonus_days": bonus}
        return {"id": order_id}
    if method == "GET" and path.startswith("/api/v1/orders/") and path.endswith("/pay"):
        user = authed(headers)
        order = orders.get(int(path.split("/")[4]) if path.split("/")[4].isdigit() else 0)
        if order is None or order["email"] != user["email"]:
            raise Refused("订单不存在")
        channel = query.get("channel", [""])[0]
        if channel not in ("alipay", "wxpay"):
            raise Refused("不支持的支付方式")
        return {"pay_url": f"{base}/pay/{order['id']}?channel={channel}"}
    if (method, path) == ("GET", "/api/v1/wallet"):
        user = authed(headers)
        invited = sum(1 for u in users.values() if u["inviter"] == user["email"])
        return {"balance": user["available"] + user["pending"], "available": user["available"],
                "pending": user["pending"], "invite_code": user["invite_code"], "invited_count": invited,
                "total_rebate": user["total_rebate"]}
    if (method, path) == ("POST", "/api/v1/withdrawals"):
        user, amount = authed(headers), body.get("amount", 0)
        if not isinstance(amount, int) or amount <= 0:
            raise Refused("提现金额不正确")
        if amount > user["available"]:
            raise Refused("提现金额超过可提现余额")
        if body.get("method") not in ("alipay", "usdt") or not body.get("account", "").strip():
            raise Refused("请填写收款方式与账号")
        user["available"] -= amount
        user["pending"] += amount
        return {}
    if (method, path) == ("GET", "/api/v1/ads"):
        return [{"title": a["title"], "image_url": f"{base}/static/{a['image']}",
                 "link_url": f"{base}/apps/{i}"} for i, a in enumerate(ADS)]
    return None


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"  # keep-alive: every reply carries its Content-Length

    def reply(self, status, body, kind="application/json; charset=utf-8"):
        data = body if isinstance(body, bytes) else body.encode()
        self.send_response(status)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def serve(self, method):
        url = urlparse(self.path)
        base = f"http://{self.headers.get('Host') or '127.0.0.1'}"
        path = url.path
        if method == "GET" and path.startswith("/s/"):
            with lock:
                kind, value = sub_tokens.get(path[3:], (None, None))
                expires = users[value]["expires"] if kind == "user" else value
            if kind is None:
                return self.reply(404, "unknown subscription", "text/plain; charset=utf-8")
            if not expires or expires <= now():
                return self.reply(403, "subscription expired", "text/plain; charset=utf-8")
            return self.reply(200, json.dumps(config_for(path[3:]), ensure_ascii=False))
        if method == "GET" and path == "/download/yali-version.json":
            v = dict(VERSION, url=f"{base}/download/{VERSION['apk']}")
            return self.reply(200, json.dumps(v, ensure_ascii=False))
        if method == "GET" and path == f"/download/{VERSION['apk']}":
            return self.reply(200, b"PK\x03\x04 placeholder package " * 2048, "application/vnd.android.package-archive")
        if method == "GET" and path.startswith("/static/") and os.path.basename(path) in {a["image"] for a in ADS}:
            with open(os.path.join(STATIC, os.path.basename(path)), "rb") as f:
                return self.reply(200, f.read(), "image/png")
        if method == "GET" and (path.startswith("/apps/") or path.startswith("/pay/")):
            return self.reply(200, f"<html><body>{path} (stand-in page)</body></html>", "text/html; charset=utf-8")
        length = int(self.headers.get("Content-Length") or 0)
        try:
            body = json.loads(self.rfile.read(length) or b"{}")
        except ValueError:
            body = {}
        try:
            with lock:
                data = handle(method, path, parse_qs(url.query), body, self.headers, base)
            if data is None:
                return self.reply(404, json.dumps({"code": 404, "message": "not found", "data": None}))
            self.reply(200, json.dumps({"code": 0, "message": "ok", "data": data}, ensure_ascii=False))
        except Refused as e:
            self.reply(200, json.dumps({"code": 1, "message": str(e), "data": None}, ensure_ascii=False))

    def do_GET(self):
        self.serve("GET")

    def do_POST(self):
        self.serve("POST")


def main():
    global TOKEN_TTL
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--port", type=int, default=8080)
    parser.add_argument("--token-ttl", type=int, default=TOKEN_TTL, help="access token lifetime, seconds")
    parser.add_argument("--version-code", type=int, default=VERSION["version_code"], help="published version")
    args = parser.parse_args()
    TOKEN_TTL = args.token_ttl
    VERSION["version_code"] = args.version_code
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print(f"backend stand-in on http://127.0.0.1:{server.server_port}", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
