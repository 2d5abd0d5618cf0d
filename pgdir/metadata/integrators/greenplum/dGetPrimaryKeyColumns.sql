SELECT a.attname
FROM pg_index i
JOIN pg_class c ON c.oid = i.indrelid
JOIN pg_namespace n ON n.oid = c.relnamespace
JOIN pg_attribute a ON a.attrelid = c.oid AND a.attnum = ANY (i.indkey)
WHERE i.indisprimary
  AND upper(n.nspname) = upper('$SCHEMA')
  AND upper(c.relname) = upper('$TABLE')
ORDER BY a.attnum
