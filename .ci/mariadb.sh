#!/usr/bin/env bash
# Starts a local MariaDB (standing for the MySQL server) and creates the test database and user
# that the tests use by default (database lmutest, user lmu, password lmu, on localhost:3306).
set -eu
cat > /etc/mysql/mariadb.conf.d/99-lmu.cnf <<'CNF'
[mysqld]
secure_file_priv = ""
bind-address = 127.0.0.1
port = 3306
CNF
if ! mysqladmin ping >/dev/null 2>&1; then
  mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld
  (mysqld_safe >/dev/null 2>&1 &)
  for i in $(seq 1 60); do mysqladmin ping >/dev/null 2>&1 && break; sleep 1; done
fi
mysql -uroot <<'SQL'
-- the original tables have keys over several char(255) columns, which need a 3-byte charset
-- to stay under MyISAM's key length limit
CREATE DATABASE IF NOT EXISTS lmutest CHARACTER SET utf8mb3 COLLATE utf8mb3_general_ci;
ALTER DATABASE lmutest CHARACTER SET utf8mb3 COLLATE utf8mb3_general_ci;
CREATE USER IF NOT EXISTS 'lmu'@'localhost' IDENTIFIED BY 'lmu';
CREATE USER IF NOT EXISTS 'lmu'@'127.0.0.1' IDENTIFIED BY 'lmu';
GRANT ALL PRIVILEGES ON lmutest.* TO 'lmu'@'localhost';
GRANT ALL PRIVILEGES ON lmutest.* TO 'lmu'@'127.0.0.1';
GRANT FILE ON *.* TO 'lmu'@'localhost';
GRANT FILE ON *.* TO 'lmu'@'127.0.0.1';
FLUSH PRIVILEGES;
SQL
