/*
 * Serves the server's custom CRS definitions over REST as an XML crsList document, and lets
 * clients add, replace or remove entries. GET reads the stored name-to-WKT map through
 * CRSListUtils, turns it into a CrsList with exportCRSList and marshals it with JAXB. POST and PUT
 * go the other way through importCRSList, and DELETE builds a map of names only. Each write holds
 * the server write lock while it saves the properties file, updates the limited WMS SRS list for
 * the workspace and then resets the server. Any failure other than a RestException becomes a 500
 * RestException.
 */
package com.landetia.gis.geoserver.rest.config.crs;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.extended.ToAttributedValueConverter;
import com.landetia.gis.geoserver.rest.schema.crs.Crs;
import com.landetia.gis.geoserver.rest.schema.crs.CrsFormats;
import com.landetia.gis.geoserver.rest.schema.crs.CrsList;
import com.landetia.gis.geoserver.rest.schema.crs.CrsTypes;
import com.landetia.gis.geoserver.rest.schema.crs.ObjectFactory;
import com.landetia.gis.geoserver.rest.util.LockUtils;
import com.landetia.gis.geoserver.rest.util.ServerUtils;

import java.io.StringWriter;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.xml.bind.JAXB;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;

import org.geoserver.catalog.WorkspaceInfo;
import org.geoserver.config.GeoServer;
import org.geoserver.config.util.XStreamPersister;
import org.geoserver.rest.RestBaseController;
import org.geoserver.rest.RestException;
import org.geoserver.rest.converters.XStreamMessageConverter;
import org.geotools.util.logging.Logging;
import org.springframework.core.MethodParameter;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Also acts as controller advice, so the supports and configurePersister hooks from
 * RestBaseController shape how XStream handles Crs and CrsList bodies.
 */
@Controller
@RestController
@ControllerAdvice
public class CRSListController extends RestBaseController {

	private final static Logger LOGGER = Logging.getLogger(CRSListController.class);

	private final static String NAME_ATTRIBUTE = "names";

	private final static String WORKSPACE_ATTRIBUTE = "workspace";

	private final static Pattern COMMA_PATTERN = Pattern.compile(",");

	private final GeoServer geoServer;

	/**
	 * Forwarded unchanged to ServerUtils.reset after every successful save.
	 */
	private final boolean isForceReload;

	/**
	 * Shared by all instances and null until the first checkObjects call. exportCRSList reads it
	 * directly, so that call must come first.
	 */
	private static volatile ObjectFactory objectFactory = null;

	private static Map<String, String> supportedFormats = null;

	private JAXBContext jaxbContext;

	private Marshaller jaxbMarshaller;

	private Unmarshaller jaxbUnmarshaller;

	public CRSListController(GeoServer geoServer, boolean isForceReload)
			throws JAXBException {
		this.geoServer = geoServer;
		this.isForceReload = isForceReload;
		// Binds every schema class in the CrsList package; a JAXBException here aborts
		// construction of the controller.
		jaxbContext = JAXBContext.newInstance(CrsList.class.getPackage().getName());
		jaxbMarshaller = jaxbContext.createMarshaller();
		jaxbUnmarshaller = jaxbContext.createUnmarshaller();
	}

	@Override
	public boolean supports(MethodParameter methodParameter, Type targetType,
			Class<? extends HttpMessageConverter<?>> converterType) {
		// Limits the XStream setup below to handler parameters typed Crs or CrsList.
		return (Crs.class.isAssignableFrom(methodParameter.getParameterType())
				|| CrsList.class.isAssignableFrom(methodParameter.getParameterType()));
	}

	@Override
	public void configurePersister(XStreamPersister persister, XStreamMessageConverter converter) {
		persister.setHideFeatureTypeAttributes();
		XStream xStream = persister.getXStream();
		// Each Crs is written as one element whose text is its value field, while its other fields
		// (name, type, format) become attributes.
		xStream.registerConverter(new ToAttributedValueConverter(Crs.class, xStream.getMapper(), //
				xStream.getReflectionProvider(), xStream.getConverterLookup(), "value"));
		xStream.registerConverter(new XStreamPersister.CRSConverter());
		xStream.alias("crsList", CrsList.class);
		xStream.alias("crs", Crs.class);
		xStream.aliasAttribute(Crs.class, "name", "name");
		xStream.aliasAttribute(Crs.class, "type", "type");
		xStream.aliasAttribute(Crs.class, "format", "format");
		// Lets crs elements sit directly under crsList with no wrapper element for the list.
		xStream.addImplicitCollection(CrsList.class, "crs", "crs", Crs.class);
	}

	/**
	 * Double-checked creation. The unsynchronized null test skips the lock once the factory
	 * exists, and the second test under the class lock stops two racing threads from each creating
	 * one.
	 */
	private static void checkObjects() {
		if (null == objectFactory) {
			synchronized (CRSListController.class) {
				if (null == objectFactory) {
					// Published in one write, so readers see either null or a finished factory.
					objectFactory = new ObjectFactory();
				}
			}
		}
	}

	/**
	 * The workspace and format path segments are not read here, so every URL form returns the same
	 * XML document.
	 */
	@RequestMapping(value = { "/crs_list.{format}", "/workspaces/{workspace}/crs_list.{format}" }, method = RequestMethod.GET)
	public String handleGet() {
		try {
			checkObjects();
			final Map<String, String> data = new HashMap<String, String>();
			CRSListUtils.loadCRSPropertiesFile(geoServer.getCatalog(), data, false);
			final CrsList crsList = objectFactory.createCrsList();
			// Every stored entry is tagged with EPSG type and WKT format; an empty map leaves
			// crsList with no crs elements.
			exportCRSList(data, crsList, CrsTypes.EPSG, CrsFormats.WKT);
			final JAXBElement<CrsList> output = objectFactory.createCrsList(crsList);
			final StringWriter sw = new StringWriter();
			JAXB.marshal(output, sw);
			return sw.toString();
		} catch (RestException ex) {
			// RestExceptions already carry their own status, so they pass through unwrapped.
			throw ex;
		} catch (Throwable ex) {
			throw new RestException("Can't get CRS list (" + ex.getMessage() + ").",
					HttpStatus.INTERNAL_SERVER_ERROR, ex);
		}
	}

	@RequestMapping(value = { "/crs_list.{format}", "/workspaces/{workspace}/crs_list.{format}" }, method = RequestMethod.DELETE)
	public void handleDelete(@PathVariable(value = "workspace", required = false) String workspace,
			@RequestParam(name = NAME_ATTRIBUTE, required = true) String names) {
		try {
			// get workspace
			WorkspaceInfo workspaceInfo = ServerUtils.getWorkspaceInfo(geoServer.getCatalog(),
					workspace, true);
			// The workspace is resolved above, before any lock or file write, so a failed lookup
			// changes nothing.
			checkObjects();
			// An empty names value is a no-op: nothing is locked, saved or reset.
			if ((null != names) && (!names.isEmpty())) {
				final Map<String, String> data = new HashMap<String, String>();
				// For names "a, b,c" the map becomes {a:"", b:"", c:""}; each key is trimmed, and
				// a repeated name collapses into one key.
				for (String item : COMMA_PATTERN.split(names))
					data.put(item.trim(), "");
				// The lock is taken outside the inner try, so the finally below only unlocks a
				// lock this request holds.
				LockUtils.tryLockServerWrite(true);
				try {
					// Saved with merge set to true and the empty-valued map; the same name set
					// then goes to clearLimitedWMSSRS for the workspace before the reset.
					CRSListUtils.saveCRSPropertiesFile(geoServer.getCatalog(), data, true);
					// delete limited WMS SRS
					CRSListUtils.clearLimitedWMSSRS(geoServer, workspaceInfo, data.keySet());
					ServerUtils.reset(geoServer, isForceReload);
				} finally {
					// Runs even when saving, clearing or resetting throws, so a failed request
					// does not leave the server write-locked.
					LockUtils.unlockServerWrite();
				}
			}
		} catch (RestException ex) {
			throw ex;
		} catch (Throwable ex) {
			throw new RestException("Can't delete CRS list (" + ex.getMessage() + ").",
					HttpStatus.INTERNAL_SERVER_ERROR, ex);
		}
	}

	@RequestMapping(value = { "/crs_list.{format}",
			"/workspaces/{workspace}/crs_list.{format}" }, method = RequestMethod.POST, consumes = { MediaType.APPLICATION_XML_VALUE,
					MediaType.TEXT_XML_VALUE })
	public void addItemToCrsList(@PathVariable(value = "workspace", required = false) String workspace,
			@RequestBody CrsList crs) {
		// POST merges the posted entries into the stored ones.
		handlePostOrPut(true, workspace, crs);
	}

	@RequestMapping(value = { "/crs_list.{format}",
			"/workspaces/{workspace}/crs_list.{format}" }, method = RequestMethod.PUT, consumes = { MediaType.APPLICATION_XML_VALUE,
					MediaType.TEXT_XML_VALUE })
	public void putCrsList(@PathVariable(value = "workspace", required = false) String workspace,
			@RequestBody CrsList crs) {
		// PUT passes merge as false to both the properties save and the WMS SRS update.
		handlePostOrPut(false, workspace, crs);
	}

	/**
	 * Shared POST/PUT body. It looks up the workspace, converts the request list into a
	 * name-to-value map, then saves, updates the WMS SRS list and resets under the server write
	 * lock, in that order.
	 */
	private void handlePostOrPut(final boolean isToMerge, final String workspaceName, final CrsList input) {
		try {
			// get workspace
			WorkspaceInfo workspaceInfo = ServerUtils.getWorkspaceInfo(geoServer.getCatalog(),
					workspaceName, true);
			checkObjects();
			final Map<String, String> data = new HashMap<String, String>();
			// With isNullOk true, entries lacking a type or format are kept, while entries typed
			// or formatted as anything but EPSG and WKT are dropped. The map starts empty, so
			// there is nothing to clear first.
			importCRSList(input, data, false, CrsTypes.EPSG, CrsFormats.WKT, true);
			LockUtils.tryLockServerWrite(true);
			try {
				CRSListUtils.saveCRSPropertiesFile(geoServer.getCatalog(), data, isToMerge);
				// update limited WMS SRS
				CRSListUtils.setLimitedWMSSRS(geoServer, workspaceInfo, data.keySet(), isToMerge);
				ServerUtils.reset(geoServer, isForceReload);
			} finally {
				LockUtils.unlockServerWrite();
			}
		} catch (RestException ex) {
			throw ex;
		} catch (Throwable ex) {
			throw new RestException("Can't post/put CRS list (" + ex.getMessage() + ").",
					HttpStatus.INTERNAL_SERVER_ERROR, ex);
		}
	}

	protected Map<String, String> createSupportedFormats() {
		checkObjects();
		return supportedFormats;
	}

	/**
	 * Copies qualifying crs items from input into output as trimmed name mapped to trimmed value,
	 * optionally clearing output first. Returns true whenever input holds at least one item, even
	 * if every item is filtered out, and false for an empty list.
	 */
	public static boolean importCRSList(final CrsList input, final Map<String, String> output,
			final boolean isClearFirst, final CrsTypes crsType, final CrsFormats crsFormat, final boolean isNullOk) {
		if ((null == input) || (null == output))
			throw new IllegalArgumentException("missing input or output");
		if (isClearFirst)
			output.clear();
		// parse/import
		boolean result = false;
		final List<Crs> curr = input.getCrs();
		if (!curr.isEmpty()) {
			result = true;
			// An item passes only if its type is null with isNullOk set, or its type equals
			// crsType, and the same test holds for its format.
			for (Crs item : curr)
				if (((null == item.getType()) && (isNullOk)) || ((null != item.getType()) && (item.getType() == crsType)))
					if (((null == item.getFormat()) && (isNullOk))
							|| ((null != item.getFormat()) && (item.getFormat() == crsFormat))) {
						String name = ((null == item.getName()) ? "" : item.getName().trim());
						String value = ((null == item.getValue()) ? "" : item.getValue().trim());
						// A null name or value counts as empty, and items with an empty name or
						// value are skipped. A later item with the same trimmed name overwrites an
						// earlier one, so " A " followed by "A" keeps only the second value.
						if ((!name.isEmpty()) && (!value.isEmpty()))
							output.put(name, value);
					}
		}
		return result;
	}

	/**
	 * Merges input into the items already in output and rewrites output's list. An empty input
	 * returns false and leaves output untouched; otherwise the method returns true.
	 */
	public static boolean exportCRSList(final Map<String, String> input, final CrsList output,
			final CrsTypes crsType, final CrsFormats crsFormat) {
		if ((null == input) || (null == output))
			throw new IllegalArgumentException("missing input or output");
		boolean result = false;
		if (!input.isEmpty()) {
			result = true;
			final List<Crs> curr = output.getCrs();
			final Map<String, String> next = new HashMap<String, String>();
			// Existing items keep only their trimmed name and value; their old type and format are
			// dropped.
			for (final Crs item : curr) {
				final String name = ((null == item.getName()) ? "" : item.getName().trim());
				final String value = ((null == item.getValue()) ? "" : item.getValue().trim());
				if ((!name.isEmpty()) && (!value.isEmpty()))
					next.put(name, value);
			}
			// here the input has precedence
			next.putAll(input);
			// The list is cleared and rebuilt in HashMap iteration order, so the result follows
			// neither the input order nor the previous list. Every rebuilt item gets the crsType
			// and crsFormat passed in.
			curr.clear();
			for (final Map.Entry<String, String> item : next.entrySet()) {
				final String name = item.getKey().trim();
				final String value = item.getValue().trim();
				if ((!name.isEmpty()) && (!value.isEmpty())) {
					// objectFactory must already be set by checkObjects, as handleGet ensures
					// before calling here.
					final Crs crs = objectFactory.createCrs();
					crs.setName(name);
					crs.setType(crsType);
					crs.setFormat(crsFormat);
					crs.setValue(value);
					curr.add(crs);
				}
			}

		}
		return result;
	}

}
