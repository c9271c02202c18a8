package org.rallavan.ziwsh.jvm;

import java.util.ArrayList;

/** The values a traversal has collected, in order. */
public class CollectingState extends ArrayList<Object> {
}
