-- Road names of a few made-up links for ExtractGeoCoodingData: street types and directions per
-- language, four links in USA and one in CAN.
CREATE TABLE rdf_road_name (road_name_id bigint PRIMARY KEY, language_code text, street_type text,
    precedes_base char(1), attached_to_base char(1), prefix text, suffix text);
CREATE TABLE rdf_road_link (link_id bigint, road_name_id bigint);
CREATE TABLE rdf_nav_link (link_id bigint PRIMARY KEY, iso_country_code text);
INSERT INTO rdf_road_name VALUES (1, 'ENG', 'Street', 'N', 'N', NULL, NULL), (2, 'ENG', 'Avenue', 'N', 'N', 'N', NULL),
    (3, 'ENG', 'Walk-Way', 'Y', 'N', NULL, 'S');
INSERT INTO rdf_nav_link VALUES (10, 'USA'), (11, 'USA'), (12, 'USA'), (13, 'USA'), (14, 'CAN');
INSERT INTO rdf_road_link VALUES (10, 1), (11, 1), (12, 2), (13, 3), (14, 2);
