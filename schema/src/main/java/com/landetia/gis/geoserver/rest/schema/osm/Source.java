package com.landetia.gis.geoserver.rest.schema.osm;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Class represents single source for OS data.
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "source", propOrder = {"server",
									"port",
                                    "db",
                                    "user",
                                    "passwd",
})
public class Source {
	// propOrder fixes the output order server, port, db, user, passwd, and it must list these
	// field names exactly.
	@XmlElement(required = true)
    protected String server;
	// port is plain text, so a non-numeric value is not rejected when unmarshalling.
	@XmlElement(required = true)
    protected String port;
    @XmlElement(required = true)
    protected String db;
    @XmlElement(required = true)
    protected String user;
    @XmlElement(required = true)
    protected String passwd;

    /**
     * Gets the value of the server.
     *
     * @return
     *     possible object is {@link String }
     */
    public String getServer() {
        return server;
    }

    /**
     * Sets the value of the server.
     *
     */
    public void setServer(String value) {
        this.server = value;
    }

    /**
     * Gets the value of the port.
     *
     * @return
     *     possible object is {@link String }
     */
    public String getPort() {
        return port;
    }

    /**
     * Sets the value of the port.
     *
     */
    public void setPort(String value) {
        this.port = value;
    }

    /**
     * Gets the value of the db.
     *
     * @return
     *     possible object is {@link String }
     */
    public String getDb() {
        return db;
    }

    /**
     * Sets the value of the db.
     *
     */
    public void setDb(String value) {
        this.db = value;
    }

    /**
     * Gets the value of the user.
     *
     * @return
     *     possible object is {@link String }
     */
    public String getUser() {
    	// required=true is not enforced on unmarshal without a schema, so any of these getters can
    	// return null.
    	return user;
	}

    /**
     * Sets the value of the user.
     *
     */
	public void setUser(String user) {
		this.user = user;
	}

    /**
     * Gets the value of the passwd.
     *
     * @return
     *     possible object is {@link String }
     */
	public String getPasswd() {
		return passwd;
	}

    /**
     * Sets the value of the passwd.
     *
     */
	public void setPasswd(String passwd) {
		this.passwd = passwd;
	}
}
