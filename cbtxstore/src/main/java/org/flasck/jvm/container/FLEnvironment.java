package org.flasck.jvm.container;

/** The environment a unit of work runs in; the units here need nothing from it. */
public class FLEnvironment {
}
