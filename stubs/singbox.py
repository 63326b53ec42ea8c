#!/usr/bin/env python3
"""Stand-in for the sing-box executable (installed by the build as libsingbox.so).

The real binary can't be had here; this program was written from the app's callers:
`libsingbox.so run -c CONFIG` with a mixed (SOCKS5) inbound and the Clash API
(/version, /proxies, /proxies/{tag}/delay, /connections; a Bearer token when the config
sets clash_api.secret). It has no VLESS tunnel:
every SOCKS CONNECT goes directly to its destination. Python standard library only.

If ALDEFEN_HOSTS_FILE is set, host names are resolved only through that hosts(5) file.
"""
import datetime
import ipaddress
import json
import os
import signal
import socket
import ssl
import sys
import threading
import time
import uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlsplit

VERSION = "stand-in"
log_lock = threading.Lock()
conn_lock = threading.Lock()
connections = {}
totals = {"upload": 0, "download": 0}


def now_iso():
    return datetime.datetime.now(datetime.timezone.utc).isoformat(timespec="milliseconds").replace("+00:00", "Z")


def log(level, msg):
    with log_lock:
        print("%s %s %s" % (now_iso(), level, msg), flush=True)


class ResolveError(OSError):
    pass


def resolve(host):
    """Returns a list of IP strings for host, following the hosts-file rule."""
    host = host.strip("[]")
    try:
        return [str(ipaddress.ip_address(host))]
    except ValueError:
        pass
    hosts_file = os.environ.get("ALDEFEN_HOSTS_FILE")
    try:
        if not hosts_file:
            return list(dict.fromkeys(ai[4][0] for ai in socket.getaddrinfo(host, None, type=socket.SOCK_STREAM)))
        with open(hosts_file, encoding="utf-8") as f:
            found = [fields[0] for fields in (line.split("#", 1)[0].split() for line in f)
                     if len(fields) >= 2 and host.lower() in (n.lower() for n in fields[1:])]
    except OSError as e:
        raise ResolveError("lookup %s: %s" % (host, e))
    if not found:
        raise ResolveError("lookup %s: not found in hosts file %s" % (host, hosts_file))
    return found


def connect_direct(host, port, timeout):
    last = None
    for ip in resolve(host):
        try:
            return socket.create_connection((ip, port), timeout=timeout)
        except OSError as e:
            last = e
    raise last or OSError("no address for " + host)


# ---------------------------------------------------------------- SOCKS5 (mixed inbound)

def recv_exact(sock, n):
    buf = b""
    while len(buf) < n:
        chunk = sock.recv(n - len(buf))
        if not chunk:
            raise ConnectionError("client closed during handshake")
        buf += chunk
    return buf


def socks_reply(sock, code, bound=("0.0.0.0", 0)):
    ip = ipaddress.ip_address(bound[0])
    atyp = b"\x01" if ip.version == 4 else b"\x04"
    sock.sendall(b"\x05" + bytes([code]) + b"\x00" + atyp + ip.packed + bound[1].to_bytes(2, "big"))


def handle_socks(client, addr):
    try:
        client.settimeout(30)
        ver, nmethods = recv_exact(client, 2)
        methods = recv_exact(client, nmethods)
        client.sendall(b"\x05\x00" if ver == 5 and 0 in methods else b"\x05\xff")
        if ver != 5 or 0 not in methods:
            return client.close()
        ver, cmd, _, atyp = recv_exact(client, 4)
        if atyp == 1:
            host = str(ipaddress.IPv4Address(recv_exact(client, 4)))
        elif atyp == 3:
            host = recv_exact(client, recv_exact(client, 1)[0]).decode("idna")
        elif atyp == 4:
            host = str(ipaddress.IPv6Address(recv_exact(client, 16)))
        else:
            socks_reply(client, 0x08)
            return client.close()
        port = int.from_bytes(recv_exact(client, 2), "big")
        if cmd != 1:
            socks_reply(client, 0x07)
            return client.close()
        target = ("[%s]:%d" if ":" in host else "%s:%d") % (host, port)
        log("INFO", "inbound/mixed: connection to " + target)
        try:
            remote = connect_direct(host, port, 10)
        except OSError as e:
            log("ERROR", "outbound/direct: connect %s: %s" % (target, e))
            socks_reply(client, 0x04 if isinstance(e, ResolveError) else
                        0x05 if isinstance(e, ConnectionRefusedError) else 0x01)
            return client.close()
        socks_reply(client, 0, remote.getsockname()[:2])
    except (OSError, ValueError, UnicodeError) as e:
        log("WARN", "inbound/mixed: handshake from %s:%d failed: %s" % (addr[0], addr[1], e))
        return client.close()
    relay(client, remote, addr, target, port, host if atyp == 3 else "")


def relay(client, remote, addr, target, port, domain):
    client.settimeout(None)
    remote.settimeout(None)
    peer = remote.getpeername()
    cid = str(uuid.uuid4())
    conn = {"id": cid, "metadata": {"network": "tcp", "type": "SOCKS5", "sourceIP": addr[0],
                                     "sourcePort": str(addr[1]), "destinationIP": peer[0],
                                     "destinationPort": str(port), "host": domain},
            "upload": 0, "download": 0, "start": now_iso(), "chains": ["direct"],
            "rule": "final", "rulePayload": ""}
    with conn_lock:
        connections[cid] = conn
    done = []

    def pump(src, dst, key):
        try:
            while True:
                data = src.recv(65536)
                if not data:
                    break
                dst.sendall(data)
                with conn_lock:
                    conn[key] += len(data)
                    totals[key] += len(data)
            how = socket.SHUT_WR  # clean EOF: pass the half-close on
        except OSError:
            how = socket.SHUT_RDWR  # reset or broken pipe: end both directions
        for s in ((dst,) if how == socket.SHUT_WR else (dst, src)):
            try:
                s.shutdown(how)
            except OSError:
                pass
        with conn_lock:
            done.append(key)
            last = len(done) == 2
            if last:
                connections.pop(cid, None)
        if last:
            client.close()
            remote.close()
            log("INFO", "inbound/mixed: connection to %s closed (upload %d, download %d bytes)"
                % (target, conn["upload"], conn["download"]))

    threading.Thread(target=pump, args=(remote, client, "download"), daemon=True).start()
    pump(client, remote, "upload")


def serve_socks(server):
    while True:
        try:
            client, addr = server.accept()
        except OSError:
            continue
        threading.Thread(target=handle_socks, args=(client, addr[:2]), daemon=True).start()


# ---------------------------------------------------------------- Clash API

def url_delay(url, timeout_ms):
    """Real GET of url, directly; returns elapsed milliseconds until the status line arrives."""
    u = urlsplit(url)
    if u.scheme not in ("http", "https") or not u.hostname:
        raise ValueError("unsupported url " + url)
    port = u.port or (443 if u.scheme == "https" else 80)
    start = time.monotonic()
    deadline = start + timeout_ms / 1000.0

    def left():
        rest = deadline - time.monotonic()
        if rest <= 0:
            raise TimeoutError("timeout")
        return rest

    sock = connect_direct(u.hostname, port, left())
    try:
        if u.scheme == "https":
            sock.settimeout(left())
            sock = ssl.create_default_context().wrap_socket(sock, server_hostname=u.hostname)
        host = u.hostname if not u.port else "%s:%d" % (u.hostname, u.port)
        path = (u.path or "/") + ("?" + u.query if u.query else "")
        sock.settimeout(left())
        sock.sendall(("GET %s HTTP/1.1\r\nHost: %s\r\nUser-Agent: sing-box stand-in\r\n"
                      "Connection: close\r\n\r\n" % (path, host)).encode())
        buf = b""
        while b"\r\n" not in buf:
            sock.settimeout(left())
            chunk = sock.recv(1024)
            if not chunk:
                raise ConnectionError("connection closed before response")
            buf += chunk
        if not buf.startswith(b"HTTP/"):
            raise ValueError("bad response " + buf.split(b"\r\n", 1)[0][:60].decode(errors="replace"))
        return int((time.monotonic() - start) * 1000)
    finally:
        sock.close()


def make_handler(config):
    outbounds = [o for o in config.get("outbounds", []) if o.get("tag")]
    tags = [o["tag"] for o in outbounds]
    final = config.get("route", {}).get("final") or (tags[0] if tags else "")
    type_names = {"urltest": "URLTest", "vmess": "VMess", "socks": "Socks", "http": "HTTP"}
    secret = config.get("experimental", {}).get("clash_api", {}).get("secret", "")

    class Handler(BaseHTTPRequestHandler):
        protocol_version = "HTTP/1.1"

        def log_message(self, fmt, *args):
            pass

        def send_json(self, status, obj):
            data = json.dumps(obj).encode()
            self.send_response(status)
            self.send_header("Content-Type", "application/json")
            self.send_header("Content-Length", str(len(data)))
            self.end_headers()
            self.wfile.write(data)

        def do_GET(self):
            u = urlsplit(self.path)
            parts = [unquote(p) for p in u.path.strip("/").split("/")]
            q = {k: v[0] for k, v in parse_qs(u.query).items()}
            if secret and self.headers.get("Authorization") != "Bearer " + secret:
                return self.send_json(401, {"message": "Unauthorized"})
            if parts == ["version"]:
                return self.send_json(200, {"version": VERSION, "premium": False, "meta": True})
            if parts == ["proxies"]:
                proxies = {o["tag"]: {"name": o["tag"], "udp": True, "history": [],
                                      "type": type_names.get(o.get("type", ""), o.get("type", "").capitalize())}
                           for o in outbounds}
                proxies["GLOBAL"] = {"name": "GLOBAL", "type": "Selector", "all": tags, "now": final}
                return self.send_json(200, {"proxies": proxies})
            if len(parts) == 3 and parts[0] == "proxies" and parts[2] == "delay":
                return self.delay(parts[1], q)
            if parts == ["connections"]:
                with conn_lock:
                    body = {"downloadTotal": totals["download"], "uploadTotal": totals["upload"],
                            "connections": [dict(c) for c in connections.values()],
                            "memory": 0}
                return self.send_json(200, body)
            self.send_json(404, {"message": "Resource not found"})

        def delay(self, tag, q):
            if tag not in tags:
                return self.send_json(404, {"message": "Resource not found"})
            url = q.get("url", "https://www.gstatic.com/generate_204")
            try:
                ms = url_delay(url, int(q.get("timeout", "5000")))
            except Exception as e:
                reason = str(e) or type(e).__name__
                log("ERROR", "outbound/%s: url test %s failed: %s" % (tag, url, reason))
                return self.send_json(504, {"message": reason})
            log("INFO", "outbound/%s: url test %s: %d ms" % (tag, url, ms))
            self.send_json(200, {"delay": ms})

    return Handler


def split_hostport(value, default_host):
    host, _, port = value.rpartition(":")
    return (host.strip("[]") or default_host), int(port)


def main(argv):
    if len(argv) != 3 or argv[0] != "run" or argv[1] != "-c":
        print("usage: libsingbox.so run -c CONFIG.json", file=sys.stderr)
        return 2
    signal.signal(signal.SIGTERM, lambda *_: os._exit(0))
    try:
        with open(argv[2], encoding="utf-8") as f:
            config = json.load(f)
    except (OSError, ValueError) as e:
        log("FATAL", "read config %s: %s" % (argv[2], e))
        return 1
    mixed = next((i for i in config.get("inbounds", []) if i.get("type") == "mixed"), {})
    socks_addr = (mixed.get("listen") or "127.0.0.1", int(mixed.get("listen_port") or 2080))
    clash = config.get("experimental", {}).get("clash_api", {})
    try:
        clash_addr = split_hostport(clash.get("external_controller") or "127.0.0.1:9090", "127.0.0.1")
    except ValueError:
        log("FATAL", "bad clash_api.external_controller")
        return 1
    try:
        family = socket.AF_INET6 if ":" in socks_addr[0] else socket.AF_INET
        socks_server = socket.create_server(socks_addr, family=family)
    except OSError as e:
        log("FATAL", "inbound/mixed: listen %s:%d: %s" % (socks_addr[0], socks_addr[1], e))
        return 1
    try:
        ThreadingHTTPServer.allow_reuse_address = True
        api = ThreadingHTTPServer(clash_addr, make_handler(config))
        api.daemon_threads = True
    except OSError as e:
        log("FATAL", "clash-api: listen %s:%d: %s" % (clash_addr[0], clash_addr[1], e))
        return 1
    tags = [o.get("tag", "") for o in config.get("outbounds", [])]
    log("INFO", "sing-box version %s starting, outbounds: %s" % (VERSION, ", ".join(tags)))
    threading.Thread(target=serve_socks, args=(socks_server,), daemon=True).start()
    log("INFO", "inbound/mixed[%s]: tcp server started at %s:%d" % (mixed.get("tag", "mixed-in"), *socks_addr))
    log("INFO", "clash-api: started at %s:%d" % clash_addr)
    try:
        api.serve_forever()
    except KeyboardInterrupt:
        pass
    return 0


if __name__ == "__main__":
    sys.exit(main(sys.argv[1:]))
