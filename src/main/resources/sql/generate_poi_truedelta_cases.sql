-- Test cases of the POI delta (CaseGenerator): one per changed place of the current schema's change
-- table, with its name in the previous schema as the old value. ${cur_schema}, ${pre_schema} and
-- ${limit} are filled in by CaseGenerator.
SELECT d.space_code AS space_id, d.flag AS flag, 'brand_name_gather' AS field, d.poi_id::text AS id,
       p.brand_name_gather AS old_value, d.brand_name_gather AS new_value
FROM ${cur_schema}.place_delta d LEFT JOIN ${pre_schema}.place_full_view p ON p.poi_id = d.poi_id
ORDER BY d.poi_id
LIMIT ${limit}
