-- Repository schema (PostgreSQL 15) of the database PG.ABCDATABASE = "sqlmaestro".
--
-- Holds the tables, views and functions that RunBatch (jobs and steps), the metadata service
-- and the launcher read and write through the connection "ABC". Columns and types follow the
-- SQL in the code. Every statement can run again on a loaded database: tables and schemas are
-- created only when missing, views and functions are replaced, seed rows are kept.
--
-- Load as the database owner:  psql -h HOST -p PORT -U USER -d sqlmaestro -f sql/repository.sql

CREATE SCHEMA IF NOT EXISTS metrics;
CREATE SCHEMA IF NOT EXISTS iapp;

---------------------------------------------------------------------------------------------------
-- Settings and connection definitions, read at every start
---------------------------------------------------------------------------------------------------

-- Read by JdbcConnectionManager.syncConnection; every value is parsed with Long.parseLong.
CREATE TABLE IF NOT EXISTS public.t_system_settings (
    param_name  text PRIMARY KEY,
    param_value text NOT NULL
);

INSERT INTO public.t_system_settings (param_name, param_value) VALUES
    ('config_abc_vaccum_seconds', '900'),
    ('config_job_max_alive_seconds', '43200000'),
    ('config_onstage_buffer', '1000'),
    ('config_abc_rollup_seconds', '1200'),
    ('config_job_log_hist_seconds', '43200000'),
    ('config_control_test_log_hist_seconds', '43200000')
ON CONFLICT (param_name) DO NOTHING;

-- JDBC connections; connection_name is the id callers use (the name ABC is the repository itself).
-- password64 is the Base64 of the UTF-8 password; jdbc_driver_jar is a file in $ABCJDBCDIR.
CREATE TABLE IF NOT EXISTS public.t_jdbc (
    connection_id     text,
    connection_name   text PRIMARY KEY,
    connection_string text,
    jdbc_driver_name  text,
    user_name         text,
    password64        text,
    jdbc_driver_jar   text,
    create_ts         timestamp DEFAULT current_timestamp
);

-- General (cloud, file, SMTP, Spark...) connections; connection_parameters holds lines
-- "argname,base64(value)" joined by a newline.
CREATE TABLE IF NOT EXISTS public.t_connection_general (
    connection_type_name  text,
    connection_name       text PRIMARY KEY,
    connection_parameters text
);

-- SSH connections (connection_type_cd 'H'); password_encrypted_txt is Base64,
-- database_instance_nm holds "key:sftp:keyfile".
CREATE TABLE IF NOT EXISTS public.connection2 (
    connection_nm              text PRIMARY KEY,
    host_distinguished_nm      text,
    secondary_distinguished_nm text,
    login_nm                   text,
    password_encrypted_txt     text,
    database_instance_nm       text,
    port_num                   bigint,
    connection_type_cd         text
);

-- Servers for --server / --slave.
CREATE TABLE IF NOT EXISTS public.t_maestro_servers (
    server_name                text PRIMARY KEY,
    server_address             text,
    server_ssh_connection_name text,
    is_master                  boolean NOT NULL DEFAULT false
);

---------------------------------------------------------------------------------------------------
-- Batch, job and step run tracking
---------------------------------------------------------------------------------------------------

-- One row per batch (workflow) name, written by deploy_batch_cycle.
CREATE TABLE IF NOT EXISTS public.batch_cycle (
    batch_cycle_id      bigserial PRIMARY KEY,
    batch_cycle_nm      text NOT NULL,
    batch_cycle_type_cd text,
    batch_cycle_desc    text,
    create_ts           timestamp NOT NULL DEFAULT current_timestamp,
    last_upd_ts         timestamp
);
CREATE UNIQUE INDEX IF NOT EXISTS batch_cycle_nm_uq ON public.batch_cycle (upper(batch_cycle_nm));

-- One row per run; batch_run_num is the global run number.
CREATE TABLE IF NOT EXISTS public.batch_cycle_run (
    batch_run_num              bigserial PRIMARY KEY,
    batch_cycle_id             bigint NOT NULL,
    batch_status_cd            text,
    batch_cycle_highwater_mark text,
    batch_cycle_lowwater_mark  text,
    create_ts                  timestamp NOT NULL DEFAULT current_timestamp,
    start_ts                   timestamp,
    end_ts                     timestamp,
    last_upd_ts                timestamp
);
CREATE INDEX IF NOT EXISTS batch_cycle_run_batch_ix ON public.batch_cycle_run (batch_cycle_id, batch_run_num);

-- One row per job name, written by deploy_job.
CREATE TABLE IF NOT EXISTS public.job (
    job_id    bigserial PRIMARY KEY,
    job_nm    text NOT NULL,
    job_desc  text,
    create_ts timestamp NOT NULL DEFAULT current_timestamp
);
CREATE UNIQUE INDEX IF NOT EXISTS job_nm_uq ON public.job (upper(job_nm));

-- One row per (run, job).
CREATE TABLE IF NOT EXISTS public.batch_cycle_run_job (
    batch_run_num      bigint NOT NULL,
    job_id             bigint NOT NULL,
    job_status_cd      text,
    job_highwater_mark text,
    job_lowwater_mark  text,
    job_run_start_ts   timestamp,
    job_run_end_ts     timestamp,
    create_ts          timestamp NOT NULL DEFAULT current_timestamp,
    last_upd_ts        timestamp,
    PRIMARY KEY (batch_run_num, job_id)
);

-- One row per (run, job, step).
CREATE TABLE IF NOT EXISTS public.t_step_status (
    batch_run_num bigint,
    job_id        bigint,
    step_id       integer,
    step_name     text,
    step_type     text,
    step_status   text,
    update_ts     timestamp,
    start_ts      timestamp,
    end_ts        timestamp
);
CREATE INDEX IF NOT EXISTS t_step_status_run_ix ON public.t_step_status (batch_run_num, job_id, step_id);

-- Step log lines; affected_rows -2 marks an SQL error.
CREATE TABLE IF NOT EXISTS public.t_step_run_detail (
    batch_run_num       bigint,
    job_id              bigint,
    step_id             integer,
    step_name           text,
    step_type           text,
    log_ordinal         bigint,
    log_is_error        boolean,
    log_message         text,
    log_message_stack   text,
    affected_size_bytes bigint,
    affected_rows       bigint,
    create_ts           timestamp DEFAULT current_timestamp
);
CREATE INDEX IF NOT EXISTS t_step_run_detail_run_ix ON public.t_step_run_detail (batch_run_num, job_id);

-- One row per job execution; run_seq_number (epoch seconds) is not unique.
CREATE TABLE IF NOT EXISTS public.t_workflow_state_history (
    run_seq_number bigint,
    run_number     bigint,
    job_id         bigint,
    job_name       text,
    initialized_ts timestamp,
    started_ts     timestamp,
    finished_ts    timestamp,
    status_code    text,
    status_value   text,
    record_updated timestamp
);
CREATE INDEX IF NOT EXISTS t_workflow_state_history_seq_ix ON public.t_workflow_state_history (run_seq_number);

-- Process of each run; clearPID closes every row whose state is not OK or KILLED.
CREATE TABLE IF NOT EXISTS public.t_pid_sessions (
    run_number    bigint,
    workflow_name text,
    server_host   text,
    pid           bigint,
    pid_state     text NOT NULL DEFAULT 'RUNNING',
    start_ts      timestamp DEFAULT current_timestamp,
    updated_ts    timestamp,
    stop_ts       timestamp
);

-- Mail alert per batch file name: alert_condition WF_SUCCESS, WF_ALL_STATE or other.
CREATE TABLE IF NOT EXISTS public.t_job_alert_setting (
    job_name        text,
    connection_name text,
    alert_condition text
);

-- Per-step watermark (isWatermarkEnabled); the name is stored upper-cased, the value is a long.
CREATE TABLE IF NOT EXISTS public.t_step_watermark (
    watermark_name  text NOT NULL,
    watermark_value text,
    last_updated    timestamp DEFAULT current_timestamp
);
CREATE UNIQUE INDEX IF NOT EXISTS t_step_watermark_nm_uq ON public.t_step_watermark (upper(watermark_name));

-- Average run time of completed jobs over the last 15 days, in whole seconds (read with
-- Long.parseLong, so bigint).
CREATE OR REPLACE VIEW public.v_job_run_seconds_avg_15d AS
SELECT j.job_nm,
       cast(avg(extract(epoch FROM (r.job_run_end_ts - r.job_run_start_ts))) AS bigint) AS run_seconds_avg
FROM public.batch_cycle_run_job r
JOIN public.job j ON j.job_id = r.job_id
WHERE r.job_status_cd IN ('COMPLETE', 'COMPLETE_OVERRIDE')
  AND r.job_run_start_ts IS NOT NULL
  AND r.job_run_end_ts IS NOT NULL
  AND r.job_run_start_ts >= current_timestamp - interval '15 days'
GROUP BY j.job_nm;

---------------------------------------------------------------------------------------------------
-- Metadata service queue
---------------------------------------------------------------------------------------------------

-- request_data: lines "name,base64(value)" with at least meta_id and meta_type.
CREATE TABLE IF NOT EXISTS public.t_meta_request (
    meta_id       bigint PRIMARY KEY,
    server_id     text,
    request_data  text,
    is_touched    boolean NOT NULL DEFAULT false,
    request_state text,
    updated_date  timestamp,
    created_date  timestamp NOT NULL DEFAULT current_timestamp
);

CREATE TABLE IF NOT EXISTS public.t_meta_response (
    meta_id              bigint,
    response_data        bytea,
    response_data_length integer,
    created_date         timestamp NOT NULL DEFAULT current_timestamp
);

---------------------------------------------------------------------------------------------------
-- Tables of single step types
---------------------------------------------------------------------------------------------------

-- CONTROLTEST: test definitions; both queries are Base64 SQL.
CREATE TABLE IF NOT EXISTS public.control_test (
    control_test_id           text PRIMARY KEY,
    control_test_nm           text,
    control_test_type_cd      text,
    expected_query_connection text,
    expected_value_query      text,
    actual_query_connection   text,
    actual_value_query        text
);

-- CONTROLTEST: values per run, test name and grouping key, written by the two set_* functions.
CREATE TABLE IF NOT EXISTS public.control_test_result (
    batch_run_num   bigint NOT NULL,
    control_test_nm text NOT NULL,
    group_key       text NOT NULL,
    expected_value  numeric,
    actual_value    numeric,
    update_ts       timestamp DEFAULT current_timestamp,
    PRIMARY KEY (batch_run_num, control_test_nm, group_key)
);

-- SQLMETRICS: definitions (source/target objects per group, expressions per definition) and results.
CREATE TABLE IF NOT EXISTS metrics.dq_group_schema (
    dq_group_id    bigint PRIMARY KEY,
    src_connection text,
    src_catalog    text,
    src_schema     text,
    src_table      text,
    tgt_connection text,
    tgt_catalog    text,
    tgt_schema     text,
    tgt_table      text
);

CREATE TABLE IF NOT EXISTS metrics.dq_definition (
    dq_id                bigint PRIMARY KEY,
    dq_group_id          bigint NOT NULL,
    dq_type              text,
    dq_name              text,
    src_expression       text,
    src_column           text,
    src_query            text,
    src_filter_condition text,
    tgt_expression       text,
    tgt_column           text,
    tgt_query            text,
    tgt_filter_condition text
);

CREATE TABLE IF NOT EXISTS metrics.dq_result (
    dq_id            bigint,
    batch_run_number bigint,
    job_id           bigint,
    is_source        boolean,
    metrics_key      text,
    metrics_value    text,
    update_ts        timestamp DEFAULT current_timestamp
);

-- Deleted per run and job at every job start.
CREATE TABLE IF NOT EXISTS metrics.data_quality_metrics (
    run_number bigint,
    job_id     bigint
);

-- WRITEINCIDENT: both tables keep the same column order (insert ... select a.*).
CREATE TABLE IF NOT EXISTS iapp.incidents (
    itype      integer,
    ikey       text,
    idata      text,
    idesc      text,
    status_id  integer,
    eltm_txid  bigint,
    created_ts timestamp DEFAULT current_timestamp
);

CREATE TABLE IF NOT EXISTS iapp._incidents_tmp (
    itype      integer,
    ikey       text,
    idata      text,
    idesc      text,
    status_id  integer,
    eltm_txid  bigint,
    created_ts timestamp DEFAULT current_timestamp
);

-- Pipe export profiles; attributed_metadata is a comma list of name:sqlType:length:scale.
CREATE TABLE IF NOT EXISTS public.pipe_schema2s3 (
    profile_name        text PRIMARY KEY,
    parent_type         text,
    child_type          text,
    source_connection   text,
    data_object_path    text,
    wm_field_name       text,
    wm_value            text,
    key_fields          text,
    attributed_metadata text
);

CREATE TABLE IF NOT EXISTS public.pipe_schema2s3_loads (
    eltm_xid      bigint,
    profile_name  text,
    s3_url        text,
    rows_exported bigint,
    created_ts    timestamp DEFAULT current_timestamp
);

-- ML steps: parameters in AgentArg form.
CREATE TABLE IF NOT EXISTS public.ml_models (
    model_name       text PRIMARY KEY,
    model_parameters text
);

CREATE TABLE IF NOT EXISTS public.ml_feature_transformation (
    trans_name       text PRIMARY KEY,
    trans_parameters text
);

-- METAPROFILE: metric name to Base64 SQL expression, and the results.
CREATE TABLE IF NOT EXISTS public.t_column_profile_sql (
    profile_name   text PRIMARY KEY,
    profile_sql_64 text
);

CREATE TABLE IF NOT EXISTS public.t_column_profile_results (
    connection_name text,
    table_path      text,
    column_path     text,
    column_name     text,
    metrics_name    text,
    metrics_result  text,
    created_ts      timestamp DEFAULT current_timestamp
);

-- Schema profiles of Parquet writes; every text column but the profile type, authors and
-- arg_data is Base64.
CREATE TABLE IF NOT EXISTS public.t_sql_profile_table (
    profile_id       bigserial PRIMARY KEY,
    profile_name     text NOT NULL,
    profile_type     text,
    data_object_addr text,
    data_object      text,
    created_by       text,
    updated_by       text,
    arg_data         text,
    created_ts       timestamp DEFAULT current_timestamp,
    updated_ts       timestamp DEFAULT current_timestamp
);

CREATE TABLE IF NOT EXISTS public.t_sql_profile_column (
    profile_id        bigint NOT NULL,
    column_order      integer,
    column_name       text,
    data_type         text,
    column_expression text,
    column_length     bigint,
    column_scale      integer
);

-- The profile columns with the Base64 texts decoded.
CREATE OR REPLACE VIEW public.v_sql_profile_column AS
SELECT profile_id,
       column_order,
       convert_from(decode(column_name, 'base64'), 'UTF8')       AS column_name,
       convert_from(decode(data_type, 'base64'), 'UTF8')         AS data_type,
       convert_from(decode(column_expression, 'base64'), 'UTF8') AS column_expression,
       column_length,
       column_scale
FROM public.t_sql_profile_column;

---------------------------------------------------------------------------------------------------
-- Functions
---------------------------------------------------------------------------------------------------

-- Registers the batch by name (case-insensitive) and returns its id.
CREATE OR REPLACE FUNCTION public.deploy_batch_cycle(p_name text, p_type_cd text, p_desc text)
RETURNS bigint LANGUAGE sql AS $$
    INSERT INTO public.batch_cycle AS b (batch_cycle_nm, batch_cycle_type_cd, batch_cycle_desc)
    VALUES (p_name, p_type_cd, p_desc)
    ON CONFLICT ((upper(batch_cycle_nm))) DO UPDATE
        SET batch_cycle_type_cd = excluded.batch_cycle_type_cd,
            batch_cycle_desc = excluded.batch_cycle_desc,
            last_upd_ts = current_timestamp
    RETURNING b.batch_cycle_id;
$$;

-- Starts a new run of the batch and returns its run number. The run has no status until
-- f_set_batch_cycle_run_status writes one.
CREATE OR REPLACE FUNCTION public.make_batch_cycle_run_by_id(p_batch_id bigint)
RETURNS bigint LANGUAGE sql AS $$
    INSERT INTO public.batch_cycle_run (batch_cycle_id) VALUES (p_batch_id)
    RETURNING batch_run_num;
$$;

-- Stores the status of a run; RUNNING stamps start_ts, a final status stamps end_ts.
CREATE OR REPLACE FUNCTION public.f_set_batch_cycle_run_status(p_run bigint, p_status text)
RETURNS text LANGUAGE sql AS $$
    UPDATE public.batch_cycle_run
       SET batch_status_cd = p_status,
           start_ts = CASE WHEN p_status = 'RUNNING' THEN current_timestamp ELSE start_ts END,
           end_ts = CASE WHEN p_status IN ('COMPLETE', 'COMPLETE_OVERRIDE', 'FAILED', 'TERMINATED', 'SKIPPED')
                         THEN current_timestamp ELSE end_ts END,
           last_upd_ts = current_timestamp
     WHERE batch_run_num = p_run
    RETURNING batch_status_cd;
$$;

-- Status of the latest run of the batch that has a status. A batch with no such run has nothing
-- active, so it reports COMPLETE and may start.
CREATE OR REPLACE FUNCTION public.get_latest_batch_status(p_name text)
RETURNS text LANGUAGE sql STABLE AS $$
    SELECT coalesce(
        (SELECT r.batch_status_cd
           FROM public.batch_cycle_run r
           JOIN public.batch_cycle b ON b.batch_cycle_id = r.batch_cycle_id
          WHERE upper(b.batch_cycle_nm) = upper(p_name)
            AND r.batch_status_cd IS NOT NULL
          ORDER BY r.batch_run_num DESC
          LIMIT 1),
        'COMPLETE');
$$;

-- The data validity window of a run is the previous whole day: from yesterday 00:00:00 to today
-- 00:00:00, as 'YYYY-MM-DD HH24:MI:SS'.
CREATE OR REPLACE FUNCTION public.calculate_data_validity_start_ts(p_type_cd text)
RETURNS text LANGUAGE sql STABLE AS $$
    SELECT to_char(current_date - 1, 'YYYY-MM-DD') || ' 00:00:00';
$$;

CREATE OR REPLACE FUNCTION public.calc_end_data_validity_ts(p_batch_name text)
RETURNS text LANGUAGE sql STABLE AS $$
    SELECT to_char(current_date, 'YYYY-MM-DD') || ' 00:00:00';
$$;

CREATE OR REPLACE FUNCTION public.calculate_data_validity_period(p_type_cd text)
RETURNS text LANGUAGE sql STABLE AS $$
    SELECT '1 day'::text;
$$;

-- Watermarks stored by the WATERMARK step (isBatch) on the latest earlier run that has one; the
-- current run has none yet. NULL when no run has one.
CREATE OR REPLACE FUNCTION public.get_last_batch_highwater_mark_by_nm(p_name text)
RETURNS text LANGUAGE sql STABLE AS $$
    SELECT r.batch_cycle_highwater_mark
      FROM public.batch_cycle_run r
      JOIN public.batch_cycle b ON b.batch_cycle_id = r.batch_cycle_id
     WHERE upper(b.batch_cycle_nm) = upper(p_name)
       AND r.batch_cycle_highwater_mark IS NOT NULL
     ORDER BY r.batch_run_num DESC
     LIMIT 1;
$$;

CREATE OR REPLACE FUNCTION public.get_last_batch_lowwater_mark_by_nm(p_name text)
RETURNS text LANGUAGE sql STABLE AS $$
    SELECT r.batch_cycle_lowwater_mark
      FROM public.batch_cycle_run r
      JOIN public.batch_cycle b ON b.batch_cycle_id = r.batch_cycle_id
     WHERE upper(b.batch_cycle_nm) = upper(p_name)
       AND r.batch_cycle_lowwater_mark IS NOT NULL
     ORDER BY r.batch_run_num DESC
     LIMIT 1;
$$;

-- Registers the job by name (case-insensitive) and returns its id.
CREATE OR REPLACE FUNCTION public.deploy_job(p_name text, p_desc text)
RETURNS bigint LANGUAGE sql AS $$
    INSERT INTO public.job AS j (job_nm, job_desc)
    VALUES (p_name, p_desc)
    ON CONFLICT ((upper(job_nm))) DO UPDATE
        SET job_desc = excluded.job_desc
    RETURNING j.job_id;
$$;

-- Id of a registered job; JOBSTEP passes the job's file name, so a trailing ".xml" is ignored.
-- NULL when the job is unknown.
CREATE OR REPLACE FUNCTION public.get_existing_job_id(p_name text)
RETURNS bigint LANGUAGE sql STABLE AS $$
    SELECT job_id
      FROM public.job
     WHERE upper(job_nm) = upper(regexp_replace(trim(p_name), '\.xml$', '', 'i'));
$$;

-- Stores the status of a job in a run (adding the row when missing) and returns the job id.
CREATE OR REPLACE FUNCTION public.set_job_run_status(p_run bigint, p_job_id bigint, p_status text)
RETURNS bigint LANGUAGE sql AS $$
    INSERT INTO public.batch_cycle_run_job AS r (batch_run_num, job_id, job_status_cd, last_upd_ts)
    VALUES (p_run, p_job_id, p_status, current_timestamp)
    ON CONFLICT (batch_run_num, job_id) DO UPDATE
        SET job_status_cd = excluded.job_status_cd,
            last_upd_ts = excluded.last_upd_ts
    RETURNING r.job_id;
$$;

-- Same row with the initial status.
CREATE OR REPLACE FUNCTION public.make_batch_cycle_run_job(p_run bigint, p_job_id bigint, p_status text)
RETURNS bigint LANGUAGE sql AS $$
    SELECT public.set_job_run_status(p_run, p_job_id, p_status);
$$;

-- CONTROLTEST: expected and actual values per run, test name and grouping key.
CREATE OR REPLACE FUNCTION public.set_expected_test_value_by_test_nm(p_run bigint, p_test_nm text, p_group_key text, p_value numeric)
RETURNS boolean LANGUAGE sql AS $$
    INSERT INTO public.control_test_result AS t (batch_run_num, control_test_nm, group_key, expected_value)
    VALUES (p_run, p_test_nm, p_group_key, p_value)
    ON CONFLICT (batch_run_num, control_test_nm, group_key) DO UPDATE
        SET expected_value = excluded.expected_value,
            update_ts = current_timestamp
    RETURNING true;
$$;

CREATE OR REPLACE FUNCTION public.set_actual_test_value_by_test_nm(p_run bigint, p_test_nm text, p_group_key text, p_value numeric)
RETURNS boolean LANGUAGE sql AS $$
    INSERT INTO public.control_test_result AS t (batch_run_num, control_test_nm, group_key, actual_value)
    VALUES (p_run, p_test_nm, p_group_key, p_value)
    ON CONFLICT (batch_run_num, control_test_nm, group_key) DO UPDATE
        SET actual_value = excluded.actual_value,
            update_ts = current_timestamp
    RETURNING true;
$$;

-- Passed when the test has values for the run and expected equals actual for every grouping key.
CREATE OR REPLACE FUNCTION public.get_control_test_status_by_nm(p_run bigint, p_test_nm text)
RETURNS boolean LANGUAGE sql STABLE AS $$
    SELECT coalesce(bool_and(expected_value IS NOT DISTINCT FROM actual_value), false)
      FROM public.control_test_result
     WHERE batch_run_num = p_run
       AND control_test_nm = p_test_nm;
$$;

-- Parquet schema profiles: a new profile when p_existing_id is 0, else an update of that one.
-- Returns the profile id.
CREATE OR REPLACE FUNCTION public.upsert_t_sql_profile_table(p_existing_id bigint, p_profile_type text, p_profile_name text,
                                                             p_data_object_addr text, p_data_object text, p_created_by text,
                                                             p_updated_by text, p_arg_data text)
RETURNS bigint LANGUAGE plpgsql AS $$
DECLARE
    v_id bigint;
BEGIN
    IF p_existing_id > 0 THEN
        UPDATE public.t_sql_profile_table
           SET profile_type = p_profile_type,
               profile_name = p_profile_name,
               data_object_addr = p_data_object_addr,
               data_object = p_data_object,
               updated_by = p_updated_by,
               arg_data = p_arg_data,
               updated_ts = current_timestamp
         WHERE profile_id = p_existing_id
        RETURNING profile_id INTO v_id;
    END IF;

    IF v_id IS NULL THEN
        INSERT INTO public.t_sql_profile_table (profile_name, profile_type, data_object_addr, data_object,
                                               created_by, updated_by, arg_data)
        VALUES (p_profile_name, p_profile_type, p_data_object_addr, p_data_object,
                p_created_by, p_updated_by, p_arg_data)
        RETURNING profile_id INTO v_id;
    END IF;

    RETURN v_id;
END;
$$;

-- Deletes the columns of a profile; returns the number deleted.
CREATE OR REPLACE FUNCTION public.clear_t_sql_profile_columns(p_profile_id bigint)
RETURNS integer LANGUAGE plpgsql AS $$
DECLARE
    v_count integer;
BEGIN
    DELETE FROM public.t_sql_profile_column WHERE profile_id = p_profile_id;
    GET DIAGNOSTICS v_count = ROW_COUNT;
    RETURN v_count;
END;
$$;

-- Adds one column to a profile (name, type and expression Base64); returns 1.
CREATE OR REPLACE FUNCTION public.add_t_sql_profile_column(p_profile_id bigint, p_column_order integer, p_column_name text,
                                                           p_data_type text, p_column_expression text, p_column_length bigint,
                                                           p_column_scale integer)
RETURNS integer LANGUAGE sql AS $$
    INSERT INTO public.t_sql_profile_column (profile_id, column_order, column_name, data_type, column_expression,
                                             column_length, column_scale)
    VALUES (p_profile_id, p_column_order, p_column_name, p_data_type, p_column_expression, p_column_length, p_column_scale)
    RETURNING 1;
$$;
