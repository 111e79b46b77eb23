#!/bin/sh
# Network for the BACnet stand-in (stubs/bacnet/BACnetDevice.java). Loopback has no broadcast address, so run this
# in a network namespace of its own (unshare -n, as root), where the BACnet server will run: it puts 127.47.0.1/24
# (broadcast 127.47.0.255) on a veth here, makes a peer namespace holding the other end with the devices' addresses,
# and runs the stand-in there until it is stopped.
# usage: netns.sh <classpath of BACnetDevice> <port> [objects=N] [delay=MS] <instance>@<ip> ...
if tail -n +3 /proc/self/net/dev | grep -qv '^ *lo:'; then
    echo "netns.sh: run it in a network namespace of its own (unshare -n): it changes this one's routes" >&2; exit 1
fi
cp=$1; shift
ip link set lo up
ip route del table local 127.0.0.0/8 dev lo 2>/dev/null   # 127.47.0.x must go out on the veth, not to lo
echo 1 > /proc/sys/net/ipv4/conf/all/route_localnet
unshare -n sh -c 'while ! ip -o link show vbB 2>/dev/null | grep -q ,UP; do sleep 0.05; done; exec java -cp "$0" bacnet.BACnetDevice "$@"' "$cp" "$@" &
peer=$!
while [ "$(readlink /proc/$peer/ns/net)" = "$(readlink /proc/self/ns/net)" ]; do sleep 0.05; done
ip link add vbA type veth peer name vbB netns $peer
ip addr add 127.47.0.1/24 brd 127.47.0.255 dev vbA
ip link set vbA up
addresses=$(for a in "$@"; do case $a in *@*) echo "ip addr add ${a#*@}/24 brd 127.47.0.255 dev vbB;";; esac; done)
nsenter -t $peer -n sh -c "$addresses echo 1 > /proc/sys/net/ipv4/conf/all/route_localnet; ip link set vbB up"
wait $peer
