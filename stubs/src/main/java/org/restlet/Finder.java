/* Stand-in for Restlet 1.x's Finder (not served here): makes the resource that serves a request. */
package org.restlet;

import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.resource.Resource;

public abstract class Finder {

    public abstract Resource findTarget(Request request, Response response);
}
