#!/bin/bash
# Runs the command given with the FreeRADIUS test server on 127.0.0.1:18112 (client localhost,
# secret testing123), from a private copy of Debian's config under target/freeradius.
cd "$(dirname "$0")/../.." || exit 1
command -v freeradius >/dev/null || { apt-get update && apt-get install -y freeradius; } || exit 1
D=$PWD/target/freeradius
rm -rf "$D" && mkdir -p target && cp -a /etc/freeradius/3.0 "$D" || exit 1
sed -i 's/^\(\s*port = \)18120$/\118121/' "$D/sites-available/inner-tunnel"
sed -i 's/^\(\s*reject_delay = \).*/\10/' "$D/radiusd.conf"
awk '/^\tport = 0$/ { n++; sub(/0$/, n % 2 ? 18112 : 18113) } 1' "$D/sites-available/default" > "$D/default" &&
	cat "$D/default" > "$D/sites-available/default" && rm "$D/default"
A=$D/mods-config/files/authorize
{ cat <<'USERS'
alice	Cleartext-Password := "alicepass"
	Filter-Id := "admins; staff"

bob	Cleartext-Password := "bobpass"

otp	State !* ANY, Cleartext-Password := "otppass", Response-Packet-Type := Access-Challenge
	Reply-Message := "Provide OTP"

otp	State =* ANY, Cleartext-Password := "123456"

nas	NAS-IP-Address == 127.0.0.2, NAS-Port == 7, Cleartext-Password := "naspass"

"../evil"	Cleartext-Password := "evilpass"

anonymous	Auth-Type := Accept

guest	Auth-Type := Accept

USERS
cat "$A"; } > "$D/users.new" && cat "$D/users.new" > "$A" && rm "$D/users.new"
freeradius -f -d "$D" -l "$D/radius.log" &
pid=$!
for i in $(seq 50); do
	grep -q "Ready to process requests" "$D/radius.log" 2>/dev/null && break
	kill -0 $pid 2>/dev/null || { cat "$D/radius.log"; exit 1; }
	sleep 0.2
done
"$@"
rc=$?
kill $pid
exit $rc
