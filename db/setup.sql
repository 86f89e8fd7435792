-- The project's database and user on the local MariaDB (run as root: mariadb < db/setup.sql).
-- The tables are made by Hibernate (hbm2ddl) when the service starts.
CREATE DATABASE IF NOT EXISTS security DEFAULT CHARACTER SET utf8mb4;
CREATE USER IF NOT EXISTS 'security'@'127.0.0.1' IDENTIFIED BY 'security-pass';
GRANT ALL PRIVILEGES ON security.* TO 'security'@'127.0.0.1';
