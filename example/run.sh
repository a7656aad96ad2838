#!/usr/bin/env bash
# Starts ZooKeeper and the Nacos config stand-in on loopback ports that the OS hands out,
# runs example/Example.java against them, and stops both.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q -B compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
cp="target/classes:$(cat target/classpath.txt)"
work=$(mktemp -d)
pids=()
trap 'kill "${pids[@]}" 2>/dev/null || true; rm -rf "$work"' EXIT

free_port() { python3 -c 'import socket; s = socket.socket(); s.bind(("127.0.0.1", 0)); print(s.getsockname()[1])'; }
wait_port() {
    for _ in $(seq 100); do (echo > "/dev/tcp/127.0.0.1/$1") 2>/dev/null && return; sleep 0.2; done
    echo "nothing listens on port $1" >&2; exit 1
}

zk_port=$(free_port)
printf 'dataDir=%s/zk\nclientPort=%s\nclientPortAddress=127.0.0.1\nadmin.enableServer=false\ntickTime=2000\n' "$work" "$zk_port" > "$work/zoo.cfg"
java -cp "$cp" org.apache.zookeeper.server.ZooKeeperServerMain "$work/zoo.cfg" > "$work/zk.log" 2>&1 &
pids+=($!)
nacos_port=$(free_port)
java stubs/server/nacos/NacosConfigServer.java "$nacos_port" > "$work/nacos.log" 2>&1 &
pids+=($!)
wait_port "$zk_port"
wait_port "$nacos_port"

java -cp "$cp" -Dzk.addr="127.0.0.1:$zk_port" -DconfigUrl="127.0.0.1:$zk_port/kd" -DclusterName=demo -DappName=shop \
    -Dnacos.addr="127.0.0.1:$nacos_port" -DconfigServer.extra.types=nacos \
    -DconfigServer.extra.nacos.configUrl="127.0.0.1:$nacos_port/" -DJM.SNAPSHOT.PATH="$work" \
    example/Example.java
