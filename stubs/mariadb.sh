#!/usr/bin/env bash
# Stand-in runtime for the CMS database: installs MariaDB (Debian's mariadb-server) when missing,
# starts it on localhost and creates the database `enrollment` and its user. Idempotent.
set -euo pipefail

if ! command -v mariadbd >/dev/null 2>&1; then
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq mariadb-server >/dev/null
fi

if ! mariadb-admin ping --silent >/dev/null 2>&1; then
    mkdir -p /run/mysqld
    chown mysql:mysql /run/mysqld 2>/dev/null || true
    if [ ! -d /var/lib/mysql/mysql ]; then
        mariadb-install-db --user=mysql --datadir=/var/lib/mysql >/dev/null
    fi
    (mariadbd-safe --user=mysql --bind-address=127.0.0.1 >/dev/null 2>&1 &)
    for _ in $(seq 1 60); do
        mariadb-admin ping --silent >/dev/null 2>&1 && break
        sleep 1
    done
fi

mariadb -uroot <<'SQL'
CREATE DATABASE IF NOT EXISTS enrollment CHARACTER SET utf8mb4 COLLATE utf8mb4_unicode_ci;
CREATE USER IF NOT EXISTS 'enrollment'@'localhost' IDENTIFIED BY 'enrollment';
CREATE USER IF NOT EXISTS 'enrollment'@'127.0.0.1' IDENTIFIED BY 'enrollment';
GRANT ALL PRIVILEGES ON enrollment.* TO 'enrollment'@'localhost';
GRANT ALL PRIVILEGES ON enrollment.* TO 'enrollment'@'127.0.0.1';
CREATE DATABASE IF NOT EXISTS enrollment_test CHARACTER SET utf8mb4 COLLATE utf8mb4_unicode_ci;
GRANT ALL PRIVILEGES ON enrollment_test.* TO 'enrollment'@'localhost';
GRANT ALL PRIVILEGES ON enrollment_test.* TO 'enrollment'@'127.0.0.1';
FLUSH PRIVILEGES;
SQL
echo "MariaDB ready: database enrollment on localhost"
