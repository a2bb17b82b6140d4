-- Build the asset from this file and the asset SQL: rm -f src/main/assets/tordatra.sqlite && cat src/main/sql/schema.sql src/main/assets/services.sql src/main/assets/stops.sql src/main/assets/updates.sql | sqlite3 src/main/assets/tordatra.sqlite
CREATE TABLE android_metadata (locale TEXT);
INSERT INTO android_metadata VALUES ('en_US');
CREATE TABLE `stop` (id INTEGER PRIMARY KEY, atco_code TEXT, name TEXT, locality TEXT, bearing TEXT, latitude TEXT, longitude TEXT, line TEXT DEFAULT '');
CREATE TABLE `service` (id INTEGER PRIMARY KEY, code TEXT, line TEXT, origin TEXT, destination TEXT, description TEXT);
CREATE TABLE `update` (id INTEGER PRIMARY KEY, title TEXT, body TEXT, date TEXT, category INTEGER);
CREATE TABLE `update_category` (id INTEGER PRIMARY KEY, name TEXT);
INSERT INTO `update_category` (id, name) VALUES (1, 'alert'), (2, 'bus'), (3, 'diversion'), (4, 'marker'), (5, 'route'), (6, 'stop'), (7, 'time');
CREATE TABLE `app_data` (name TEXT PRIMARY KEY, last_updated TEXT);
INSERT INTO `app_data` (name, last_updated) VALUES ('tnds', '2024-03-04T05:30:00'), ('updates', '2024-04-29T09:00:00');
CREATE TABLE `star_stop` (atco_code TEXT PRIMARY KEY);
CREATE TABLE `star_service` (service TEXT PRIMARY KEY);
-- DbHelper.VERSION
PRAGMA user_version = 2;
