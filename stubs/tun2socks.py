#!/usr/bin/env python3
"""Stand-in for the tun2socks executable (installed by the build as libtun2socks.so).

The real binary can't be had here; this program was written from the app's caller:
`libtun2socks.so -device fd://N -proxy socks5://HOST:PORT`. It only drains the TUN fd
and reports how many bytes it read; it forwards nothing. Python standard library only.
"""
import os
import signal
import sys
import time

USAGE = "usage: libtun2socks.so -device fd://N -proxy socks5://HOST:PORT"


def main(argv):
    opts = dict(zip(argv[0::2], argv[1::2]))
    device, proxy = opts.get("-device", ""), opts.get("-proxy", "")
    if len(argv) != 4 or set(opts) != {"-device", "-proxy"} or not device.startswith("fd://") \
            or not device[5:].isdigit() or not proxy.startswith("socks5://"):
        print(USAGE, file=sys.stderr)
        return 2
    signal.signal(signal.SIGTERM, lambda *_: os._exit(0))
    print("tun2socks stand-in: device=%s proxy=%s" % (device, proxy), flush=True)
    fd, total, pending, last = int(device[5:]), 0, 0, 0.0
    try:
        while True:
            data = os.read(fd, 65536)
            if not data:
                break
            total += len(data)
            pending += len(data)
            if time.monotonic() - last >= 1.0:
                last = time.monotonic()
                print("tun: read %d bytes (total %d)" % (pending, total), flush=True)
                pending = 0
        print("tun: device closed (total %d)" % total, flush=True)
    except OSError as e:
        print("tun: read error: %s" % e, flush=True)
    while True:
        signal.pause()


if __name__ == "__main__":
    try:
        sys.exit(main(sys.argv[1:]))
    except KeyboardInterrupt:
        sys.exit(0)
