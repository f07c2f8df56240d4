#!/usr/bin/env bash
# Stand-in for the CMS: runs one request through the host's start (com.jsbsoft.jtf.core.HostMain).
# usage: stubs/host.sh [USER=<code>] '<request>' [file]
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q -B compile exec:java -Dexec.args="$*"
