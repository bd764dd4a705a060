#!/usr/bin/env bash
# Installs (if missing) and starts, on 127.0.0.1 only, the services the 809 gateway needs:
#   MariaDB  127.0.0.1:3306   db zw809, user zw / password zw (schema from 002_eureka809/.../schema.sql);
#                             db zw809_test, the tests' own, with the same schema, made anew each time
#   Redis    127.0.0.1:6379   no password; Sentinel 127.0.0.1:26379, master name "mymaster"
#   Kafka    127.0.0.1:9092   KRaft single node (controller on 127.0.0.1:9093), kafka_2.13 3.7.1 from Maven Central
# Idempotent: services already running are left alone. Needs root on Debian 12.
# Usage: scripts/services.sh [start|stop]      State dir: ${ZW809_STATE:-/tmp/zw809-services}
set -euo pipefail

ROOT=$(cd "$(dirname "$0")/.." && pwd)
STATE=${ZW809_STATE:-/tmp/zw809-services}
SCHEMA=$ROOT/002_eureka809/src/main/resources/schema.sql
KPOM=$ROOT/scripts/kafka/pom.xml
RD=$STATE/redis KD=$STATE/kafka
export DEBIAN_FRONTEND=noninteractive

exec 9>&2  # die() reports here even from inside wait_for's silenced checks
die() { echo "services.sh: $*" >&9; exit 1; }
port_open() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }
# wait_for SECONDS DESCRIPTION CMD...: retry CMD (output hidden) until it succeeds
wait_for() {
  local t=$1 what=$2 end=$((SECONDS + $1)); shift 2
  while ((SECONDS < end)); do "$@" >/dev/null 2>&1 && return 0; sleep 1; done
  die "$what not ready after ${t}s (logs in $STATE)"
}
alive() { # alive PID NAME: PID runs (is no zombie) and its command line mentions NAME
  local st args; read -r st args < <(ps -o stat=,args= -p "$1" 2>/dev/null) || return 1
  [[ $st != Z* && $args == *"$2"* ]]
}
pid_alive() { [[ -f $1 ]] && alive "$(cat "$1")" "$2"; }
stop_pid() { # stop_pid PIDFILE NAME: SIGTERM, wait up to 60s, then SIGKILL
  pid_alive "$1" "$2" || { rm -f "$1"; return 0; }
  local pid; pid=$(cat "$1"); kill "$pid"
  for ((i = 0; i < 60; i++)); do alive "$pid" "$2" || break; sleep 1; done
  if alive "$pid" "$2"; then kill -9 "$pid"; fi
  rm -f "$1"; echo "$2 stopped"
}

if [[ ${1:-start} == stop ]]; then
  stop_pid "$KD/kafka.pid" kafka
  stop_pid "$RD/sentinel.pid" redis-sentinel
  stop_pid "$RD/redis.pid" redis-server
  if mariadb-admin ping >/dev/null 2>&1; then /etc/init.d/mariadb stop >/dev/null && echo "mariadb stopped"; fi
  exit 0
fi
[[ ${1:-start} == start ]] || die "usage: $0 [start|stop]"
[[ $(id -u) == 0 ]] || die "must run as root"

# ---- packages --------------------------------------------------------------
mkdir -p "$RD" "$KD"
need=()
for p in mariadb-server mariadb-client redis-server redis-sentinel; do
  dpkg-query -W -f='${Status}' "$p" 2>/dev/null | grep -q 'ok installed' || need+=("$p")
done
command -v java >/dev/null || need+=(openjdk-17-jre-headless)
command -v mvn >/dev/null || need+=(maven)
if ((${#need[@]})); then
  echo "installing: ${need[*]}"
  { apt-get update -q && apt-get install -y -q --no-install-recommends "${need[@]}"; } >"$STATE/apt.log" 2>&1 ||
    die "apt-get failed: $(tail -5 "$STATE/apt.log")"
  # without a policy-rc.d, the packages start their own system daemons: ours take those ports
  for s in redis-sentinel redis-server; do
    if [[ " ${need[*]} " == *" $s "* ]]; then service "$s" stop >/dev/null 2>&1 || true; fi
  done
fi

# ---- MariaDB ---------------------------------------------------------------
printf '[mysqld]\nbind-address = 127.0.0.1\nport = 3306\n' >/etc/mysql/mariadb.conf.d/99-zw809.cnf
if ! mariadb-admin ping >/dev/null 2>&1; then
  setsid /etc/init.d/mariadb start </dev/null >"$STATE/mariadb-start.log" 2>&1 || die "mariadb failed to start: $(tail -5 "$STATE/mariadb-start.log")"
fi
wait_for 60 mariadb mariadb-admin ping
mariadb <<'SQL'
CREATE DATABASE IF NOT EXISTS zw809 CHARACTER SET utf8mb4;
DROP DATABASE IF EXISTS zw809_test;
CREATE DATABASE zw809_test CHARACTER SET utf8mb4;
CREATE USER IF NOT EXISTS 'zw'@'127.0.0.1' IDENTIFIED BY 'zw';
CREATE USER IF NOT EXISTS 'zw'@'localhost' IDENTIFIED BY 'zw';
ALTER USER 'zw'@'127.0.0.1' IDENTIFIED BY 'zw';
ALTER USER 'zw'@'localhost' IDENTIFIED BY 'zw';
GRANT ALL PRIVILEGES ON zw809.* TO 'zw'@'127.0.0.1';
GRANT ALL PRIVILEGES ON zw809.* TO 'zw'@'localhost';
GRANT ALL PRIVILEGES ON zw809_test.* TO 'zw'@'127.0.0.1';
GRANT ALL PRIVILEGES ON zw809_test.* TO 'zw'@'localhost';
FLUSH PRIVILEGES;
SQL
mariadb zw809 <"$SCHEMA"
mariadb zw809_test <"$SCHEMA"
mariadb --protocol=tcp -h127.0.0.1 -P3306 -uzw -pzw zw809 -e 'SELECT 1' >/dev/null || die "mariadb: TCP login as zw failed"
echo "mariadb ready: 127.0.0.1:3306 db=zw809 (tests: zw809_test) user=zw password=zw"

# ---- Redis + Sentinel ------------------------------------------------------
rping() { [[ $(redis-cli -h 127.0.0.1 -p "$1" ping 2>/dev/null) == PONG ]]; }
if ! rping 6379; then
  redis-server --bind 127.0.0.1 --port 6379 --daemonize yes --dir "$RD" \
    --pidfile "$RD/redis.pid" --logfile "$RD/redis.log" || die "redis-server failed to start"
fi
wait_for 30 redis rping 6379
echo "redis ready: 127.0.0.1:6379 (no password)"
if ! rping 26379; then
  cat >"$RD/sentinel.conf" <<EOF
bind 127.0.0.1
port 26379
daemonize yes
pidfile $RD/sentinel.pid
logfile $RD/sentinel.log
dir $RD
sentinel monitor mymaster 127.0.0.1 6379 1
EOF
  redis-sentinel "$RD/sentinel.conf" || die "redis-sentinel failed to start"
fi
sentinel_ok() { [[ $(redis-cli -h 127.0.0.1 -p 26379 sentinel get-master-addr-by-name mymaster 2>/dev/null | tr '\n' ' ') == "127.0.0.1 6379 " ]]; }
wait_for 30 redis-sentinel sentinel_ok
echo "redis-sentinel ready: 127.0.0.1:26379 master=mymaster -> 127.0.0.1:6379"

# ---- Kafka (KRaft, single node) --------------------------------------------
CPFILE=$KD/classpath.txt
if [[ ! -s $CPFILE || $KPOM -nt $CPFILE ]]; then
  mvn -q -B -f "$KPOM" dependency:build-classpath -Dmdep.outputFile="$CPFILE" >"$KD/mvn.log" 2>&1 || { rm -f "$CPFILE"; die "could not resolve the Kafka classpath (see $KD/mvn.log)"; }
fi
CP=$(cat "$CPFILE")
printf '%s\n' 'log4j.rootLogger=WARN, err' 'log4j.appender.err=org.apache.log4j.ConsoleAppender' 'log4j.appender.err.Target=System.err' \
    'log4j.appender.err.layout=org.apache.log4j.PatternLayout' 'log4j.appender.err.layout.ConversionPattern=%p %m%n' >"$KD/tools-log4j.properties"
kjava() { timeout 30 java -Xmx256m -Dlog4j.configuration="file:$KD/tools-log4j.properties" -cp "$CP" "$@"; }
topics_ok() { kjava org.apache.kafka.tools.TopicCommand --bootstrap-server 127.0.0.1:9092 --list; }
kafka_port() { # also fails fast if the broker we started has died
  port_open 9092 && return 0
  [[ -z $started ]] || pid_alive "$KD/kafka.pid" kafka || die "kafka exited, see $KD/kafka.log: $(grep -m2 -E "ERROR|FATAL" "$KD/kafka.log")"
  return 1
}
started=
if ! pid_alive "$KD/kafka.pid" kafka && ! port_open 9092; then
  started=1
  cat >"$KD/server.properties" <<EOF
process.roles=broker,controller
node.id=1
controller.quorum.voters=1@127.0.0.1:9093
listeners=PLAINTEXT://127.0.0.1:9092,CONTROLLER://127.0.0.1:9093
advertised.listeners=PLAINTEXT://127.0.0.1:9092
controller.listener.names=CONTROLLER
inter.broker.listener.name=PLAINTEXT
listener.security.protocol.map=PLAINTEXT:PLAINTEXT,CONTROLLER:PLAINTEXT
log.dirs=$KD/data
num.partitions=1
auto.create.topics.enable=true
offsets.topic.replication.factor=1
transaction.state.log.replication.factor=1
transaction.state.log.min.isr=1
group.initial.rebalance.delay.ms=0
EOF
  printf '%s\n' 'log4j.rootLogger=INFO, out' 'log4j.appender.out=org.apache.log4j.ConsoleAppender' \
    'log4j.appender.out.layout=org.apache.log4j.PatternLayout' 'log4j.appender.out.layout.ConversionPattern=[%d] %p %m (%c)%n' \
    'log4j.logger.kafka.request.logger=WARN' 'log4j.logger.state.change.logger=WARN' >"$KD/log4j.properties"
  if [[ ! -f $KD/data/meta.properties ]]; then
    kjava kafka.tools.StorageTool format --ignore-formatted -t "$(kjava kafka.tools.StorageTool random-uuid)" \
      -c "$KD/server.properties" >"$KD/format.log" 2>&1 || die "kafka storage format failed: $(tail -5 "$KD/format.log")"
  fi
  setsid nohup java -Xms256m -Xmx512m -XX:+UseG1GC -Djava.awt.headless=true -Dlog4j.configuration="file:$KD/log4j.properties" \
    -cp "$CP" kafka.Kafka "$KD/server.properties" >"$KD/kafka.log" 2>&1 </dev/null &
  echo $! >"$KD/kafka.pid"
fi
wait_for 90 "kafka port 9092" kafka_port
wait_for 60 "kafka broker" topics_ok
echo "kafka ready: 127.0.0.1:9092 (KRaft controller 127.0.0.1:9093)"
