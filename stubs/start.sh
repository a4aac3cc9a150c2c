#!/bin/bash
# The start: builds the app, then runs it inside Robolectric from Splash with the server stand-in up.
# Commands on standard input, one a line (tap, type, ime, item, back, menu, wait, show, screenshot, quit).
cd "$(dirname "$0")/.." || exit 1
mvn -q -B process-test-classes dependency:build-classpath -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=test >&2 || exit 1
exec java -Drobolectric.usePreinstrumentedJars=false --add-opens=java.base/java.io=ALL-UNNAMED -Djdk.net.hosts.file=stubs/hosts \
    -Djavax.net.ssl.trustStore=target/stubs.p12 -Djavax.net.ssl.trustStorePassword=lorbetro -Djavax.net.ssl.trustStoreType=PKCS12 \
    -cp "target/test-classes:target/classes:target/monitor/classes.jar:$(cat target/classpath.txt)" \
    org.junit.runner.JUnitCore com.lorbetro.start.Start
