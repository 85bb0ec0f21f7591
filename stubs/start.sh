#!/bin/sh
# Starts the web stand-in (webstub.py) on 127.0.0.1:443 in the background unless the port already
# answers, making its certificate first when it is missing. Exits 0 once the port answers.
cd "$(dirname "$0")" || exit 1
sh make-cert.sh || exit 1
answers() { python3 -c "import socket; socket.create_connection(('127.0.0.1', 443), 1).close()" 2>/dev/null; }
answers && exit 0
nohup python3 webstub.py >tls/webstub.log 2>&1 &
echo $! >tls/webstub.pid
for i in $(seq 50); do answers && exit 0; sleep 0.2; done
echo "webstub did not start; see stubs/tls/webstub.log" >&2
exit 1
