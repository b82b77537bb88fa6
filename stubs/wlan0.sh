#!/usr/bin/env bash
# Stand-in for the speaker's Wi-Fi hardware: creates the interface wlan0 with a fixed MAC when
# this machine lacks it, since the apps read /sys/class/net/wlan0/address. Needs root.
set -e
if [ ! -e /sys/class/net/wlan0 ]; then
    ip link add wlan0 type veth peer name wlan0peer
    ip link set wlan0 address 00:11:22:33:44:55
fi
