/*
 * Collects JDBC connection settings from prefixed command-line switches or from one element of an
 * XML config file, then opens a cached DbConnection from them. Each switch takes the single value
 * that follows it, and parse stores it in the matching field, so a later switch overrides an
 * earlier one. Once both the XML file and the element name are known, the element's attributes are
 * replayed as if they were switches. getObject and getConnection both go through
 * getKeepAliveConnection, which builds the DbConnection once and then reuses it.
 */
package lmu.utils;

import java.io.File;
import java.io.FileReader;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import org.jdom.Attribute;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * The option indices below are the ids passed to registerOption and handed back to parse as iid,
 * so each must be unique within this parser.
 */
public class SQLConnectionOptionParser extends OptionParser<Connection> {
    static final int HOST_OPTION = 0;
    static final int PW_OPTION = 1;
    static final int DB_OPTION = 2;
    static final int PORT_OPTION = 3;
    static final int DBPARAM_OPTION = 4;
    static final int USER_OPTION = 5;
    static final int DBTYPE_OPTION = 6;
    static final int XMLCONFIG_OPTION = 7;
    static final int XMLCONFIG_ELEMNAME_OPTION = 8;

    /**
     * Each attribute name gets the parser prefix added and is then fed to parseOption, so an
     * attribute such as host="x" in the config element has the same effect as the host switch.
     */
    public void configure(Element option) {
        for (Attribute a : (List<Attribute>) option.getAttributes()) {
            parseOption(prefix + a.getName(), a.getValue());
        }
    }

    /**
     * Does nothing until both the file and the element name are set, so the xml and xmlelem
     * switches may come in either order; the second of them triggers the load. Exactly one child
     * with that name must exist under the root, and any failure is rethrown with the element and
     * file path.
     */
    void parseFromXML() {
        if (xmlconfig != null && xmlelem != null) {
            try {
                SAXBuilder builder = new SAXBuilder();
                // no external entities in config files
                builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
                builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                List elem = XMLUtils.resolvePaths(
                        builder.build(
                                new FileReader(
                                        xmlconfig
                                )
                        ).getRootElement()).getChildren(xmlelem);
                if (elem.size() == 0) {
                    throw new RuntimeException("cannot find config elem");
                } else if (elem.size() > 1) {
                    throw new RuntimeException("ambigous config elem");
                }
                configure((Element) elem.get(0));
            } catch (Exception exception) {
                throw new RuntimeException("error at configuring db connection from elem " + xmlelem + " in " + xmlconfig.getAbsolutePath() + ":" + exception.getMessage(), exception);
            }
        }
    }


    @Override
    public boolean parse(int iid, String[] args, int offset, StringBuffer selected_ids) {
        // The value is the argument right after the switch at args[offset].
        String val = args[offset + 1];
        switch (iid) {
            case HOST_OPTION:
                host = val;
                break;
            case PW_OPTION:
                password = val;

                break;
            case DB_OPTION:
                db = val;
                break;
            case PORT_OPTION:
                port = Integer.parseInt(val);
                break;
            case DBPARAM_OPTION:
                // Each dbparam must be exactly key:value; successive ones are joined as a query
                // string, e.g. a:1 then b:2 gives "a=1&b=2".
                String[] tt = val.split(":");
                if (tt.length != 2) {
                    throw new RuntimeException(args[offset] + " expects a db parameter in format key:value");
                }
                if (params.length() > 0)
                    params.append('&');
                params.append(tt[0]);
                params.append('=');
                params.append(tt[1]);
                break;
            case SQLConnectionOptionParser.USER_OPTION:
                user = val;
                break;
            case SQLConnectionOptionParser.DBTYPE_OPTION:
                dbtype = val;
                break;
            case SQLConnectionOptionParser.XMLCONFIG_OPTION:
                // Attributes read from the XML override any values set by earlier switches, and
                // later switches override the XML in turn.
                xmlconfig = new File(val);
                parseFromXML();
                break;
            case SQLConnectionOptionParser.XMLCONFIG_ELEMNAME_OPTION:
                xmlelem = val;
                parseFromXML();
                break;
            default:
                throw new RuntimeException("implementation error! unknown option index: " + iid + " for switch: " + args[offset]);
        }

        return true;
    }


    @Override
    public String getName() {
        return "SQLConnection";
    }


    public String db = null;
    String dbtype = "mysql";
    String user = "root";
    String host = "localhost";
    String password = "";
    int port = 3306;
    String driver = "com.mysql.jdbc.Driver";
    String xmlelem = null;
    File xmlconfig = null;
    StringBuffer params = new StringBuffer();

    public void configure(String db, String user, String host, String pw) {
        configure(db, user, host, pw, port);
    }

    /**
     * A null argument keeps the current value, but port is always overwritten; the four-argument
     * form passes the current port so that it stays the same.
     */
    public void configure(String db, String user, String host, String pw, int port) {
        if (db != null)
            this.db = db;
        if (user != null)
            this.user = user;
        if (host != null)
            this.host = host;
        if (pw != null)
            this.password = pw;
        this.port = port;
    }


    public SQLConnectionOptionParser() {
        this("");
    }

    public SQLConnectionOptionParser(String prefix) {
        this(prefix, true);
    }

    /**
     * When dbnameorxml_required is false, the db option is registered with a text explaining that
     * either db or the XML pair must be given, instead of null.
     */
    public SQLConnectionOptionParser(String prefix, boolean dbnameorxml_required) {
        super(prefix);
        registerOption(HOST_OPTION, "host", "host", host, 1);
        registerOption(USER_OPTION, "user", "user", user, 1);
        registerOption(PW_OPTION, "pw", "password", "emtpy", 1);
        registerOption(DB_OPTION, "db", "dbname", dbnameorxml_required ? null : "either this or -xmldbconfig  with -xmldbconfigelem must be set", 1);
        registerOption(PORT_OPTION, "port", "port", "" + port, 1);
        registerOption(DBTYPE_OPTION, "dbtype", "dbtype", "" + dbtype, 1);
        registerOption(XMLCONFIG_OPTION, "xml", "xml config file with connection params",
                "either this and -xml or -db and the other params must be set", 1).setFileParam(1);
        registerOption(XMLCONFIG_ELEMNAME_OPTION, "xmlelem", "elem name in config xml with the connection params",
                "either this with -xmldbconfig or -db and the other params must be set", 1);
        registerOption(DBPARAM_OPTION, "dbparam", "dbparam", "emtpy", 1);
    }

    DbConnection keepalive_con = null;

    /**
     * Returns the cached connection once built; before that it returns null while no database name
     * is set. Collected params get a leading '&', e.g. "&a=1&b=2".
     */
    public DbConnection getKeepAliveConnection() {
        if (keepalive_con != null)
            return keepalive_con;
        if (db == null)
            return null;
        return keepalive_con = new DbConnection(host, port, db, user, password, dbtype, (params.length() > 0 ? "&" : "") + params, null);
    }


    @Override
    public Connection getObject() {
        try {
            return getConnection();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public Connection getConnection() throws SQLException {
        return getKeepAliveConnection().getConnection();
    }


}
