/* Stand-in for GeoServer's Spring MVC RestBaseController (not served here); only lets the
 * controllers compile, as they get no route. */
package org.geoserver.rest;

import java.lang.reflect.Type;

import org.geoserver.config.util.XStreamPersister;
import org.geoserver.rest.converters.XStreamMessageConverter;
import org.geoserver.rest.wrapper.RestWrapper;
import org.springframework.core.MethodParameter;
import org.springframework.http.converter.HttpMessageConverter;

public abstract class RestBaseController {

    public boolean supports(MethodParameter methodParameter, Type targetType,
            Class<? extends HttpMessageConverter<?>> converterType) {
        return false;
    }

    public void configurePersister(XStreamPersister persister, XStreamMessageConverter converter) {
    }

    protected <T> RestWrapper<T> wrapObject(T object, Class<T> clazz) {
        return new RestWrapper<>(object, clazz);
    }
}
