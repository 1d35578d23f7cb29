/*
 * Exposes one GeoEtl definition per datastore over REST, with an optional workspace prefix in the
 * URL. GET and PUT hand the path values straight to GeoEtlService, which does the file work and
 * error mapping. This class only shapes the XML: the XStream aliases fix the element names, and
 * the implicit collections put extraction and field entries directly inside their parents.
 */
package com.landetia.gis.geoserver.rest.config.osm;

import com.thoughtworks.xstream.XStream;
import com.landetia.gis.geoserver.rest.schema.osm.Extraction;
import com.landetia.gis.geoserver.rest.schema.osm.Extractions;
import com.landetia.gis.geoserver.rest.schema.osm.Fields;
import com.landetia.gis.geoserver.rest.schema.osm.GeoEtl;
import com.landetia.gis.geoserver.rest.schema.osm.Source;

import java.lang.reflect.Type;

import org.geoserver.config.GeoServer;
import org.geoserver.config.util.XStreamPersister;
import org.geoserver.rest.RestBaseController;
import org.geoserver.rest.converters.XStreamMessageConverter;
import org.geoserver.rest.wrapper.RestWrapper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.MethodParameter;
import org.springframework.http.MediaType;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@Controller
@RestController
@ControllerAdvice
public class GeoEtlController extends RestBaseController {

	private GeoServer geoServer;

	@Autowired
	private final GeoEtlService geoEtlService;

	public GeoEtlController(GeoServer geoServer, GeoEtlService geoEtlService) {
		this.geoServer = geoServer;
		this.geoEtlService = geoEtlService;
	}

	@Override
	public boolean supports(MethodParameter methodParameter, Type targetType,
			Class<? extends HttpMessageConverter<?>> converterType) {
		// Only handler parameters typed GeoEtl get the XStream setup below.
		return GeoEtl.class.isAssignableFrom(methodParameter.getParameterType());
	}

	@Override
	public void configurePersister(XStreamPersister persister, XStreamMessageConverter converter) {
		persister.setHideFeatureTypeAttributes();
		XStream xStream = persister.getXStream();
		xStream.alias("geoEtl", GeoEtl.class);
		xStream.alias("source", Source.class);
		xStream.alias("extractions", Extractions.class);
		xStream.alias("extraction", Extraction.class);
		// Extraction items appear as repeated extraction elements inside extractions, with no list
		// wrapper.
		xStream.addImplicitCollection(Extractions.class, "extraction", "extraction", Extraction.class);
		// Fields holds plain strings, each written as its own field element.
		xStream.addImplicitCollection(Fields.class, "field", "field", String.class);
	}

	@RequestMapping(value = { "/datastores/{datastore}/geo_etl.{format}",
			"/workspaces/{workspace}/datastores/{datastore}/geo_etl.{format}" }, method = RequestMethod.GET, produces = { MediaType.APPLICATION_XML_VALUE })
	public RestWrapper<GeoEtl> getGeoEtl(@PathVariable(value = "workspace", required = false) String workspace,
			@PathVariable("datastore") String datastore) {
		// A null workspace from the shorter URL is passed on as is. Wrapping the result lets the
		// XStream converter configured above serialize it.
		return wrapObject(geoEtlService.getGeoEtl(workspace, datastore), GeoEtl.class);
	}

	@RequestMapping(value = { "/datastores/{datastore}/geo_etl.{format}",
			"/workspaces/{workspace}/datastores/{datastore}/geo_etl.{format}" }, method = RequestMethod.PUT, consumes = { MediaType.APPLICATION_XML_VALUE })
	public void putGeoEtl(@PathVariable(value = "workspace", required = false) String workspace,
			@PathVariable("datastore") String datastore, @RequestBody GeoEtl geoEtl) {
		// The body is passed on without checks here; the service resolves the workspace before
		// writing.
		geoEtlService.putGeoEtl(workspace, datastore, geoEtl);
	}

}
