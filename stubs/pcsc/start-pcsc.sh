#!/usr/bin/env bash
# Stand-in host for the PC/SC terminals (run as root; apt: pcscd vsmartcard-vpcd pcsc-tools).
# Starts pcscd if it is not running and the card simulator stand-in as the virtual card of vpcd
# (VpcdCard, localhost:35963), then waits until the reader "Virtual PCD 00 00" shows the card.
# Idempotent: a running pcscd or front end is kept. Front end log: ${TMPDIR:-/tmp}/vpcd-card/log
set -euo pipefail
cd "$(dirname "$0")/../.."
READER="Virtual PCD 00 00" RUN=${TMPDIR:-/tmp}/vpcd-card CP=stubs/target/pcsc-classpath.txt
card() { timeout 5 pcsc_scan -c 2>/dev/null | grep -A2 "$READER" | grep -q "Card inserted"; }
pgrep -x pcscd >/dev/null || pcscd </dev/null >/dev/null 2>&1
if ! card && ! { [ -f "$RUN/pid" ] && kill -0 "$(cat "$RUN/pid")" 2>/dev/null; }; then
  [ -f stubs/target/classes/com/ralvelor/id/stubs/simulator/VpcdCard.class ] || mvn -B -ntp -q install -DskipTests -pl stubs -am
  [ -s $CP ] || mvn -B -ntp -q -f stubs/pom.xml dependency:build-classpath -DincludeScope=runtime -Dmdep.outputFile="$PWD/$CP" >/dev/null 2>&1 \
    || { rm -f $CP; echo "start-pcsc: the classpath of stubs is not resolved" >&2; exit 1; }
  # a copy of the classes, so that later builds of stubs don't pull them from under the running card
  rm -rf "$RUN" && mkdir -p "$RUN" && cp -r stubs/target/classes "$RUN/classes"
  nohup java -cp "$RUN/classes:$(cat $CP)" com.ralvelor.id.stubs.simulator.VpcdCard </dev/null >"$RUN/log" 2>&1 &
  echo $! >"$RUN/pid"
fi
for _ in $(seq 30); do
  card && { echo "PC/SC reader \"$READER\" holds the card simulator stand-in"; exit 0; }
  sleep 1
done
echo "No card in PC/SC reader \"$READER\" (see $RUN/log)" >&2
exit 1
