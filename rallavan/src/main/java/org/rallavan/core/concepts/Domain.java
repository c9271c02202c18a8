/*
 * A named domain; JVMDomain answers with the name it was built with.
 */
package org.rallavan.core.concepts;

public interface Domain {
	String domainName();
}
