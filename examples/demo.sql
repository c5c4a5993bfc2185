-- Demo data for examples/reports: a few Dutch cities (points) and three regions (polygons),
-- in WGS 84. scripts/db.sh runs this file on every start; it rebuilds both tables, so running
-- it again gives the same content.
SET client_min_messages = warning;

BEGIN;

DROP TABLE IF EXISTS cities;
DROP TABLE IF EXISTS regions;

CREATE TABLE regions (
    name text PRIMARY KEY,
    geom geometry(Polygon, 4326) NOT NULL
);

CREATE TABLE cities (
    name       text PRIMARY KEY,
    region     text NOT NULL REFERENCES regions (name),
    population integer NOT NULL,
    geom       geometry(Point, 4326) NOT NULL
);

INSERT INTO regions (name, geom) VALUES
    ('North',      ST_GeomFromText('POLYGON((4.70 52.45, 7.25 52.45, 7.25 53.55, 6.00 53.50, 4.70 53.10, 4.70 52.45))', 4326)),
    ('West',       ST_GeomFromText('POLYGON((3.90 51.75, 5.30 51.75, 5.30 52.45, 4.70 52.45, 4.40 52.30, 3.90 51.95, 3.90 51.75))', 4326)),
    ('South-East', ST_GeomFromText('POLYGON((5.30 50.75, 6.10 50.75, 6.20 51.50, 6.40 51.90, 6.40 52.45, 5.30 52.45, 5.30 50.75))', 4326));

INSERT INTO cities (name, region, population, geom) VALUES
    ('Amsterdam',  'West',       931000, ST_SetSRID(ST_MakePoint(4.900, 52.373), 4326)),
    ('Rotterdam',  'West',       670000, ST_SetSRID(ST_MakePoint(4.478, 51.924), 4326)),
    ('The Hague',  'West',       560000, ST_SetSRID(ST_MakePoint(4.300, 52.080), 4326)),
    ('Utrecht',    'West',       367000, ST_SetSRID(ST_MakePoint(5.121, 52.091), 4326)),
    ('Groningen',  'North',      235000, ST_SetSRID(ST_MakePoint(6.567, 53.219), 4326)),
    ('Leeuwarden', 'North',      125000, ST_SetSRID(ST_MakePoint(5.800, 53.201), 4326)),
    ('Eindhoven',  'South-East', 240000, ST_SetSRID(ST_MakePoint(5.470, 51.441), 4326)),
    ('Nijmegen',   'South-East', 180000, ST_SetSRID(ST_MakePoint(5.853, 51.843), 4326)),
    ('Maastricht', 'South-East', 121000, ST_SetSRID(ST_MakePoint(5.691, 50.851), 4326));

COMMIT;
