package de.evlabex.accept.sdk;

/**
 * What a request does about another running request of its kind: run beside it, cancel the old
 * one, or give way to it.
 */
public enum RequestCollisionPolicy {
    PARALLEL,
    CANCEL_OLD,
    CANCEL_NEW
}
