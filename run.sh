#!/usr/bin/env bash
# ./run.sh test  builds the plug-in and runs its tests inside an Eclipse IDE workbench (under Xvfb).
# ./run.sh ide   starts the stub collector (stubs/Collector.java) and then the Eclipse IDE with the
#                plug-in, on $DISPLAY (building first if no test runtime is there yet).
# Uses Temurin 25 and Maven 3.9.11, which it fetches from Maven Central once.
set -euo pipefail
cd "$(dirname "$0")"
JAVA_HOME=$(ls -d /usr/lib/jvm/temurin-25-jdk-* | head -n 1)
export JAVA_HOME PATH="$JAVA_HOME/bin:$PATH"
CACHE=${MAVEN_DIR:-$HOME/.cache/talkback}
MAVEN=$CACHE/apache-maven-3.9.11/bin/mvn
if [ ! -x "$MAVEN" ]; then
  (cd "$(mktemp -d)" && /usr/bin/mvn -q -B org.apache.maven.plugins:maven-dependency-plugin:3.8.1:unpack \
    -Dartifact=org.apache.maven:apache-maven:3.9.11:zip:bin -DoutputDirectory="$CACHE")
fi
verify() {
  # feedback-collector.example is this machine (the JVM's -Djdk.net.hosts.file); its own name stays known
  mkdir -p target
  printf '127.0.0.1 feedback-collector.example localhost %s\n' "$(hostname)" > target/hosts
  xvfb-run -a -s "-screen 0 1600x1200x24" "$MAVEN" -B verify
}

case "${1:-test}" in
  test) "$MAVEN" -B -q clean && verify ;;
  ide)
    [ -f target/work/configuration/config.ini ] || verify
    java stubs/Collector.java target/collector &
    stub=$!
    trap 'kill $stub' EXIT
    until [ -f target/collector/truststore.p12 ] && (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null; do kill -0 $stub; sleep 1; done
    java -Djdk.net.hosts.file=target/hosts -Djavax.net.ssl.trustStore=target/collector/truststore.p12 \
      -Djavax.net.ssl.trustStorePassword=changeit \
      -jar "$HOME"/.m2/repository/org/eclipse/platform/org.eclipse.equinox.launcher/1.8.0/org.eclipse.equinox.launcher-1.8.0.jar \
      -configuration target/work/configuration -data target/workspace -application org.eclipse.ui.ide.workbench \
      -consoleLog ;;
  *) echo "usage: $0 [test|ide]" >&2; exit 2 ;;
esac
