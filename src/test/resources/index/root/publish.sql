-- The publish-meta stand-in's table of data releases (see stubs' PublishMetaDatabase); the tests
-- that look releases up insert their rows.
create schema publish;
create table publish.product_meta(id serial, product text, region text, layer text, country text, quarter text,
    cur_schema text, pre_schema text);
