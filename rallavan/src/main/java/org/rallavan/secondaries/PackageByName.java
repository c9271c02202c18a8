package org.rallavan.secondaries;

/** The keyset type of an app arena's packages by name. */
public class PackageByName {
}
