SELECT a.attname
FROM pg_constraint k
JOIN pg_class c ON c.oid = k.conrelid
JOIN pg_namespace n ON n.oid = c.relnamespace
JOIN pg_attribute a ON a.attrelid = c.oid AND a.attnum = ANY (k.conkey)
WHERE k.contype = 'f'
  AND upper(n.nspname) = upper('$SCHEMA')
  AND upper(c.relname) = upper('$TABLE')
ORDER BY k.conname, array_position(k.conkey, a.attnum)
