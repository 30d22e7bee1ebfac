-- Tables that FileArchiveThread and JAB.ResourceLib read and write, for SQLite.
CREATE TABLE IF NOT EXISTS picture (picture_rn INTEGER PRIMARY KEY AUTOINCREMENT, image TEXT, name TEXT, path TEXT);
CREATE TABLE IF NOT EXISTS enhancement_status (enhancement_status_rn INTEGER PRIMARY KEY AUTOINCREMENT, enhancement_status_id TEXT);
CREATE TABLE IF NOT EXISTS enhancement (enhancement_rn INTEGER PRIMARY KEY AUTOINCREMENT, enhancement_status_rn INTEGER, team_member_rn INTEGER);
CREATE TABLE IF NOT EXISTS resource (resource_rn INTEGER PRIMARY KEY AUTOINCREMENT, resource_dte_crtd TEXT, team_member_rn INTEGER, resource_id TEXT, resource_vle TEXT, enhancement_rn INTEGER, release_number_rn INTEGER, resource_path TEXT, resource_type TEXT, resource_jab_area TEXT);
