#!/usr/bin/env bash
# Runs a command with stubs/server up on 127.0.0.1, and stops the server afterwards.
set -u
here=$(cd "$(dirname "$0")" && pwd)
node "$here/server.js" > "${TMPDIR:-/tmp}/bluechat-stub-server.log" 2>&1 &
pid=$!
trap 'kill $pid 2>/dev/null' EXIT
for _ in $(seq 1 50); do
  (exec 3<>/dev/tcp/127.0.0.1/18080) 2>/dev/null && break
  sleep 0.1
done
"$@"
