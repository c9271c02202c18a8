package org.rallavan.intf;

/** The trait of a unit of work that acts for a signed-in session. */
public interface RallavanUOW {
}
