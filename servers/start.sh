#!/usr/bin/env bash
# Installs and starts, on loopback, the servers that the tests need; idempotent (a server that
# already answers is left running). tinyproxy on 8889 (BasicAuth myp3/myp3proxy), S3Mock on 9090,
# OpenStack Swift with TempAuth on 8080, as alternate endpoint 8081, and over TLS with a self-signed
# certificate on 8443 (memcached on 11211).
set -e
here=$(cd "$(dirname "$0")" && pwd)
logs=/var/tmp/myp3-servers
mkdir -p "$logs"

up() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }
wait_for() { # port seconds name
  for _ in $(seq "$2"); do up "$1" && return 0; sleep 1; done
  echo "$3 did not start on port $1; see $logs" >&2; return 1
}
start() { # name command...
  local name=$1; shift
  nohup setsid "$@" >"$logs/$name.log" 2>&1 < /dev/null &
}

missing=""
command -v tinyproxy >/dev/null || missing="$missing tinyproxy"
command -v memcached >/dev/null || missing="$missing memcached"
command -v openssl >/dev/null || missing="$missing openssl"
[ -x /usr/bin/swift-proxy-server ] || missing="$missing swift swift-proxy swift-account swift-container swift-object"
if [ -n "$missing" ]; then
  apt-get update -q
  DEBIAN_FRONTEND=noninteractive apt-get install -y -q $missing
fi

# HTTP proxy
up 8889 || start tinyproxy tinyproxy -d -c "$here/tinyproxy.conf"

# S3
s3mock="$HOME/.m2/repository/com/adobe/testing/s3mock/4.6.0/s3mock-4.6.0-exec.jar"
[ -f "$s3mock" ] || mvn -B -q dependency:get -Dartifact=com.adobe.testing:s3mock:4.6.0:jar:exec
if ! up 9090; then
  mkdir -p /var/tmp/myp3-s3
  start s3mock java -Dserver.address=127.0.0.1 -Dserver.port=9191 -Dcom.adobe.testing.s3mock.httpPort=9090 \
    -Dcom.adobe.testing.s3mock.store.root=/var/tmp/myp3-s3 -jar "$s3mock"
fi

# OpenStack Swift, single node, one replica
up 11211 || memcached -u root -l 127.0.0.1 -p 11211 -d
mkdir -p /etc/swift /srv/myp3-swift/d1
cp "$here"/swift/*.conf /etc/swift/
sed 's/bind_port = 8080/bind_port = 8081/; s/^use = egg:swift#tempauth$/&\nreseller_prefix = ALT/' \
  "$here/swift/proxy-server.conf" > /etc/swift/proxy-server-alt.conf
[ -f /etc/swift/tls.crt ] || openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj /CN=127.0.0.1 \
  -addext subjectAltName=IP:127.0.0.1 -keyout /etc/swift/tls.key -out /etc/swift/tls.crt 2>"$logs/tls.log"
sed 's/bind_port = 8080/bind_port = 8443\ncert_file = \/etc\/swift\/tls.crt\nkey_file = \/etc\/swift\/tls.key/' \
  "$here/swift/proxy-server.conf" > /etc/swift/proxy-server-tls.conf
for ring in object:6200 container:6201 account:6202; do
  name=${ring%%:*}
  if [ ! -f "/etc/swift/$name.ring.gz" ]; then
    (cd /etc/swift && swift-ring-builder "$name.builder" create 10 1 1 \
      && swift-ring-builder "$name.builder" add "r1z1-127.0.0.1:${ring#*:}/d1" 100 \
      && swift-ring-builder "$name.builder" rebalance) > "$logs/ring-$name.log"
  fi
  up "${ring#*:}" || start "swift-$name" /usr/bin/python3 "/usr/bin/swift-$name-server" "/etc/swift/$name-server.conf"
done
up 8080 || start swift-proxy /usr/bin/python3 /usr/bin/swift-proxy-server /etc/swift/proxy-server.conf
up 8081 || start swift-proxy-alt /usr/bin/python3 /usr/bin/swift-proxy-server /etc/swift/proxy-server-alt.conf
up 8443 || start swift-proxy-tls /usr/bin/python3 /usr/bin/swift-proxy-server /etc/swift/proxy-server-tls.conf

wait_for 8889 30 tinyproxy
wait_for 8080 60 "Swift proxy"
wait_for 8081 60 "Swift alternate proxy"
wait_for 8443 60 "Swift TLS proxy"
wait_for 9090 90 S3Mock
echo "servers up"
