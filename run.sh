#!/bin/sh
# Starts Sydebex here, after `mvn package`: serves the update-site stand-in (stubs/update-site)
# on 127.0.0.1:80 and gives the JVM the stand-in hosts file, so nothing leaves this machine.
# Player lines for the Skype stand-in are typed into this terminal: "handle: text".
cd "$(dirname "$0")"
python3 -m http.server 80 --bind 127.0.0.1 --directory stubs/update-site >/dev/null 2>&1 &
site=$!
trap 'kill $site' EXIT
java -Djdk.net.hosts.file=stubs/hosts -jar "$PWD/target/sydebex.jar"
