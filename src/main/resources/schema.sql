-- Metadata database (UMDH): the tables and columns that the Data Transformation service reads and writes.
CREATE TABLE IF NOT EXISTS bdi_tbl_34 (
	bdi_attrib_560 INT PRIMARY KEY,
	bdi_attrib_511 INT,
	bdi_attrib_564 INT,
	bdi_attrib_562 TEXT,
	bdi_attrib_568 DATETIME,
	bdi_attrib_569 INT,
	bdi_attrib_572 TEXT
);
CREATE TABLE IF NOT EXISTS bdi_tbl_45 (
	bdi_attrib_938 INT PRIMARY KEY,
	bdi_attrib_440 INT,
	bdi_attrib_939 VARCHAR(255),
	bdi_attrib_1016 INT,
	bdi_attrib_943 VARCHAR(255),
	bdi_attrib_1011 VARCHAR(1024),
	bdi_attrib_949 TEXT,
	bdi_attrib_1017 VARCHAR(1024),
	bdi_attrib_1012 INT,
	bdi_attrib_1010 VARCHAR(50),
	bdi_attrib_974 INT,
	bdi_attrib_1036 VARCHAR(1024),
	bdi_attrib_1031 INT
);
CREATE TABLE IF NOT EXISTS bdi_tbl_100 (
	bdi_attrib_938 INT,
	bdi_attrib_5800 VARCHAR(255),
	bdi_attrib_5801 VARCHAR(255),
	bdi_attrib_5802 VARCHAR(255),
	bdi_attrib_5808 INT,
	bdi_attrib_5809 INT
);
CREATE TABLE IF NOT EXISTS bdi_tbl_16 (
	bdi_attrib_115 VARCHAR(255),
	bdi_attrib_116 VARCHAR(255),
	bdi_attrib_117 TEXT
);
CREATE TABLE IF NOT EXISTS bdi_tbl_53 (
	bdi_attrib_938 INT,
	bdi_attrib_1033 VARCHAR(1024),
	bdi_attrib_1035 VARCHAR(255),
	bdi_attrib_1100 INT
);
CREATE TABLE IF NOT EXISTS bdi_tbl_49 (
	bdi_attrib_1100 INT PRIMARY KEY,
	bdi_attrib_223 VARCHAR(50)
);
CREATE TABLE IF NOT EXISTS bdi_tbl_20 (
	bdi_attrib_223 VARCHAR(50) PRIMARY KEY,
	bdi_attrib_224 TEXT
);
CREATE TABLE IF NOT EXISTS bdi_tbl_41 (
	bdi_attrib_800 INT PRIMARY KEY,
	bdi_attrib_804 INT,
	bdi_attrib_805 INT,
	bdi_attrib_807 INT,
	bdi_attrib_809 INT,
	bdi_attrib_810 INT,
	bdi_attrib_814 TEXT,
	bdi_attrib_815 TEXT,
	bdi_attrib_816 TEXT,
	bdi_attrib_817 TEXT
);
