CREATE TABLE jfconfig_platform_config (
    config_key    VARCHAR(255) NOT NULL PRIMARY KEY,
    configuration BYTEA,
    revision      BIGINT       NOT NULL,
    is_secret     SMALLINT     NOT NULL DEFAULT 0,
    created       BIGINT       NOT NULL,
    modified      BIGINT       NOT NULL
);

CREATE TABLE jfconfig_servers (
    server_id      VARCHAR(64)  NOT NULL PRIMARY KEY,
    created        BIGINT       NOT NULL,
    node_id        VARCHAR(255) NOT NULL UNIQUE,
    version        VARCHAR(255) NOT NULL,
    last_heartbeat BIGINT       NOT NULL
);
