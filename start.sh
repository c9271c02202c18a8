#!/usr/bin/env bash
# Builds, starts the stand-ins from stubs/ and then the server, all on this machine, with the settings of security.properties.
set -e
cd "$(dirname "$0")"
mvn -q -B install -DskipTests
mvn -q -B dependency:build-classpath -Dmdep.outputFile=target/classpath.txt -pl rallavan
CP=rallavan/target/classes:$(cat rallavan/target/classpath.txt)
mkdir -p target
rm -f target/couchbase.txt
java -cp "$CP" stubs.StandIns security.properties &
trap 'kill $!' EXIT
while [ ! -s target/couchbase.txt ]; do sleep 1; done
java -Dcouchbase="$(cat target/couchbase.txt)" -Djavax.net.ssl.trustStore=target/site.p12 -Djavax.net.ssl.trustStorePassword=changeit \
	-cp "$CP" org.rallavan.server.SecurityServer security.properties
