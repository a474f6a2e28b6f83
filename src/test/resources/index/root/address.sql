-- The address views of the made-up Mountain View data, as GeocodingIndexExecutor reads them
-- (schema name with "pipeline": the PIPELINE data provider, com.fenvovel.onboard.db.dao.impl.view).
-- Admins: 1 United States, 2 California, 3 Santa Clara County, 4 Mountain View.
-- Streets: 101 Castro St (door ranges 100-198 / 101-199, address point 100), 102 Villa St
-- (crosses Castro St), 103 W Dana St (door ranges 100-198 / 101-199).
CREATE SCHEMA addr_pipeline;

CREATE TABLE addr_pipeline.usa_base_admin_view (
    admin_id bigint PRIMARY KEY,
    vendorkey text,
    tngeolevel text,
    tngeosublevel text,
    boundary text,
    name_gather text
);
INSERT INTO addr_pipeline.usa_base_admin_view VALUES
 (1, 'V1', 'country', 'L1', NULL, '[{"short_nameid":11,"name":"United States","lang":"ENG","body":"United States","name_type":"ON","form":"FULL"},{"short_nameid":12,"name":"USA","lang":"ENG","body":"USA","name_type":"ON","form":"ABBR"}]'),
 (2, 'V2', 'state', 'L2', NULL, '[{"short_nameid":21,"name":"California","lang":"ENG","body":"California","name_type":"ON","form":"FULL"},{"short_nameid":22,"name":"CA","lang":"ENG","body":"CA","name_type":"ON","form":"ABBR"}]'),
 (3, 'V3', 'county', 'L3', NULL, '[{"short_nameid":31,"name":"Santa Clara","lang":"ENG","body":"Santa Clara","name_type":"ON","form":"FULL"}]'),
 (4, 'V4', 'city', 'L4', NULL, '[{"short_nameid":41,"name":"Mountain View","lang":"ENG","body":"Mountain View","name_type":"ON","form":"FULL"}]');

CREATE TABLE addr_pipeline.usa_final_admin_center_view (
    admin_center_id bigint PRIMARY KEY,
    type text,
    lat double precision,
    lon double precision,
    postalcode text,
    population bigint,
    maskvalue integer,
    geohash5_sorted text,
    name_gather text,
    country_admin_ids bigint[],
    state_admin_ids bigint[],
    county_admin_ids bigint[],
    city_admin_ids bigint[],
    locality_admin_ids bigint[],
    sub_locality_admin_ids bigint[]
);
INSERT INTO addr_pipeline.usa_final_admin_center_view VALUES
 (1001, 'country', 38.8951, -77.0364, NULL, 330000000, 0, '9q9ht|9q9hw|9q9k8|9qce7|dqcjq',
  (SELECT name_gather FROM addr_pipeline.usa_base_admin_view WHERE admin_id = 1), '{1}', NULL, NULL, NULL, NULL, NULL),
 (1002, 'state', 38.5816, -121.4944, NULL, 39000000, 0, '9qce7',
  (SELECT name_gather FROM addr_pipeline.usa_base_admin_view WHERE admin_id = 2), '{1}', '{2}', NULL, NULL, NULL, NULL),
 (1003, 'county', 37.3541, -121.9552, NULL, 1900000, 0, '9q9k8',
  (SELECT name_gather FROM addr_pipeline.usa_base_admin_view WHERE admin_id = 3), '{1}', '{2}', '{3}', NULL, NULL, NULL),
 (1004, 'city', 37.3861, -122.0839, '94041', 82000, 0, '9q9ht',
  (SELECT name_gather FROM addr_pipeline.usa_base_admin_view WHERE admin_id = 4), '{1}', '{2}', '{3}', '{4}', NULL, NULL);

-- Admin combinations that hold addresses but no admin centre: none in this data.
CREATE TABLE addr_pipeline.usa_admin_hierarchy_set (
    id bigint PRIMARY KEY,
    lat double precision,
    lon double precision,
    address text,
    admin_center text,
    country bigint[],
    state bigint[],
    county bigint[],
    city bigint[],
    locality bigint[],
    sub_locality bigint[],
    neighbourhood bigint[]
);

CREATE TABLE addr_pipeline.usa_final_address_full_view (
    tngeo_addr_id bigint PRIMARY KEY,
    is_name_empty boolean,
    postalcode text,
    geohash7_sorted text,
    name_gather text,
    cross_address_gather text,
    rich_postal_code_gather text,
    start_end_gather text,
    door_gather text,
    country_admin_ids bigint[],
    state_admin_ids bigint[],
    county_admin_ids bigint[],
    city_admin_ids bigint[],
    locality_admin_ids bigint[],
    sub_locality_admin_ids bigint[]
);
INSERT INTO addr_pipeline.usa_final_address_full_view VALUES
 (101, false, '94041', '9q9hwp0|9q9htyx|9q9htyn',
  '[{"short_nameid":1011,"name":"Castro St","lang":"ENG","body":"Castro","suffix_type":"St","name_type":"ON","form":"FULL"}]',
  '[{"tngeo_addr_id":102,"name_gather":[{"short_nameid":1021,"name":"Villa St","lang":"ENG","body":"Villa","suffix_type":"St","name_type":"ON","form":"FULL"}],"cross_point_gather":[{"lat":37.3915,"lon":-122.0797}]}]',
  NULL, NULL, NULL, '{1}', '{2}', '{3}', '{4}', NULL, NULL),
 (102, false, '94041', '9q9htyw|9q9hwp4',
  '[{"short_nameid":1021,"name":"Villa St","lang":"ENG","body":"Villa","suffix_type":"St","name_type":"ON","form":"FULL"}]',
  '[{"tngeo_addr_id":101,"name_gather":[{"short_nameid":1011,"name":"Castro St","lang":"ENG","body":"Castro","suffix_type":"St","name_type":"ON","form":"FULL"}],"cross_point_gather":[{"lat":37.3915,"lon":-122.0797}]}]',
  NULL, NULL, NULL, '{1}', '{2}', '{3}', '{4}', NULL, NULL),
 (103, false, '94041', '9q9hty6|9q9htyz',
  '[{"short_nameid":1031,"name":"W Dana St","lang":"ENG","body":"Dana","prefix_dir":"W","suffix_type":"St","name_type":"ON","form":"FULL"}]',
  NULL, NULL, NULL, NULL, '{1}', '{2}', '{3}', '{4}', NULL, NULL);

CREATE TABLE addr_pipeline.usa_final_address_point_range_view (
    tngeo_addr_id bigint PRIMARY KEY,
    point_gather text,
    door_range_gather text
);
INSERT INTO addr_pipeline.usa_final_address_point_range_view VALUES
 (101,
  '[{"id":5001,"parity":"E","arriveside":"+","arrivelinkid":7001,"linkside":"+","linkid":7001,"navlat":37.38705,"navlon":-122.08195,"displaylat":37.38710,"displaylon":-122.08210,"door_gather_by_name":[{"short_nameid":1011,"door":"100","lang":"ENG"}]}]',
  '[{"linkid":7001,"roadtype":"1","subroadtype":"0","shape_point_gather":[{"shapeid":1,"seq":0,"lat":37.3870,"lon":-122.0820},{"shapeid":2,"seq":1,"lat":37.3930,"lon":-122.0790}],"door_ranges_by_name_key":[{"short_nameid":1011,"door_range_gather":[{"start":"100","end":"198","format":"N","level":"1","parity":"E","side":"+"},{"start":"101","end":"199","format":"N","level":"1","parity":"O","side":"-"}]}]}]'),
 (102, NULL,
  '[{"linkid":7002,"roadtype":"1","subroadtype":"0","shape_point_gather":[{"shapeid":3,"seq":0,"lat":37.3900,"lon":-122.0825},{"shapeid":4,"seq":1,"lat":37.3930,"lon":-122.0770}],"door_ranges_by_name_key":[{"short_nameid":1021,"door_range_gather":[{"start":"200","end":"298","format":"N","level":"1","parity":"E","side":"+"}]}]}]'),
 (103, NULL,
  '[{"linkid":7003,"roadtype":"1","subroadtype":"0","shape_point_gather":[{"shapeid":5,"seq":0,"lat":37.3880,"lon":-122.0870},{"shapeid":6,"seq":1,"lat":37.3910,"lon":-122.0810}],"door_ranges_by_name_key":[{"short_nameid":1031,"door_range_gather":[{"start":"100","end":"198","format":"N","level":"1","parity":"E","side":"+"},{"start":"101","end":"199","format":"N","level":"1","parity":"O","side":"-"}]}]}]');

-- The same streets and admins in the legacy compact tables that TGData2CompressIndexCreator reads
-- through the geocoding DB reader stand-in (stubs/, retrieve/AbstractTnGeoRetriever.java): admin
-- hstores l1..l4 of name => LANG;NAME_TYPE;VENDOR_KEY;SUB_LEVEL;RELATION_ID, names of
-- name => LANG;FORM, house numbers and crossings as JSON text. Castro St has here a second link
-- south of the first with the lettered door range 12A-20A.
CREATE EXTENSION IF NOT EXISTS hstore;
CREATE SCHEMA addr_compact;

CREATE TABLE addr_compact.usa_admin_center_compact (
    id numeric PRIMARY KEY,
    type text,
    hilbert_key bigint,
    lat double precision,
    lon double precision,
    mask integer,
    population integer,
    postal_code text,
    official_names hstore,
    l1 hstore,
    l2 hstore,
    l3 hstore,
    l4 hstore
);
INSERT INTO addr_compact.usa_admin_center_compact VALUES
 (1002, 'STATE', 2, 38.5816, -121.4944, 0, 39000000, NULL, '"California"=>"ENG;b", "CA"=>"ENG;a"',
  '"United States"=>"ENG;ON;V1;;1"', '"California"=>"ENG;ON;V2;;2", "CA"=>"ENG;ON;V2;;2"', NULL, NULL),
 (1003, 'COUNTY', 3, 37.3541, -121.9552, 0, 1900000, NULL, '"Santa Clara"=>"ENG;b"',
  '"United States"=>"ENG;ON;V1;;1"', '"California"=>"ENG;ON;V2;;2", "CA"=>"ENG;ON;V2;;2"',
  '"Santa Clara"=>"ENG;ON;V3;;3"', NULL),
 (1004, 'CITY', 4, 37.3861, -122.0839, 0, 82000, '94041', '"Mountain View"=>"ENG;b"',
  '"United States"=>"ENG;ON;V1;;1"', '"California"=>"ENG;ON;V2;;2", "CA"=>"ENG;ON;V2;;2"',
  '"Santa Clara"=>"ENG;ON;V3;;3"', '"Mountain View"=>"ENG;ON;V4;;4"');

CREATE TABLE addr_compact.usa_addr_compact (
    id numeric PRIMARY KEY,
    hilbert_key bigint,
    lat double precision,
    lon double precision,
    postal_code text,
    l1 hstore,
    l2 hstore,
    l3 hstore,
    l4 hstore,
    street_names hstore,
    xstreet text,
    address_points text,
    door_ranges text,
    intersections text
);
INSERT INTO addr_compact.usa_addr_compact VALUES
 (101, 1, 37.3900, -122.0805, '94041', '"United States"=>"ENG;ON;V1;;1"',
  '"California"=>"ENG;ON;V2;;2", "CA"=>"ENG;ON;V2;;2"', '"Santa Clara"=>"ENG;ON;V3;;3"',
  '"Mountain View"=>"ENG;ON;V4;;4"', '"Castro St"=>"ENG;b"', '"Villa St"=>"ENG;b"',
  '[{"door":"100","lang":"ENG","nav":[37.38705,-122.08195],"display":[37.38710,-122.08210],"side":"L"}]',
  '[{"rt":"1","rst":"0","shape":[[37.3870,-122.0820],[37.3930,-122.0790]],"units":[{"lang":"ENG","segments":[{"start":"100","end":"198","format":"N","level":"A","parity":"E","side":"L"},{"start":"101","end":"199","format":"N","level":"A","parity":"O","side":"R"}]}]},{"rt":"1","rst":"0","shape":[[37.3850,-122.0830],[37.3870,-122.0820]],"units":[{"lang":"ENG","segments":[{"start":"12A","end":"20A","format":"A","level":"A","parity":"E","side":"L"}]}]}]',
  '{"102":[[37.3915,-122.0797]]}'),
 (102, 2, 37.3915, -122.0797, '94041', '"United States"=>"ENG;ON;V1;;1"',
  '"California"=>"ENG;ON;V2;;2", "CA"=>"ENG;ON;V2;;2"', '"Santa Clara"=>"ENG;ON;V3;;3"',
  '"Mountain View"=>"ENG;ON;V4;;4"', '"Villa St"=>"ENG;b"', '"Castro St"=>"ENG;b"', NULL,
  '[{"rt":"1","rst":"0","shape":[[37.3900,-122.0825],[37.3930,-122.0770]],"units":[{"lang":"ENG","segments":[{"start":"200","end":"298","format":"N","level":"A","parity":"E","side":"L"}]}]}]',
  '{"101":[[37.3915,-122.0797]]}');
