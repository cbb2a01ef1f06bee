#!/usr/bin/env bash
# Starts the stand-in meter (stubs/MeterSimulator.java) behind a serial port that socat makes,
# /tmp/ttyMETER, and runs the program against it: bash stubs/run-meter.sh [METER APN IP]
cd "$(dirname "$0")/.." || exit 1
PORT=/tmp/ttyMETER
rm -f "$PORT"
socat PTY,link=$PORT,raw,echo=0 \
	EXEC:"java stubs/MeterSimulator.java 394745 12345678 old.apn 198.51.100.7\:2248" &
trap 'kill $!' EXIT
while [ ! -e "$PORT" ]; do sleep 0.1; done
java -jar target/plongi.jar "$PORT" "${1:-190800081513}" "${2:-internet}" "${3:-203.0.113.50}"
