/* Stand-in for Restlet 1.x's Context (not served here): the resources of this plug-in get none. */
package org.restlet;

public class Context {
}
