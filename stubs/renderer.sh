#!/bin/sh
# Starts the renderer stand-in (renderer.py) in its own network namespace "spot-renderer" unless it
# already answers: a veth pair joins 10.77.0.1 (here) and 10.77.0.2 (the renderer). Needs root and
# iproute2. Exits 0 once the renderer answers; its output goes to tls/renderer.log.
cd "$(dirname "$0")" || exit 1
answers() { python3 -c "import socket; socket.create_connection(('10.77.0.2', 49152), 1).close()" 2>/dev/null; }
answers && exit 0
mkdir -p tls && exec 9>tls/renderer.lock && flock 9 && answers && exit 0
ip netns list | grep -qw spot-renderer || ip netns add spot-renderer || exit 1
if ! ip link show spot-veth >/dev/null 2>&1; then
  ip link add spot-veth type veth peer name spot-veth-r netns spot-renderer &&
  ip addr add 10.77.0.1/24 dev spot-veth && ip link set spot-veth up &&
  ip -n spot-renderer addr add 10.77.0.2/24 dev spot-veth-r && ip -n spot-renderer link set spot-veth-r up &&
  ip -n spot-renderer link set lo up || exit 1
fi
nohup ip netns exec spot-renderer python3 renderer.py 10.77.0.2 >tls/renderer.log 2>&1 9>&- &
echo $! >tls/renderer.pid
for i in $(seq 50); do answers && exit 0; sleep 0.2; done
echo "renderer did not start; see stubs/tls/renderer.log" >&2
exit 1
