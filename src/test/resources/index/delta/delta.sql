-- Two made-up releases of the NA POI data (denali). na_poi_base: the places of the previous release
-- (read by search/NA/postgresql_copy.sql) with the categories, chain and frequent POI names the
-- knowledge build reads. na_poi_test: the current release, with the change table place_delta (read by
-- search/NA/postgresql_delta_copy.sql): in space USA_CA 1001 renamed, 1002 deleted, 1003 added; in
-- space USA_NV 1004 added; category 600 renamed.
create schema na_poi_base;
create table na_poi_base.place_category_hierarchy (category_id int, hierarchy_id text, category_label text, aliases text,
  parent_category_id int, has_children boolean, language_code text, discoverable int, visiable text, display_seq int);
insert into na_poi_base.place_category_hierarchy values
  (100, '1', 'Food', null, -1, true, 'ENG', 1, '1', 1),
  (600, '1', 'Coffee Shop', null, 100, false, 'ENG', 1, '1', 2);
create table na_poi_base.place_category_alias (id int, alias text, lang text, preferred boolean, typo boolean);
create table na_poi_base.chain (chain_id text, name text, lang text);
insert into na_poi_base.chain values ('7', 'Bean Bros', 'ENG');
create table na_poi_base.place_chain (poi_id bigint, chain_id text);
create table na_poi_base.place_category_chain (category_id int, chain_id int);
create table na_poi_base.place_full_view (poi_id bigint, country text, vendor_poi_id text, dis_lat double precision,
  dis_lon double precision, nav_lat double precision, nav_lon double precision, address_gather text,
  brand_name_gather text, category_id_gather text, chain_gather text, airport_code text, vendor_code text,
  is_national text, is_state_importance text, is_city_importance text);
insert into na_poi_base.place_full_view values
  (1001, 'USA', null, 37.3880, -122.0830, null, null, null, 'Blue Bottle Coffee@-@ENG@-@@-@@-@@-@@-@28', '600', null,
   null, 'NOCO', null, null, null),
  (1002, 'USA', null, 37.3895, -122.0815, null, null, null, 'Red Rock Coffee@-@ENG@-@@-@@-@@-@@-@28', '600', null,
   null, 'NOCO', null, null, null),
  (1005, 'USA', null, 37.3940, -122.0790, null, null, null, 'Castro Coffee@-@ENG@-@@-@@-@@-@@-@28', '600', null,
   null, 'NOCO', null, null, null);

create schema na_poi_test;
-- category 600 renamed in the current release
create view na_poi_test.place_category_hierarchy as
  select category_id, hierarchy_id, case when category_id = 600 then 'Coffee House' else category_label end as category_label,
    aliases, parent_category_id, has_children, language_code, discoverable, visiable, display_seq
  from na_poi_base.place_category_hierarchy;
create view na_poi_test.place_category_alias as select * from na_poi_base.place_category_alias;
create view na_poi_test.chain as select * from na_poi_base.chain;
create view na_poi_test.place_chain as select * from na_poi_base.place_chain;
create view na_poi_test.place_category_chain as select * from na_poi_base.place_category_chain;
create table na_poi_test.place_delta (poi_id bigint, country text, vendor_poi_id text, dis_lat double precision,
  dis_lon double precision, nav_lat double precision, nav_lon double precision, address_gather text,
  brand_name_gather text, category_id_gather text, chain_gather text, airport_code text, vendor_code text,
  is_national text, is_state_importance text, is_city_importance text, flag text, space_code text);
insert into na_poi_test.place_delta values
  (1001, 'USA', null, 37.3880, -122.0830, null, null, null, 'Verve Coffee@-@ENG@-@@-@@-@@-@@-@28', '600', null, null,
   'NOCO', null, null, null, 'update', 'USA_CA'),
  (1002, 'USA', null, 37.3895, -122.0815, null, null, null, null, null, null, null, null, null, null, null, 'delete', 'USA_CA'),
  (1003, 'USA', null, 37.3870, -122.0850, null, null, null, 'Philz Coffee@-@ENG@-@@-@@-@@-@@-@28', '600', null, null,
   'NOCO', null, null, null, 'add', 'USA_CA'),
  (1004, 'USA', null, 39.5296, -119.8138, null, null, null, 'Reno Coffee@-@ENG@-@@-@@-@@-@@-@28', '600', null, null,
   'NOCO', null, null, null, 'add', 'USA_NV');
create view na_poi_test.place_full_view as
  select poi_id, country, vendor_poi_id, dis_lat, dis_lon, nav_lat, nav_lon, address_gather, brand_name_gather,
    category_id_gather, chain_gather, airport_code, vendor_code, is_national, is_state_importance, is_city_importance
  from na_poi_base.place_full_view where poi_id not in (select poi_id from na_poi_test.place_delta)
  union all
  select poi_id, country, vendor_poi_id, dis_lat, dis_lon, nav_lat, nav_lon, address_gather, brand_name_gather,
    category_id_gather, chain_gather, airport_code, vendor_code, is_national, is_state_importance, is_city_importance
  from na_poi_test.place_delta where flag <> 'delete';

create schema knowledge_mining;
create table knowledge_mining.t1_exec_details_new (exec_id int, country text, schema text, is_active text);
insert into knowledge_mining.t1_exec_details_new values (1, 'USA', 'na_poi_test', 'YES');
create table knowledge_mining.t1_places_geohash (exec_id int, lang text, poi_name text, geohash text, total_count int);
insert into knowledge_mining.t1_places_geohash values (1, 'ENG', 'Castro Coffee', '"9q9k"=>"1"', 1);
