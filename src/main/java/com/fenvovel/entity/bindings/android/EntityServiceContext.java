package com.fenvovel.entity.bindings.android;

/**
 * Per-call context a host passes along with each request (for example to the cloud connection). It carries no fields of its own yet.
 */
public class EntityServiceContext {
}
