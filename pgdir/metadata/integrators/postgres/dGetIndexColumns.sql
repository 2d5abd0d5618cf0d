SELECT a.attname
FROM pg_attribute a
JOIN pg_class c ON c.oid = a.attrelid
JOIN pg_namespace n ON n.oid = c.relnamespace
WHERE upper(n.nspname) = upper('$SCHEMA')
  AND upper(c.relname) = upper('$TABLE')
  AND EXISTS (SELECT 1 FROM pg_index i WHERE i.indrelid = c.oid AND a.attnum = ANY (i.indkey))
ORDER BY a.attnum
