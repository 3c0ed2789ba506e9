#!/bin/sh
# Starts or stops the coupon-server replacement (coupon_server.py) on 127.0.0.1:5000 and :5010;
# "run COMMAND..." starts it, runs the command and stops it, with the command's exit status.
# start makes a certificate for proxy.coupons.example, a trust store (the JDK's certificates and
# this one) and a hosts file that points proxy.coupons.example at 127.0.0.1, all in run/; the
# build's test JVM reads the last two (pom.xml). TOKEN_LIFETIME sets a token's life in seconds.
here=$(cd "$(dirname "$0")" && pwd)
run="$here/run"
stop() {
    [ -f "$run/pid" ] && kill "$(cat "$run/pid")" 2>/dev/null
    rm -f "$run/pid"
}
start() {
    stop
    mkdir -p "$run" && rm -f "$run/truststore.p12" || return 1
    openssl req -x509 -newkey rsa:2048 -nodes -days 30 -subj /CN=proxy.coupons.example \
        -addext subjectAltName=DNS:proxy.coupons.example -keyout "$run/key.pem" -out "$run/cert.pem" 2>/dev/null &&
    keytool -importkeystore -noprompt -srckeystore "$(dirname "$(readlink -f "$(which java)")")/../lib/security/cacerts" \
        -srcstorepass changeit -destkeystore "$run/truststore.p12" -deststoretype PKCS12 -deststorepass changeit >/dev/null 2>&1 &&
    keytool -importcert -noprompt -alias coupon-server -file "$run/cert.pem" \
        -keystore "$run/truststore.p12" -storepass changeit >/dev/null 2>&1 &&
    echo "127.0.0.1 proxy.coupons.example" > "$run/hosts" || return 1
    python3 "$here/coupon_server.py" --cert "$run/cert.pem" --key "$run/key.pem" \
        --token-lifetime "${TOKEN_LIFETIME:-3600}" > "$run/server.log" 2>&1 &
    echo $! > "$run/pid"
    for i in $(seq 50); do grep -q listening "$run/server.log" && return 0; sleep 0.2; done
    cat "$run/server.log"; return 1
}
case "$1" in
start) start ;;
stop) stop; true ;;
run) shift; start || exit 1; "$@"; status=$?; stop; exit $status ;;
*) echo "usage: $0 start|stop|run COMMAND..."; exit 2 ;;
esac
