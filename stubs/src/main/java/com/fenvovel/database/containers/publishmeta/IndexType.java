// Stand-in for the publish-meta service's containers (com.fenvovel.database.containers.publishmeta),
// which no registry serves: the product, region, quarter and schema of a data release, kept in
// a local PostgreSQL database.
package com.fenvovel.database.containers.publishmeta;

/** Kinds of published index: a full (rollup) build or a delta on the previous one. */
public enum IndexType {
    rollup, delta
}
