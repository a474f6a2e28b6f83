-- Two quarters of the same made-up streets in Mountain View, CA, for DbComparationTools:
-- addr_q1 the old compact table (read through the geocoding DB reader), addr_q2 the new address
-- views. Street 101 Castro St is the same in both (its address points, one without a door, are
-- listed in another order); street 102 Villa St's even door range ends at 298 in q1 and at 296 in q2.
CREATE EXTENSION hstore;
CREATE FUNCTION tools_toAddressId(bigint[]) RETURNS numeric[] LANGUAGE sql IMMUTABLE AS 'SELECT $1::numeric[]';

CREATE SCHEMA addr_q1;
CREATE TABLE addr_q1.usa_addr_compact (
    id numeric PRIMARY KEY,
    street_names hstore,
    l1 hstore, l2 hstore, l3 hstore, l4 hstore,
    postal_code text,
    address_points text,
    door_ranges text,
    intersected_way_ids bigint[]
);
INSERT INTO addr_q1.usa_addr_compact VALUES
 (101, '"Castro St"=>"ENG"', '"United States"=>"ENG"', '"California"=>"ENG", "CA"=>"ENG"', '"Santa Clara"=>"ENG"',
  '"Mountain View"=>"ENG"', '94041',
  '[{"door":"102","lang":"ENG","nav":[37.38725,-122.08185],"display":[37.38730,-122.08200],"side":"L"},{"lang":"ENG","nav":[37.38715,-122.08190],"display":[37.38720,-122.08205],"side":"L"},{"door":"100","lang":"ENG","nav":[37.38705,-122.08195],"display":[37.38710,-122.08210],"side":"L"}]',
  '[{"rt":"1","rst":"0","shape":[[37.3870,-122.0820],[37.3930,-122.0790]],"units":[{"lang":"ENG","segments":[{"start":"100","end":"198","parity":"E"},{"start":"101","end":"199","parity":"O"}]}]}]',
  '{102}'),
 (102, '"Villa St"=>"ENG"', '"United States"=>"ENG"', '"California"=>"ENG", "CA"=>"ENG"', '"Santa Clara"=>"ENG"',
  '"Mountain View"=>"ENG"', '94041', NULL,
  '[{"rt":"1","rst":"0","shape":[[37.3900,-122.0825],[37.3930,-122.0770]],"units":[{"lang":"ENG","segments":[{"start":"200","end":"298","parity":"E"}]}]}]',
  '{101}');

CREATE SCHEMA addr_q2;
CREATE TABLE addr_q2.usa_base_admin_view (
    admin_id bigint PRIMARY KEY, vendorkey text, tngeolevel text, tngeosublevel text, boundary text, name_gather text);
INSERT INTO addr_q2.usa_base_admin_view VALUES
 (1, 'V1', 'country', 'L1', NULL, '[{"name":"United States","lang":"ENG","name_type":"ON","form":"FULL"}]'),
 (2, 'V2', 'state', 'L2', NULL, '[{"name":"California","lang":"ENG","name_type":"ON","form":"FULL"},{"name":"CA","lang":"ENG","name_type":"ON","form":"ABBR"}]'),
 (3, 'V3', 'county', 'L3', NULL, '[{"name":"Santa Clara","lang":"ENG","name_type":"ON","form":"FULL"}]'),
 (4, 'V4', 'city', 'L4', NULL, '[{"name":"Mountain View","lang":"ENG","name_type":"ON","form":"FULL"}]');

CREATE TABLE addr_q2.usa_final_address_full_view (
    tngeo_addr_id bigint PRIMARY KEY, is_name_empty boolean, postalcode text, geohash7_sorted text,
    name_gather text, cross_address_gather text, rich_postal_code_gather text, start_end_gather text,
    door_gather text, country_admin_ids bigint[], state_admin_ids bigint[], county_admin_ids bigint[],
    city_admin_ids bigint[], locality_admin_ids bigint[], sub_locality_admin_ids bigint[]);
INSERT INTO addr_q2.usa_final_address_full_view VALUES
 (101, false, '94041', '9q9hwp0', '[{"short_nameid":1011,"name":"Castro St","lang":"ENG","name_type":"ON","form":"FULL"}]',
  '[{"tngeo_addr_id":102,"name_gather":[{"short_nameid":1021,"name":"Villa St","lang":"ENG","name_type":"ON","form":"FULL"}]}]',
  NULL, NULL, NULL, '{1}', '{2}', '{3}', '{4}', NULL, NULL),
 (102, false, '94041', '9q9htyw', '[{"short_nameid":1021,"name":"Villa St","lang":"ENG","name_type":"ON","form":"FULL"}]',
  '[{"tngeo_addr_id":101,"name_gather":[{"short_nameid":1011,"name":"Castro St","lang":"ENG","name_type":"ON","form":"FULL"}]}]',
  NULL, NULL, NULL, '{1}', '{2}', '{3}', '{4}', NULL, NULL);

CREATE TABLE addr_q2.usa_final_address_point_range_view (
    tngeo_addr_id bigint PRIMARY KEY, point_gather text, door_range_gather text);
INSERT INTO addr_q2.usa_final_address_point_range_view VALUES
 (101,
  '[{"id":5001,"parity":"E","navlat":37.38705,"navlon":-122.08195,"displaylat":37.38710,"displaylon":-122.08210,"door_gather_by_name":[{"short_nameid":1011,"door":"100","lang":"ENG"}]},{"id":5003,"parity":"E","navlat":37.38715,"navlon":-122.08190,"displaylat":37.38720,"displaylon":-122.08205,"door_gather_by_name":[{"short_nameid":1011,"lang":"ENG"}]},{"id":5002,"parity":"E","navlat":37.38725,"navlon":-122.08185,"displaylat":37.38730,"displaylon":-122.08200,"door_gather_by_name":[{"short_nameid":1011,"door":"102","lang":"ENG"}]}]',
  '[{"linkid":7001,"roadtype":"1","subroadtype":"0","shape_point_gather":[{"shapeid":1,"seq":0,"lat":37.3870,"lon":-122.0820},{"shapeid":2,"seq":1,"lat":37.3930,"lon":-122.0790}],"door_ranges_by_name_key":[{"short_nameid":1011,"door_range_gather":[{"start":"100","end":"198","format":"N","level":"1","parity":"E","side":"+"},{"start":"101","end":"199","format":"N","level":"1","parity":"O","side":"-"}]}]}]'),
 (102, NULL,
  '[{"linkid":7002,"roadtype":"1","subroadtype":"0","shape_point_gather":[{"shapeid":3,"seq":0,"lat":37.3900,"lon":-122.0825},{"shapeid":4,"seq":1,"lat":37.3930,"lon":-122.0770}],"door_ranges_by_name_key":[{"short_nameid":1021,"door_range_gather":[{"start":"200","end":"296","format":"N","level":"1","parity":"E","side":"+"}]}]}]');
