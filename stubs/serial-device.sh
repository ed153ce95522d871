#!/bin/sh
# Stand-in for the serial device (not a real device): socat makes a pty pair, one end linked as
# the port the logger lists (PORT, default /dev/ttyUSB9), the other at DEVICE (default
# /tmp/serial-device), which a tester reads and writes as the device. A pty can't raise CTS/DSR.
exec socat pty,raw,echo=0,link="${PORT:-/dev/ttyUSB9}" pty,raw,echo=0,link="${DEVICE:-/tmp/serial-device}"
