CREATE DATABASE IF NOT EXISTS faxdb;
CREATE USER IF NOT EXISTS 'faxuser'@'localhost' IDENTIFIED BY 'DB_PASSWORD';
GRANT ALL ON faxdb.* TO 'faxuser'@'localhost';
USE faxdb;
CREATE TABLE IF NOT EXISTS opciones (email VARCHAR(255), nombre VARCHAR(255));
CREATE TABLE IF NOT EXISTS fax (archivo VARCHAR(255), remitente VARCHAR(255), fecha DATETIME, estado CHAR(1));
