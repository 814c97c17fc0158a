-- Tables of the engines on PostgreSQL. KIND: S SMS, M MMS, I international SMS, L IMMS.
-- RESULT: 0 waiting, R reserved until REQTIME, Y sent, N send failed; a delivery report writes its
-- own result, and the batch engine sets 6 when none came within three days.
-- Times are yyyyMMddHHmmss; REQTIME '00000000000000' sends at once.
CREATE TABLE SUREData (
	SEQNO        BIGSERIAL    PRIMARY KEY,
	KIND         CHAR(1)      NOT NULL,
	RESULT       CHAR(1)      NOT NULL DEFAULT '0',
	USERCODE     VARCHAR(30),
	DEPTCODE     VARCHAR(12),
	REQNAME      VARCHAR(32),
	REQPHONE     VARCHAR(20),
	CALLNAME     VARCHAR(32),
	CALLPHONE    VARCHAR(400),
	COUNTRY      VARCHAR(8),
	SUBJECT      VARCHAR(120),
	MSG          TEXT,
	REQTIME      CHAR(14)     NOT NULL DEFAULT '00000000000000',
	INTIME       CHAR(14)     NOT NULL DEFAULT to_char(now(), 'YYYYMMDDHH24MISS'),
	SENTTIME     CHAR(14),
	RECVTIME     CHAR(14),
	ERRCODE      INT,
	RETRY        INT          NOT NULL DEFAULT 0,
	BATCHFLAG    INT          NOT NULL DEFAULT 0,
	FKCONTENT    BIGINT,
	TEMPLATECODE VARCHAR(30)
);

-- Finished rows, copied by the batch engine with SELECT *: the same columns in the same order.
-- SEQNO is not a key here, since a row sent again after a failure is copied once per send.
CREATE TABLE SURELog (
	SEQNO        BIGINT       NOT NULL,
	KIND         CHAR(1)      NOT NULL,
	RESULT       CHAR(1)      NOT NULL,
	USERCODE     VARCHAR(30),
	DEPTCODE     VARCHAR(12),
	REQNAME      VARCHAR(32),
	REQPHONE     VARCHAR(20),
	CALLNAME     VARCHAR(32),
	CALLPHONE    VARCHAR(400),
	COUNTRY      VARCHAR(8),
	SUBJECT      VARCHAR(120),
	MSG          TEXT,
	REQTIME      CHAR(14)     NOT NULL,
	INTIME       CHAR(14)     NOT NULL,
	SENTTIME     CHAR(14),
	RECVTIME     CHAR(14),
	ERRCODE      INT,
	RETRY        INT          NOT NULL,
	BATCHFLAG    INT          NOT NULL,
	FKCONTENT    BIGINT,
	TEMPLATECODE VARCHAR(30)
);

-- Files of MMS and IMMS rows, named by their FKCONTENT.
CREATE TABLE SUREContents (
	SEQNO        BIGSERIAL    PRIMARY KEY,
	FILECNT      INT          NOT NULL DEFAULT 0,
	FILEPATH1    VARCHAR(256),
	FILEPATH2    VARCHAR(256),
	FILEPATH3    VARCHAR(256)
);
