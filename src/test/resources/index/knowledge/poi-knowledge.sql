-- Tiny POI schema for KnowledgeIndexBuilder (NA, denali): two categories, one chain, three places and one
-- frequent POI name in knowledge_mining.
create schema na_poi_test;
create table na_poi_test.place_category_hierarchy (category_id int, hierarchy_id text, category_label text, aliases text,
  parent_category_id int, has_children boolean, language_code text, discoverable int, visiable text, display_seq int);
insert into na_poi_test.place_category_hierarchy values
  (100, '1', 'Food', null, -1, true, 'ENG', 1, '1', 1),
  (101, '1', 'Coffee Shop', null, 100, false, 'ENG', 1, '1', 2);
create table na_poi_test.place_category_alias (id int, alias text, lang text, preferred boolean, typo boolean);
insert into na_poi_test.place_category_alias values (101, 'Cafe', 'ENG', false, false);
create table na_poi_test.chain (chain_id text, name text, lang text);
insert into na_poi_test.chain values ('7', 'Bean Bros', 'ENG');
create table na_poi_test.place_chain (chain_id text);
insert into na_poi_test.place_chain values ('7');
create table na_poi_test.place_full_view (nav_lat double precision, nav_lon double precision, chain_gather text,
  category_id_gather text);
insert into na_poi_test.place_full_view values
  (37.3318, -121.8916, '7', '101'),
  (37.3352, -121.8811, '7', '101'),
  (37.7749, -122.4194, null, '100');
create table na_poi_test.place_category_chain (category_id int, chain_id int);
insert into na_poi_test.place_category_chain values (101, 7);
create schema knowledge_mining;
create table knowledge_mining.t1_exec_details_new (exec_id int, country text, schema text, is_active text);
insert into knowledge_mining.t1_exec_details_new values (1, 'USA', 'na_poi_test', 'YES');
create table knowledge_mining.t1_places_geohash (exec_id int, lang text, poi_name text, geohash text, total_count int);
insert into knowledge_mining.t1_places_geohash values (1, 'ENG', 'City Hall', '"9q9k"=>"3", "9q8y"=>"1"', 4);
