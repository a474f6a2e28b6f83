-- Test cases of the knowledge delta (CaseGenerator): the category labels in ${language} that were
-- added, deleted or changed between the previous and the current schema, for region ${region}.
SELECT '${region}' AS space_id,
       CASE WHEN p.category_id IS NULL THEN 'add' WHEN c.category_id IS NULL THEN 'delete' ELSE 'update' END AS flag,
       'category_label' AS field, COALESCE(c.category_id, p.category_id)::text AS id,
       p.category_label AS old_value, c.category_label AS new_value
FROM ${cur_schema}.place_category_hierarchy c
  FULL JOIN ${pre_schema}.place_category_hierarchy p ON p.category_id = c.category_id AND p.language_code = c.language_code
WHERE c.category_label IS DISTINCT FROM p.category_label
  AND upper(COALESCE(c.language_code, p.language_code)) = upper('${language}')
ORDER BY 4
LIMIT ${limit}
