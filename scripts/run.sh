#!/usr/bin/env bash
# Starts the report server the way users run it: the demo database, then Debian's Tomcat 10.1 with
# the WAR at http://127.0.0.1:${PORT:-8080}/meldavel, reports from examples/reports and the JNDI
# DataSource jdbc/demo on the database `meldavel`. Runs in the foreground; Ctrl-C stops it.
set -euo pipefail
cd "$(dirname "$0")/.."
ROOT=$(pwd)
PORT=${PORT:-8080}
CATALINA_HOME=/usr/share/tomcat10
BASE=$ROOT/target/tomcat
WAR=$ROOT/reports/target/meldavel.war

bash scripts/db.sh

if [ ! -x "$CATALINA_HOME/bin/catalina.sh" ]; then
  apt-get update
  DEBIAN_FRONTEND=noninteractive apt-get install -y tomcat10
fi
if ! command -v unzip >/dev/null; then
  apt-get update
  DEBIAN_FRONTEND=noninteractive apt-get install -y unzip
fi

if [ ! -f "$WAR" ]; then
  mvn -B -q package -DskipTests
fi

# A fresh CATALINA_BASE on every start; logs/ is kept.
rm -rf "$BASE/conf" "$BASE/lib" "$BASE/webapps" "$BASE/work" "$BASE/temp"
mkdir -p "$BASE/conf/Catalina/localhost" "$BASE/lib" "$BASE/webapps" "$BASE/work" "$BASE/temp" "$BASE/logs"
cp -r "$CATALINA_HOME/etc/." "$BASE/conf/"
sed -i "s|<Connector port=\"8080\" protocol=\"HTTP/1.1\"|<Connector port=\"$PORT\" address=\"127.0.0.1\" protocol=\"HTTP/1.1\"|" \
  "$BASE/conf/server.xml"
grep -q "port=\"$PORT\" address=\"127.0.0.1\"" "$BASE/conf/server.xml" \
  || { echo "run.sh: could not set the HTTP port in $BASE/conf/server.xml" >&2; exit 1; }
# Debian's libtcnative-1 (a recommended package) is older than Tomcat 10.1 accepts; APR is not used.
sed -i '/AprLifecycleListener/d' "$BASE/conf/server.xml"

cp "$WAR" "$BASE/webapps/meldavel.war"
# The DataSource factory lives in Tomcat's own class loader, so the driver goes to lib/ as well.
# The context loads parent-first (delegate), so the webapp sees the same org.postgresql classes as
# the pooled connections: MeldaVelFunctions checks values against PGobject.
unzip -q -j -o "$WAR" 'WEB-INF/lib/postgresql-*.jar' -d "$BASE/lib"

cat > "$BASE/conf/Catalina/localhost/meldavel.xml" <<'EOF'
<?xml version="1.0" encoding="UTF-8"?>
<Context>
  <Loader delegate="true"/>
  <Resource name="jdbc/demo" auth="Container" type="javax.sql.DataSource"
            driverClassName="org.postgresql.Driver"
            url="jdbc:postgresql://localhost:5432/meldavel"
            username="meldavel" password="meldavel"
            maxTotal="10" maxIdle="2" maxWaitMillis="10000"/>
</Context>
EOF

export CATALINA_HOME
export CATALINA_BASE=$BASE
export MELDAVEL_REPORTS_DIR=$ROOT/examples/reports
export CATALINA_OPTS="${CATALINA_OPTS:-} -Djava.awt.headless=true"
echo "run.sh: starting Tomcat on http://127.0.0.1:$PORT/meldavel (CATALINA_BASE=$BASE)"
exec "$CATALINA_HOME/bin/catalina.sh" run
