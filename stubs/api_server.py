"""Stand-in for the VPN provider's HTTP API, its miniapp API and the app update endpoints.

The real servers can't be had here; this program was written from the app's callers
(server list, connect, account status, device name, Telegram binding, updates) and keeps
its state in memory. Python standard library only.

Usage: python3 stubs/api_server.py --port 18080 [--host 127.0.0.1] [--ping-port 443]
                                   [--update-file PATH]
"""
import argparse
import datetime
import hashlib
import json
import os
import secrets
import shutil
import signal
import socket
import sys
import tempfile
import threading
import time
import uuid
import zipfile
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

PLAN_RANK = {"trial": 0, "standard": 1, "premium": 2}
MAX_BYTES = 10 * 1024 ** 3
TRIAL_DAYS = 7
TOKEN_TTL = 600
REALITY_PUBLIC_KEY = "nS3uQ6vLw2xY4zA7bC9dE1fG5hJ8kM0pR2tV6wX3yZ4"


class ApiError(Exception):
    def __init__(self, status, body):
        super().__init__(body.get("error"))
        self.status, self.body = status, body


def iso(ts):
    return datetime.datetime.fromtimestamp(ts, datetime.timezone.utc).strftime("%Y-%m-%dT%H:%M:%SZ")


def make_servers(host):
    return [
        {"id": "fi-1", "name": "Финляндия – 1", "description": "Хельсинки", "country_code": "FI",
         "flag": "🇫🇮", "type": "direct", "tags": ["default"], "required_plan_id": "trial", "ip": host},
        {"id": "nl-1", "name": "Нидерланды – 1", "description": "Амстердам", "country_code": "NL",
         "flag": "🇳🇱", "type": "direct", "tags": [], "ip": ""},
        {"id": "de-1", "name": "Германия – 1", "description": "Франкфурт", "country_code": "DE",
         "flag": "🇩🇪", "type": "direct", "tags": ["standard"], "ip": "127.0.0.2"},
        {"id": "wl-1", "name": "Обход белых списков", "description": "Для мобильных сетей", "country_code": "RU",
         "flag": "🇷🇺", "type": "relay", "tags": ["whitelist"], "required_plan_id": "premium", "ip": host},
    ]


def required_plan(server):
    if server.get("required_plan_id"):
        return server["required_plan_id"]
    tags = server.get("tags", [])
    if "premium" in tags or "whitelist" in tags:
        return "premium"
    if "standard" in tags:
        return "standard"
    return "trial"


def make_update_file():
    """A small real zip archive (> 256 KB) standing in for the update package."""
    path = os.path.join(tempfile.mkdtemp(prefix="api-stand-in-"), "update.apk")
    data = bytes((i * 31 + (i >> 8)) & 0xFF for i in range(300000))
    manifest = ('<?xml version="1.0" encoding="utf-8"?>\n'
                '<manifest package="com.aldefen.app" android:versionCode="2" android:versionName="1.1"/>\n')
    with zipfile.ZipFile(path, "w", zipfile.ZIP_STORED) as z:
        for name, content in (("AndroidManifest.xml", manifest), ("assets/payload.bin", data)):
            z.writestr(zipfile.ZipInfo(name, date_time=(2024, 1, 1, 0, 0, 0)), content)
    return path


class State:
    def __init__(self, host, update_file):
        self.lock = threading.Lock()
        self.host = host
        self.servers = make_servers(host)
        self.update_file = update_file
        with open(update_file, "rb") as f:
            self.update_sha256 = hashlib.sha256(f.read()).hexdigest()
        self.reset()

    def reset(self):
        self.devices, self.tokens, self.sha_override = {}, {}, None

    def device(self, device_id):
        if not device_id:
            raise ApiError(400, {"error": "bad_request", "message": "device_id обязателен"})
        dev = self.devices.get(device_id)
        if dev is None:
            dev = {"name": "Android", "uuid": str(uuid.uuid4()), "server_id": None, "tg_linked": False,
                   "tg_user": None, "used_bytes": 0, "enabled": True, "limit_forced": False,
                   "first_seen": time.time()}
            self.devices[device_id] = dev
        return dev

    def status(self, dev):
        used = dev["used_bytes"]
        return {"active": True, "enabled": dev["enabled"], "expires_at": iso(dev["first_seen"] + TRIAL_DAYS * 86400),
                "plan_id": "trial", "used_bytes": used, "max_bytes": MAX_BYTES,
                "remaining_bytes": max(0, MAX_BYTES - used),
                "limit_reached": used >= MAX_BYTES or dev["limit_forced"],
                "traffic_updated_at": iso(time.time()), "balance_rub": 0.0, "monthly_charge_rub": 0,
                "device_name": dev["name"]}

    def config(self, server, dev):
        addr = server["ip"] or self.host
        short_id = hashlib.sha256(dev["uuid"].encode()).hexdigest()[:8]
        return {
            "log": {"level": "info", "timestamp": True},
            "dns": {"servers": [
                {"tag": "dns-remote", "address": "https://1.1.1.1/dns-query", "detour": "vless-reality"},
                {"tag": "dns-direct", "address": "tls://8.8.8.8", "detour": "direct"},
                {"tag": "dns-local", "address": "local"},
                {"tag": "dns-block", "address": "rcode://success"}],
                "rules": [{"outbound": "any", "server": "dns-local"},
                          {"domain_suffix": ["ru"], "server": "dns-direct"}],
                "final": "dns-remote"},
            "inbounds": [{"type": "tun", "tag": "tun-in", "inet4_address": "172.19.0.1/30",
                          "auto_route": True, "stack": "system"}],
            "outbounds": [
                {"type": "vless", "tag": "vless-reality", "server": addr, "server_port": 443,
                 "uuid": dev["uuid"], "flow": "xtls-rprx-vision", "packet_encoding": "xudp",
                 "tls": {"enabled": True, "server_name": "www.example.com",
                         "utls": {"enabled": True, "fingerprint": "chrome"},
                         "reality": {"enabled": True, "public_key": REALITY_PUBLIC_KEY, "short_id": short_id},
                         "fragment": True, "record_fragment": True}},
                {"type": "urltest", "tag": "best-tcp", "outbounds": ["vless-reality"],
                 "url": "https://www.gstatic.com/generate_204", "interval": "3m"},
                {"type": "direct", "tag": "direct"},
                {"type": "dns", "tag": "dns-out"}],
            "route": {"auto_detect_interface": True,
                      "rules": [{"protocol": "dns", "outbound": "dns-out"},
                                {"port": 53, "outbound": "dns-out"},
                                {"ip_is_private": True, "outbound": "direct"}],
                      "final": "vless-reality"},
        }

    # --- endpoint logic (called with the lock held) ---

    def connect(self, body):
        sid = body.get("server_id")
        server = next((s for s in self.servers if s["id"] == sid), None)
        if server is None:
            raise ApiError(404, {"error": "server_not_found", "message": "Сервер не найден", "server_id": sid})
        dev = self.device(body.get("device_id"))
        st = self.status(dev)
        if not dev["enabled"]:
            raise ApiError(403, {"error": "account_disabled", "message": "Аккаунт отключён",
                                 "current_plan": "trial", "server_id": sid})
        if st["limit_reached"]:
            raise ApiError(403, {"error": "traffic_limit", "message": "Лимит трафика исчерпан",
                                 "current_plan": "trial", "server_id": sid})
        plan = required_plan(server)
        if PLAN_RANK.get(plan, 2) > PLAN_RANK["trial"]:
            raise ApiError(403, {"error": "plan_required",
                                 "message": "Сервер «%s» доступен на тарифе %s" % (server["name"], plan),
                                 "required_plan": plan, "current_plan": "trial", "server_id": sid})
        dev["server_id"] = sid
        return {"server_id": sid, "singbox_config": self.config(server, dev)}

    def device_name(self, body):
        dev = self.device(body.get("device_id"))
        name = body.get("name")
        name = name.strip() if isinstance(name, str) else ""
        if not name or len(name) > 64:
            raise ApiError(400, {"error": "invalid_name", "message": "Имя устройства должно быть от 1 до 64 символов"})
        dev["name"] = name
        return {"ok": True, "name": name}

    def bind_token(self, body):
        token = secrets.token_urlsafe(16)
        self.tokens[token] = {"tg_user": str(body.get("tg_user", "")), "expires": time.time() + TOKEN_TTL, "used": False}
        return {"token": token, "link": "aldefen://bind?token=" + token}

    def bind(self, body):
        tok = self.tokens.get(body.get("token") or "")
        if tok is None or tok["used"] or tok["expires"] < time.time():
            raise ApiError(400, {"error": "invalid_token", "message": "Ссылка привязки недействительна или устарела"})
        dev = self.device(body.get("device_id"))
        tok["used"] = True
        dev["tg_linked"], dev["tg_user"] = True, tok["tg_user"]
        return {"ok": True}

    def test_account(self, body):
        dev = self.device(body.get("device_id"))
        if "used_bytes" in body:
            dev["used_bytes"] = max(0, int(body["used_bytes"]))
        if "enabled" in body:
            dev["enabled"] = bool(body["enabled"])
        if "limit_reached" in body:
            dev["limit_forced"] = bool(body["limit_reached"])
        return self.status(dev)

    def latest(self):
        return {"version_code": 2, "version_name": "1.1", "changelog": "Исправления и улучшения",
                "apk_size": os.path.getsize(self.update_file),
                "apk_sha256": self.sha_override or self.update_sha256}


def make_handler(state):
    class Handler(BaseHTTPRequestHandler):
        protocol_version = "HTTP/1.1"

        def log_message(self, fmt, *args):
            pass

        def send_json(self, status, obj):
            data = json.dumps(obj, ensure_ascii=False).encode("utf-8")
            self.send_response(status)
            self.send_header("Content-Type", "application/json; charset=utf-8")
            self.send_header("Content-Length", str(len(data)))
            self.end_headers()
            self.wfile.write(data)

        def read_body(self):
            length = int(self.headers.get("Content-Length") or 0)
            raw = self.rfile.read(length) if length else b""
            try:
                body = json.loads(raw.decode("utf-8") or "{}")
            except (ValueError, UnicodeDecodeError):
                raise ApiError(400, {"error": "invalid_json", "message": "Некорректный JSON"})
            if not isinstance(body, dict):
                raise ApiError(400, {"error": "invalid_json", "message": "Ожидался JSON-объект"})
            return body

        def send_download(self):
            with open(state.update_file, "rb") as f:
                data = f.read()
            self.send_response(200)
            self.send_header("Content-Type", "application/vnd.android.package-archive")
            self.send_header("Content-Length", str(len(data)))
            self.end_headers()
            self.wfile.write(data)

        def do_GET(self):
            self.dispatch("GET")

        def do_POST(self):
            self.dispatch("POST")

        def dispatch(self, method):
            url = urlsplit(self.path)
            path = url.path.rstrip("/") or "/"
            q = {k: v[0] for k, v in parse_qs(url.query).items()}
            try:
                body = self.read_body() if method == "POST" else {}
                if method == "GET" and path == "/api/app/download":
                    return self.send_download()
                with state.lock:
                    result = self.route(method, path, q, body)
                if result is None:
                    raise ApiError(404, {"error": "not_found", "message": "Неизвестный адрес: " + path})
                self.send_json(200, result)
            except ApiError as e:
                self.send_json(e.status, e.body)
            except (ValueError, TypeError) as e:
                self.send_json(400, {"error": "bad_request", "message": str(e)})

        def route(self, method, path, q, body):
            if method == "GET":
                if path == "/api/servers":
                    return {"servers": state.servers}
                if path == "/api/config-version":
                    return {"uuid": state.device(q.get("device_id"))["uuid"]}
                if path == "/api/account/status":
                    return state.status(state.device(q.get("device_id")))
                if path == "/api/device-tg-status":
                    return {"tg_linked": state.device(q.get("device_id"))["tg_linked"]}
                if path == "/api/app/latest":
                    return state.latest()
                return None
            if path == "/api/connect":
                return state.connect(body)
            if path == "/api/account/device-name":
                return state.device_name(body)
            if path == "/api/bind-token":
                return state.bind_token(body)
            if path == "/api/bind":
                return state.bind(body)
            if path == "/api/test/account":
                return state.test_account(body)
            if path == "/api/test/update":
                sha = body.get("apk_sha256")
                if not isinstance(sha, str) or not sha:
                    raise ApiError(400, {"error": "bad_request", "message": "apk_sha256 обязателен"})
                state.sha_override = sha
                return {"ok": True}
            if path == "/api/test/reset":
                state.reset()
                return {"ok": True}
            return None

    return Handler


def ping_listener(host, port):
    """Accepts TCP connections and closes them at once (the app times TCP connects to port 443)."""
    try:
        srv = socket.create_server((host, port))
    except OSError as e:
        print("warning: ping port %s:%d not bound: %s" % (host, port, e), file=sys.stderr, flush=True)
        return

    def loop():
        while True:
            try:
                conn, _ = srv.accept()
                conn.close()
            except OSError:
                time.sleep(0.1)

    threading.Thread(target=loop, daemon=True).start()


def main():
    ap = argparse.ArgumentParser(description="Stand-in for the VPN provider API")
    ap.add_argument("--port", type=int, required=True)
    ap.add_argument("--host", default="127.0.0.1")
    ap.add_argument("--ping-port", type=int)
    ap.add_argument("--update-file")
    args = ap.parse_args()
    update_file = args.update_file or make_update_file()
    state = State(args.host, update_file)
    server = ThreadingHTTPServer((args.host, args.port), make_handler(state))
    server.daemon_threads = True
    if args.ping_port:
        ping_listener(args.host, args.ping_port)
    print("READY %d" % server.server_address[1], flush=True)
    signal.signal(signal.SIGTERM, lambda *_: sys.exit(0))
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        if not args.update_file:
            shutil.rmtree(os.path.dirname(update_file), ignore_errors=True)


if __name__ == "__main__":
    main()
