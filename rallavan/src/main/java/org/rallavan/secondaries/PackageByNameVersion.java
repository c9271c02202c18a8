package org.rallavan.secondaries;

/** The keyset type of an app arena's packages by name and version. */
public class PackageByNameVersion {
}
