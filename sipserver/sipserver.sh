#!/usr/bin/env bash
# The local SIP server (Debian's Kamailio with kamailio.cfg beside this file) on 127.0.0.1, ports
# 5060 and 5080, UDP and TCP.
#   sipserver.sh test                   installs what is missing, starts the server, builds and
#                                       tests, then stops the server
#   sipserver.sh app USER PASSWORD [HOST]  the same, but starts the service in its host and
#                                       registers USER at HOST (default 127.0.0.1)
set -eu
here=$(cd "$(dirname "$0")" && pwd)
cd "$here/.."

packages="aapt android-framework-res kamailio kamailio-presence-modules openjdk-17-jdk-headless gcc maven"
if ! dpkg -s $packages >/dev/null 2>&1; then
	apt-get update
	DEBIAN_FRONTEND=noninteractive apt-get install -y $packages
fi
# A host with systemd starts the package's own server on 5060.
if command -v systemctl >/dev/null && systemctl is-active --quiet kamailio 2>/dev/null; then
	systemctl stop kamailio
fi

run=$(mktemp -d)
cp "$here/kamailio.cfg" "$run/"
mkdir "$run/db"
for table in pua presentity watchers active_watchers version; do
	head -n 1 "/usr/share/kamailio/dbtext/kamailio/$table" > "$run/db/$table"
done
printf '0:pua:7\n0:presentity:5\n0:watchers:3\n0:active_watchers:12\n' >> "$run/db/version"
kamailio -f "$run/kamailio.cfg" -P "$run/pid" -w "$run" -A "DBURL=\"text://$run/db\"" >/dev/null
stop() {
	pid=$(cat "$run/pid")
	kill "$pid"
	# Kamailio writes its tables as it stops: wait until it has exited (or is a zombie nobody reaps).
	while state=$(awk '{print $3}' "/proc/$pid/stat" 2>/dev/null) && [ "$state" != Z ]; do
		sleep 0.1
	done
	rm -rf "$run"
}
trap stop EXIT

case "${1:-test}" in
	test) mvn -B test ;;
	app) mvn -B -q test -Dtest=Start -Dsip.user="$2" -Dsip.password="$3" -Dsip.host="${4:-127.0.0.1}" ;;
esac
