package org.rallavan.common;

/** The trait of a unit of work that names the domain it serves. */
public record UOWHost(String domain) {
}
