-- The POI schema of the made-up Mountain View places (NA, denali): two Starbucks of one chain and
-- Blue Bottle Coffee with a coffee category only, each with an address on Castro St or El Camino
-- Real; the categories, chain and frequent POI names the knowledge build reads.
create schema mv_poi;
create table mv_poi.place_category_hierarchy (category_id int, hierarchy_id text, category_label text, aliases text,
  parent_category_id int, has_children boolean, language_code text, discoverable int, visiable text, display_seq int);
insert into mv_poi.place_category_hierarchy values
  (100, '1', 'Food', null, -1, true, 'ENG', 1, '1', 1),
  (101, '1', 'Coffee Shop', null, 100, false, 'ENG', 1, '1', 2);
create table mv_poi.place_category_alias (id int, alias text, lang text, preferred boolean, typo boolean);
insert into mv_poi.place_category_alias values (101, 'Cafe', 'ENG', false, false);
create table mv_poi.chain (chain_id text, name text, lang text);
insert into mv_poi.chain values ('7', 'Starbucks', 'ENG');
create table mv_poi.place_chain (poi_id bigint, chain_id text);
insert into mv_poi.place_chain values (1001, '7'), (1002, '7');
create table mv_poi.place_category_chain (category_id int, chain_id int);
insert into mv_poi.place_category_chain values (101, 7);
-- One row per place in the columns the POI CSV export writes (search/NA/postgresql_copy.sql).
-- address_gather: code@-@value@-@language joined by ``: 16 state, 18 city, 20 postal code,
-- 21/23 display/navigation door number, 22/24 display/navigation street.
-- brand_name_gather: name@-@language@-@@-@@-@@-@@-@28 (28 = official name).
create table mv_poi.place_full_view (poi_id bigint, country text, vendor_poi_id text, dis_lat double precision,
  dis_lon double precision, nav_lat double precision, nav_lon double precision, address_gather text,
  brand_name_gather text, category_id_gather text, chain_gather text, airport_code text, vendor_code text,
  is_national text, is_state_importance text, is_city_importance text);
insert into mv_poi.place_full_view values
  (1001, 'USA', 'NT-1001', 37.3893, -122.0819, 37.3893, -122.0818,
   '16@-@CA@-@ENG``18@-@Mountain View@-@ENG``20@-@94041``21@-@201``22@-@Castro St@-@ENG``23@-@201``24@-@Castro St@-@ENG',
   'Starbucks@-@ENG@-@@-@@-@@-@@-@28', '101', '7', null, 'NOCO', null, null, null),
  (1002, 'USA', 'NT-1002', 37.3855, -122.0846, 37.3855, -122.0845,
   '16@-@CA@-@ENG``18@-@Mountain View@-@ENG``20@-@94040``21@-@850``22@-@El Camino Real@-@ENG``23@-@850``24@-@El Camino Real@-@ENG',
   'Starbucks@-@ENG@-@@-@@-@@-@@-@28', '101', '7', null, 'NOCO', null, null, null),
  (1003, 'USA', 'NT-1003', 37.3925, -122.0794, 37.3925, -122.0793,
   '16@-@CA@-@ENG``18@-@Mountain View@-@ENG``20@-@94041``21@-@150``22@-@Castro St@-@ENG``23@-@150``24@-@Castro St@-@ENG',
   'Blue Bottle Coffee@-@ENG@-@@-@@-@@-@@-@28', '101', null, null, 'NOCO', null, null, null);
create schema knowledge_mining;
create table knowledge_mining.t1_exec_details_new (exec_id int, country text, schema text, is_active text);
insert into knowledge_mining.t1_exec_details_new values (1, 'USA', 'mv_poi', 'YES');
create table knowledge_mining.t1_places_geohash (exec_id int, lang text, poi_name text, geohash text, total_count int);
insert into knowledge_mining.t1_places_geohash values (1, 'ENG', 'Blue Bottle Coffee', '"9q9h"=>"1"', 1);
