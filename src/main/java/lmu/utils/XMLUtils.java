package lmu.utils;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.BitSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.jdom.Attribute;
import org.jdom.CDATA;
import org.jdom.Content;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.Text;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * JDOM returns raw List types from getChildren, getAttributes and getContent, so the casts to
 * List<Element> and List<Attribute> throughout are unchecked.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public class XMLUtils {
	// Charset used by getRootElement, makeElement(InputStream), prettyXMLStream, writeXML and the
	// file-based iterators; it is not final, so reassigning it changes all of them at once.
	static Charset DEFAULT_CHARSET = StandardCharsets.UTF_8;
	static final String COLOR_RGB_ATTRIB_NAME = "color_rgb";
	static final String COLOR_HASH_ATTRIB_NAME = "color_hash";
	// Names that drive resolvePaths: basepath elements declare a named directory, and any element
	// with both relative and path attributes has its path rewritten against that directory;
	// PATH_ATTRIB_NAME is also read by readOptionalPath.
	static final String BASEPATH_ELEM_NAME = "basepath";
	static final String NAME_ATTRIB_NAME = "name";

	public static final String PATH_ATTRIB_NAME = "path";

	static final String RELATIVE_ATTRIB_NAME = "relative";
	static final String XMLREF_ATTRIB_NAME = "xmlref";
	// Elements of this name, with name and value attributes, define the variables that
	// resolveVariables substitutes into ${name} references.
	static final String VARDEF_ELEM_NAME = "vardef";
	static final String UTF8 = "UTF-8";
	static ExceptionManager EM = new ExceptionManager();


	// Shared StAX factories behind every stream reader and writer created here (getReader,
	// getWriter, Stream2ElemWriter, getXMLStreamWriter); being public and non-final, replacing one
	// affects all later calls.
	public static XMLInputFactory infactory = XMLInputFactory.newInstance();
	public static XMLOutputFactory outfactory = XMLOutputFactory.newInstance();

	static {
		// Readers from this factory are created with validation and DTD support switched off; the
		// SAXBuilder used by getRootElement and makeElement is not affected by these settings.
		infactory.setProperty("javax.xml.stream.isValidating", false);
		infactory.setProperty("javax.xml.stream.supportDTD", false);
	}

	// ${someIdentifier}
	static Pattern VAR_REF_PATTERN = Pattern.compile("\\$\\{([^\\}]+)\\}");
	// Shared outputter behind prettyXML and therefore behind writeXML, prettyXMLStream, getGZipped
	// and getReader(Element).
	static final XMLOutputter pretty_out = new XMLOutputter();

	static {
		Format.getPrettyFormat().setLineSeparator("\n");
		pretty_out.setFormat(Format.getPrettyFormat());
		Format.getPrettyFormat().setLineSeparator("\n");
		// The outputter ends up with JDOM's pretty format, indented with one element per line,
		// using "\n" as line separator so the output is the same on every platform.
		pretty_out.setFormat(Format.getPrettyFormat().setLineSeparator("\n"));
	}

	// Decorator over another XMLStreamWriter that adds tab indentation: each start element is
	// preceded by one more tab than its parent, each end element is followed by a newline, and
	// most other calls are passed straight through. Example: start a, start b, end b, end a yields
	// a tab, <a>, two tabs, <b></b>, a newline, </a> and a newline.
	public static class PrettyXMLStreamWriter implements XMLStreamWriter {
		XMLStreamWriter xsw;
		@Override
		public void writeEmptyElement(String namespaceURI, String localName) throws XMLStreamException {
			xsw.writeEmptyElement(namespaceURI, localName);
		}
		@Override
		public void writeEmptyElement(String prefix, String localName, String namespaceURI) throws XMLStreamException {
			xsw.writeEmptyElement(prefix, localName, namespaceURI);
		}
		@Override
		public void writeEmptyElement(String localName) throws XMLStreamException {
			identbuff.append('\t');
			xsw.writeCharacters("\n" + identbuff.toString());
			xsw.writeEmptyElement(localName);
		}
		@Override
		public void flush() throws XMLStreamException {
			xsw.flush();
		}
		@Override
		public void writeAttribute(String prefix, String namespaceURI, String localName, String value) throws XMLStreamException {
			xsw.writeAttribute(prefix, namespaceURI, localName, value);
		}
		@Override
		public void writeAttribute(String namespaceURI, String localName, String value) throws XMLStreamException {
			xsw.writeAttribute(namespaceURI, localName, value);
		}
		@Override
		public void writeAttribute(String localName, String value) throws XMLStreamException {
			xsw.writeAttribute(localName, value);
		}
		@Override
		public void writeEndDocument() throws XMLStreamException {
			xsw.writeEndDocument();
		}
		@Override
		public void close() throws XMLStreamException {
			xsw.close();
		}
		@Override
		public void writeNamespace(String prefix, String namespaceURI) throws XMLStreamException {
			xsw.writeNamespace(prefix, namespaceURI);
		}
		@Override
		public void writeDefaultNamespace(String namespaceURI) throws XMLStreamException {
			xsw.writeDefaultNamespace(namespaceURI);
		}
		@Override
		public void writeProcessingInstruction(String target, String data) throws XMLStreamException {
			xsw.writeProcessingInstruction(target, data);
		}
		@Override
		public void writeProcessingInstruction(String target) throws XMLStreamException {
			xsw.writeProcessingInstruction(target);
		}
		@Override
		public void writeCData(String data) throws XMLStreamException {
			xsw.writeCData(data);
		}
		@Override
		public void writeComment(String data) throws XMLStreamException {
			xsw.writeComment(data);
		}
		@Override
		public void writeStartDocument() throws XMLStreamException {
			xsw.writeStartDocument();
		}
		@Override
		public void writeStartDocument(String version) throws XMLStreamException {
			xsw.writeStartDocument(version);
		}
		@Override
		public void writeStartDocument(String encoding, String version) throws XMLStreamException {
			xsw.writeStartDocument(encoding, version);
		}
		@Override
		public void writeDTD(String dtd) throws XMLStreamException {
			xsw.writeDTD(dtd);
		}
		@Override
		public void writeEntityRef(String name) throws XMLStreamException {
			xsw.writeEntityRef(name);
		}
		@Override
		public void writeCharacters(char[] text, int start, int len) throws XMLStreamException {
			xsw.writeCharacters(text, start, len);
		}
		@Override
		public String getPrefix(String uri) throws XMLStreamException {
			return xsw.getPrefix(uri);
		}
		@Override
		public void writeCharacters(String text) throws XMLStreamException {
			xsw.writeCharacters(text);
		}
		@Override
		public void setNamespaceContext(NamespaceContext context) throws XMLStreamException {
			xsw.setNamespaceContext(context);
		}
		@Override
		public NamespaceContext getNamespaceContext() {
			return xsw.getNamespaceContext();
		}
		@Override
		public void setPrefix(String prefix, String uri) throws XMLStreamException {
			xsw.setPrefix(prefix, uri);
		}
		@Override
		public void setDefaultNamespace(String uri) throws XMLStreamException {
			xsw.setDefaultNamespace(uri);
		}
		@Override
		public Object getProperty(String name) throws IllegalArgumentException {
			return xsw.getProperty(name);
		}
		/**
		 * Current indentation, one tab per start element not yet closed; writeEndElement trims one
		 * tab, never going below empty.
		 */
		StringBuffer identbuff = new StringBuffer();
		@Override
		public void writeStartElement(String prefix, String localName, String namespaceURI) throws XMLStreamException {
			// The tab is added before it is written, so even a top-level element gets one tab of
			// indentation.
			identbuff.append('\t');
			xsw.writeCharacters(identbuff.toString());
			xsw.writeStartElement(prefix, localName, namespaceURI);
		}
		@Override
		public void writeStartElement(String namespaceURI, String localName) throws XMLStreamException {
			identbuff.append('\t');
			xsw.writeCharacters(identbuff.toString());
			xsw.writeStartElement(namespaceURI, localName);
		}
		@Override
		public void writeStartElement(String localName) throws XMLStreamException {
			identbuff.append('\t');
			xsw.writeCharacters(identbuff.toString());
			xsw.writeStartElement(localName);
		}
		@Override
		public void writeEndElement() throws XMLStreamException {
			// The newline goes through this wrapper's writeCharacters, which only delegates, so it
			// adds no indentation; the indent shrinks after the close tag so the next sibling
			// starts at the same depth.
			xsw.writeEndElement();
			// line break after each closing element:
			writeCharacters("\n");
			if (identbuff.length() > 0)
				identbuff.setLength(identbuff.length() - 1);
		}
		public PrettyXMLStreamWriter(XMLStreamWriter xsw) {
			super();
			this.xsw = xsw;
		}
	}

	// Wraps a factory writer over os in PrettyXMLStreamWriter; closing the writer and the stream
	// is left to the caller.
	public static PrettyXMLStreamWriter getXMLStreamWriter(OutputStream os) throws XMLStreamException {
		return new PrettyXMLStreamWriter(outfactory.createXMLStreamWriter(os));
	}

	// Predicate used by getDescendantsByName to keep only some of the elements whose name matches.
	public interface ElementFilter {
		boolean accept(Element elem);
	}

	/**
	 * @brief extract child elements of given tag having the given attrib value
	 */
	public static Vector<Element>
	getElementsByAttribFilter(Element e, String tag, String attrib_name, String attrib_value) {
		// Only direct children named tag are checked; a child qualifies when the attribute exists
		// and its value equals attrib_value exactly, so attrib_value must not be null. The result
		// keeps document order and is empty when nothing matches.
		Vector<Element> result = new Vector<Element>();
		List a = e.getChildren(tag);
		if (a == null)
			return result;
		for (Element ee : (List<Element>)a)
			if (null != ee.getAttribute(attrib_name))
				if (attrib_value.equals(ee.getAttributeValue(attrib_name)))
					result.add(ee);

		return result;
	}
	// Walks child elements one name per step and returns the value of the first content node of
	// the final element, e.g. its leading text; with path ("a","b") from root r, a missing b fails
	// with the trace [r, a, b]. With path null or empty, e itself is used, and an element with no
	// content at all makes get(0) throw IndexOutOfBoundsException.
	public static String getContent(Element e, String... path) {
		Element cue = e;
		if (path != null) {
			Vector<String> trace = new Vector<String>();
			trace.add(e.getName());
			for (String pe : path) {
				trace.add(pe);
				if (null == (cue = cue.getChild(pe)))
					throw new RuntimeException("no elem found at path: " + trace);
			}
		}
		return ((Content)cue.getContent().get(0)).getValue();
	}
	public static Element resolveAll(Element defs_b) {
		return resolveAll(defs_b, null);
	}

	// Order matters: variables are substituted first so xmlref values and path attributes hold
	// final text, xmlref copying runs next so inherited path and relative attributes exist, and
	// paths are resolved last; fn, when given, makes "." refer to its parent directory. Every step
	// modifies defs_b in place and returns it.
	public static Element resolveAll(Element defs_b, File fn) {
		return resolvePaths(resolveXmlRefs(resolveVariables(defs_b)), fn);
	}

	// Parses the file and resolves it against its own location, so relative="." paths point next
	// to the file.
	public static Element getResolvedRootElement(File fn) {
		return resolveAll(getRootElement(fn), fn);
	}


	// Collects descendants matching any of the names into one set, so the result has no duplicates
	// and no defined order; an empty names array gives an empty set.
	public static HashSet<Element> getDescentantsByName(Element base, String... names) {
		HashSet<Element> result = new HashSet<Element>();
		for (String name : names) {
			Iterator<Object> it = base.getDescendants(new org.jdom.filter.ElementFilter(name));
			LinkedList<Element> a = new LinkedList<Element>();
			while (it.hasNext())
				result.add((Element)it.next());
		}
		return result;
	}
	/**
	 * @brief  obtain attribute value for candidate attribute name or use default
	 */
	public static String getAlternativeAttrib(Element el,
	                                          String default_value,
	                                          String... attrib_names) {
		// Names are tried in the given order and the first attribute present wins, even if its
		// value is empty; default_value is returned only when none exists.
		String result = null;
		for (String attrib_name : attrib_names)
			if (null != (result = el.getAttributeValue(attrib_name)))
				return result;
		return default_value;
	}

	// The absolute path is passed on only as a hint for error messages; the file is decoded with
	// DEFAULT_CHARSET.
	public static Element getRootElement(File fn) {
		return getRootElement(FileUtils.getReader(fn, DEFAULT_CHARSET),
		                      " file: " + fn.getAbsolutePath());
	}

	public static Element getRootElement(byte[] xml,
	                                     String hint) {
		return getRootElement(new InputStreamReader(new ByteArrayInputStream(xml),
		                                            DEFAULT_CHARSET), hint);
	}

	// The reader is closed after a successful parse; i/o and XML errors are rethrown as
	// FRuntimeException carrying the cause and the hint.
	public static Element getRootElement(Reader reader, String hint) {
		try {
			SAXBuilder b = new SAXBuilder();
			Document root = b.build(reader);
			reader.close();
			return root.getRootElement();
		} catch (IOException e) {
			throw new FRuntimeException("i/o: %s error while reading from xml: %s ",
			                            e, e.getMessage(), hint);
		} catch (JDOMException e) {
			throw new FRuntimeException("xml error: %s while trying to reading from xml: %s ",
			                            e, e.getMessage(), hint);
		}
	}

	// Stores value URL-encoded in UTF-8, e.g. "a b/c" becomes "a+b%2Fc"; decodeAttrib reverses it.
	public static void encodeAttrib(Element r, String name, String value) {
		try{
			r.setAttribute(name, URLEncoder.encode(value, "UTF-8"));
		}catch (UnsupportedEncodingException e){
			throw new RuntimeException("while encodeing " + value + " with UTF-8", e);
		}
	}
	// Returns null for a missing attribute; otherwise URL-decodes, so a value not written by
	// encodeAttrib has any "+" turned into a space and "%xx" sequences decoded.
	public static String decodeAttrib(Element r, String name) {
		Attribute rep = r.getAttribute(name);
		if (rep == null)
			return null;

		String raw = rep.getValue();
		try{
			return URLDecoder.decode(raw, "UTF-8");
		}catch (UnsupportedEncodingException e){
			throw new RuntimeException("while encodeing " + raw + " with UTF-8", e);
		}
	}


	// Copies each attribute of a onto b by local name and value, overwriting attributes of b with
	// the same name; the attributes' namespaces are not carried over.
	public static void copyAttribs(Element a, Element b){
		for (Object o : a.getAttributes()){
			if (!(o instanceof Attribute))
				continue;
			Attribute at = (Attribute)o;
			b.setAttribute(at.getName(), at.getValue());
		}
	}

	// Optional variant: returns def when e has no path attribute.
	public static File readOptionalPath(Element e, File def){
		return readOptionalPath(e, def, true);
	}
	public static File readChildPath(Element root, String name){
		return readPath(root, name);
	}
	// Follows query as a chain of child element names from root, then reads that element's path
	// attribute, which is then mandatory; a missing step throws naming the step and the whole
	// query.
	public static File readPath(Element root, String... query){
		Element r = root;
		for (String qe : query){
			if (null == (r = r.getChild(qe)))
				throw new FRuntimeException("xml elem: %s not found in path %s", qe, StringUtils.join(",", query));
		}
		// Reached only when root itself is null and query is empty.
		if (r == null)
			throw new FRuntimeException("no xml elem given to read path: %s", StringUtils.join(",", query));
		return readPath(r);
	}

	public static File readPath(Element root){
		return readOptionalPath(root, null, false);
	}
	public static File readRelativePath(Element root, File dir){
		return readOptionalPath(root, null, false, dir);
	}
	static File readOptionalPath(Element root, File def, boolean optional){
		return readOptionalPath(root, def, optional, null);
	}

	// Reads the path attribute of root; when it is missing, optional decides between returning def
	// and throwing with the element name and its attributes. When _rel is given the path is taken
	// inside it, e.g. path "a.xml" with _rel "conf" gives conf/a.xml.
	static File readOptionalPath(Element root,
	                             File def,
	                             boolean optional,
	                             File _rel){
		String fns = getAttrib(root, PATH_ATTRIB_NAME, null, false);
		if ((!optional) && fns == null)
			throw new RuntimeException("expected attrib: "+PATH_ATTRIB_NAME+
			                           " is not set for elem:" + root.getName()+
			                           " attribs: " + getAttribs(root));

		if (fns == null)
			return def;
		return (_rel != null) ? new File(_rel, fns) : new File(fns);
	}

	// Replaces every ${name} in item by its value from vars, scanning left to right; e.g.
	// "${root}/x" with root=/d gives "/d/x". Returns null as soon as one referenced name is
	// unknown, which callers treat as not resolvable yet. Text without references comes back
	// unchanged, and inserted values are not scanned again.
	static String resolveVars(String item, HashMap<String, String> vars){
		Matcher finder = VAR_REF_PATTERN.matcher(item);
		StringBuffer result = new StringBuffer();
		int cue_min = 0;
		// find(int) resets the matcher and searches from cue_min, the end of the previous
		// reference, so text between references is copied exactly once.
		while (finder.find(cue_min)){
			result.append(item.substring(cue_min, finder.start()));
			String ref_name = finder.group(1);
			String ref_value = vars.get(ref_name);
			if (ref_value == null)
				return null;
			result.append(ref_value);
			cue_min = finder.end();
		}
		// Appends the text after the last reference, or the whole item when none was found.
		result.append(item.substring(cue_min));
		return result.toString();
	}

	// Substitutes variables defined by vardef elements anywhere below base into the attributes of
	// all descendants, in place. Definitions may refer to each other regardless of document order
	// and are resolved in rounds; an attribute naming an undefined variable, or a cycle of
	// definitions, ends in RuntimeException.
	public static Element resolveVariables(Element base){
		HashMap<String, String>  resolved = new HashMap<String, String>();
		HashMap<String, String> to_resolve = new HashMap<String, String>();

		// colect variable definitions first:
		for (Iterator<Object> desc = base.getDescendants(); desc.hasNext();)  {
			Object o = desc.next();
			if (!(o instanceof Element))
				continue;
			Element e = (Element)o;
			if ( !e.getName().equals(VARDEF_ELEM_NAME) )
				continue;
			// Both attributes are mandatory on a vardef; the value may contain ${...} references.
			String name = getAttrib(e, "name", null, true);
			String value = getAttrib(e, "value", null, true);
			// Definitions whose references are all known already are stored resolved, the rest
			// wait in to_resolve; a later definition with the same name replaces an earlier one in
			// whichever map it lands.
			String resolved_value = resolveVars(value, resolved);
			if (resolved_value == null)
				to_resolve.put(name, value);
			else
				resolved.put(name, resolved_value);
		}

		// Each round resolves every pending definition whose references are now all known; e.g.
		// a="${b}/x" placed before b="/d" is deferred in the first pass and becomes "/d/x" in
		// round one.
		while (to_resolve.size()>0) {
			// may be a variable is defined using other, not resolved variables so iteratively try to resolve them:
			HashSet<String> resolved_names = new HashSet<String>(); // resolved variable names...
			for (Map.Entry<String, String> nd : to_resolve.entrySet()){
				String resolved_value = resolveVars(nd.getValue(), resolved);
				if (resolved_value == null)
					continue;
				resolved.put(nd.getKey(), resolved_value);
				resolved_names.add(nd.getKey());
			}


			// A round without progress means the remaining definitions refer to undefined names or
			// to each other in a cycle, so the loop could never end; it throws instead.
			if (resolved_names.size() == 0)
				throw new RuntimeException("cannot resolve variable referencing variables: "+ to_resolve + " resolved: " + resolved);
			// Names are removed only after the round, since removing from to_resolve while
			// iterating its entrySet would throw ConcurrentModificationException.
			for (String name : resolved_names) {
				to_resolve.remove(name);
			}
		}
		// Second pass over all descendants, the vardef elements included, replaces references in
		// every attribute value; attributes without references are set again to their unchanged
		// value.
		for (Iterator<Object> desc = base.getDescendants(); desc.hasNext();) {
			Object o = desc.next();
			if (!(o instanceof Element))
				continue;

			Element e = (Element)o;
			for (Attribute a : (List<Attribute>)e.getAttributes()){
				String resolved_value = resolveVars(a.getValue(), resolved);
				if (resolved_value == null)
					throw new RuntimeException("cannot resolve variable reference: : " + a.getValue() + " resolved: " + resolved);

				a.setValue(resolved_value);
			}
		}
		return base;
	}

	// Gives each element with an xmlref attribute the attributes it lacks from the element whose
	// name equals the xmlref value, in place. Example: <db xmlref="defaults" user="u"/> and
	// <defaults user="x" host="h"/> leave db with user="u", host="h" and its xmlref attribute. A
	// reference to an unknown element name throws.
	public static Element resolveXmlRefs(Element defs){
		HashMap<String, Element> resolved = new HashMap<String, Element>();
		LinkedList<Element> to_resolve = new LinkedList<Element>();
		for (Iterator<Object> desc = defs.getDescendants(); desc.hasNext();) {
			Object o = desc.next();
			if (!(o instanceof Element))
				continue;

			Element dc = (Element)o;

			// Only elements without xmlref are indexed, by element name; with several elements of
			// one name the last in document order is used, and an element carrying xmlref is never
			// entered in the index.
			if (dc.getAttribute("xmlref") != null)
				to_resolve.add(dc);
			else
				resolved.put(dc.getName(), dc);
		}
		while(!to_resolve.isEmpty()){
			Element r = to_resolve.poll();
			String ref_name = getAttrib(r, "xmlref", null, true);
			Element other = resolved.get(ref_name);
			if (other == null)
				throw new RuntimeException("referenced elem name " + ref_name + " not found!");
			for (Attribute oa : (List<Attribute>)other.getAttributes()){
				// The referencing element's own attributes take precedence; only names it does not
				// have yet are copied.
				if (r.getAttribute(oa.getName()) != null)
					continue;
				r.setAttribute(oa.getName(), oa.getValue());
			}
		}
		return defs;
	}
	public static Element resolvePaths(Element defs){
		return resolvePaths(defs, null);
	}

	// Rewrites path attributes into absolute paths. basepath elements with name and path define
	// named directories: without relative they are taken as given, with relative they are joined
	// onto the named base. Then each element with both relative and path gets path replaced by the
	// absolute form of base plus path. Example: for file conf/app.xml, <basepath name="data"
	// path="d" relative="."/> and <in relative="data" path="x.csv"/> turn in's path into the
	// absolute form of conf/d/x.csv.
	public static Element resolvePaths(Element defs, File _fn){
		HashMap<String, File> name2base = new HashMap<String, File>();
		HashMap<String, String> name2rel_base = new HashMap<String, String>();
		HashMap<String, String> name2rel_rel = new HashMap<String, String>();

		Iterator<Object> desc = defs.getDescendants();
		File this_file = null, base_dir = null;
		// With a source file, the name "." is predefined as its parent directory, or the current
		// directory when the file has no parent.
		if (_fn != null) {
			base_dir =  _fn.getParentFile() != null ? _fn.getParentFile() : new File(".");
			name2rel_base.put(".", base_dir.getAbsolutePath());
			name2base.put(".", base_dir);
		}
		while (desc.hasNext()){
			Object o = desc.next();
			if (!(o instanceof Element))
				continue;

			Element dc = (Element)o;
			String name;
			String base_dir_candidate;
			if ( !dc.getName().equals(BASEPATH_ELEM_NAME))
				continue;

			if (null == (name = getAttrib(dc, NAME_ATTRIB_NAME, null, false)))
				continue;
			if (null == (base_dir_candidate = getAttrib(dc, PATH_ATTRIB_NAME, null, false)))
				continue;

			String relative_to = getAttrib(dc, RELATIVE_ATTRIB_NAME, null, false);

			// A basepath without relative is final at once; a relative one is kept as a pending
			// pair of path and referenced name.
			if (relative_to == null)
				name2base.put(name, new File(base_dir_candidate));
			else {
				name2rel_base.put(name, base_dir_candidate);
				name2rel_rel.put(name, relative_to);
			}
		}
		// Each round resolves one pending basepath whose referenced base is already final, so a
		// chain such as c relative to b relative to a is resolved in dependency order.
		while (name2rel_rel.size() > 0){
			String unr_name = null;
			File resolved_rel_base = null;
			// find unresolved names for relative names -
			// ;; this is more complicated if given
			// ;; relative names are not yet resolved.
			for (Map.Entry<String, String> nd : name2rel_rel.entrySet()){
				// A referenced base that is itself still pending is skipped, since its directory
				// is not known yet; when several candidates qualify, the last one iterated is
				// taken.
				if (name2rel_rel.get(nd.getValue()) != null)
					continue;
				if (null != (resolved_rel_base = name2base.get(nd.getValue()))){
					unr_name = nd.getKey(); // unresolved name...
				}

			}
			// No candidate means a cycle or a reference to a name never defined; both pending maps
			// go into the message.
			if (unr_name == null)
				throw new RuntimeException("missing path references: " + name2rel_base + " rel: " + name2rel_rel);
			String rel_base_path = name2rel_base.get(unr_name);
			File base_dir_name = new File(resolved_rel_base, rel_base_path);
			name2base.put(unr_name, base_dir_name);
			name2rel_rel.remove(unr_name);
		}
		// This pass also visits the basepath elements, so their own path attributes become
		// absolute too.
		desc = defs.getDescendants();
		while (desc.hasNext()) {
			Object o = desc.next();
			if (!(o instanceof Element))
				continue;
			Element dc = (Element)o;
			String for_rel_name, dc_path;
			if (null == (for_rel_name = getAttrib(dc, RELATIVE_ATTRIB_NAME, null, false)))
				continue;
			if (null ==  (dc_path = getAttrib(dc, PATH_ATTRIB_NAME, null, false))){
				continue;
			}
			File for_rel = name2base.get(for_rel_name);
			// A "." reference not found among the bases falls back to the parent of _fn.
			if (for_rel == null)
				if (_fn != null && for_rel_name != null && for_rel_name.equals(".")) {
					for_rel = _fn.getParentFile();
				}
			// An unknown base is reported on standard error and the element's path is left as it
			// was, instead of failing.
			if (for_rel == null)  {
				System.err.println("no root found to " + for_rel_name);
				continue;
			}
			File dc_full = new File(for_rel, dc_path);
			dc.getAttribute(PATH_ATTRIB_NAME).setValue(dc_full.getAbsolutePath());
		}
		return defs;
	}




	// Formats attributes as " name=value" pairs, each with a leading space, e.g. " a=1 b=2"; empty
	// for an element without attributes. Used in error messages.
	public static String getAttribs(Element e){
		StringBuffer repb = new StringBuffer();
		for (Attribute a : (List<Attribute>)e.getAttributes())
			repb.append(String.format(" %s=%s", a.getName(), a.getValue()));
		return repb.toString();
	}
	/**
	 * @brief attribs for stream reader
	 */
	public static String getAttribs(XMLStreamReader r) {
		// The reader must be on a START_ELEMENT, since StAX only allows attribute access there;
		// the output looks like "elem: x  a = 1 ".
		BufferPrintWriter pw = new BufferPrintWriter();
		pw.printf("elem: %s ", r.getName());
		for (int k = 0; k < r.getAttributeCount(); k++)
			pw.printf(" %s = %s ", r.getAttributeLocalName(k), r.getAttributeValue(k));
		return pw.getBuffer();
	}

	// Returns null instead of throwing when any step of the path is missing, unlike getContent;
	// the text is the element's direct text content.
	public static String getTextValueByPath(Element root, String... path){
		Element e = getByPath(root, path);
		if (e==null)
			return null;
		return e.getText();
	}


	public static Vector<Element> getDescendantsByName(Element root, String name) {
		return getDescendantsByName(root, name, null);
	}

	// Scans all descendants of root in document order and keeps those named name that the filter
	// accepts; a null filter accepts all.
	public static Vector<Element> getDescendantsByName(Element root, String name, ElementFilter filter) {
		Vector<Element> result = new Vector<Element>();
		Iterator<Object> desc = root.getDescendants();
		while (desc.hasNext()) {
			Object o = desc.next();
			if (!(o instanceof Element))
				continue;
			Element e = (Element)o;
			if (!(e.getName().equals(name)))
				continue;
			if (filter != null)
				if (!filter.accept(e))
					continue;
			result.add(e);
		}
		return result;
	}

	// A null path returns root itself; a missing child at any step returns null.
	public static Element getByPath(Element root, String... path) {
		if (path == null)
			return root;
		Element cue = root;
		for (int k = 0; k < path.length; k++) {
			if ( null == (cue = cue.getChild(path[k])) )
				return null;
		}
		return cue;
	}


	// Returns the first character of the attribute; a missing or empty attribute yields def, e.g.
	// sep=";" gives ';' and sep="" gives def. def is turned into a string only to serve as
	// getAttrib's default.
	public static Character getChrAttrib(Element e, String name, Character def, boolean throw_on_error) {
		String result = getAttrib(e, name, def == null ? null : "" + def, throw_on_error);
		if (result == null || result.length() == 0)
			return def;
		return result.charAt(0);
	}

	public static Character
		getChrAttrib(XMLStreamReader r, String name, Character def, boolean throw_on_error) {
		String result = getAttrib(r, name, def == null ? null : "" + def, throw_on_error);
		if (result == null || result.length() == 0)
			return def;
		return result.charAt(0);
	}

	// The null namespace argument makes StAX match the local name in any namespace; the reader
	// must be on a START_ELEMENT.
	public static String getAttrib(XMLStreamReader r, String name, String def, boolean throw_on_error) {
		String result = r.getAttributeValue(null, name);
		if (result == null && throw_on_error){
			EM.throwRuntimeException("cannot read attrib: " + name + " from element: " + r.getName());
		}
		if (result == null)
			return def;
		return result;
	}

	// Tries the attribute names in order and returns the first that is present.
	public static String getFromMultipleAttrib(Element e, String def, boolean throw_on_error, String... attrs) {
		for (String a : attrs) {
			String tret = getAttrib(e, a, null, false);
			if (tret != null)
				return tret;
		}
		if (throw_on_error)
			EM.throwRuntimeException("cannot read attrib with any of the names: " + StringUtils.join(",", attrs) + " from element: " + e.getName());
		return def;
	}
	public static String getFromMultipleAttrib(XMLStreamReader r, String def, boolean throw_on_error, String... attrs) {
		for (String a : attrs) {
			String tret = getAttrib(r, a, null, false);
			if (tret != null)
				return tret;
		}
		if (throw_on_error)
			EM.throwRuntimeException("cannot read attrib with any of the names: " + StringUtils.join(",", attrs) + " from element: " + r.getName());
		return def;
	}
	// The attribute text is split with pattern through FileUtils.RecordIterator.split; a missing
	// attribute returns def.
	public static Vector<String> getVectorAttrib(Element e, String name, Vector<String> def, boolean throw_on_error, String pattern) {
		String a_value = getAttrib(e, name, null, throw_on_error);
		if (a_value == null)
			return def;
		return ObjectGetter.toVector(FileUtils.RecordIterator.split(pattern, a_value));
	}


	public static Vector<String> getVectorAttrib(Element e, String name, Vector<String> def, boolean throw_on_error, String pattern, boolean remove_braces) {
		String a_value = getAttrib(e, name, null, throw_on_error);
		if (a_value == null)
			return def;
		// Strips the first and last characters, e.g. "[a,b]" becomes "a,b" before splitting, so
		// the value must then be at least two characters long.
		if (remove_braces)
			a_value = a_value.substring(1, a_value.length()-1);
		return ObjectGetter.toVector(FileUtils.RecordIterator.split(pattern, a_value));
	}


	// Base getter that most others build on: a missing attribute is passed to EM when
	// throw_on_error is set, and def is returned otherwise.
	public static String getAttrib(Element e, String name, String def, boolean throw_on_error) {
		Attribute ra = e.getAttribute(name);
		if (ra == null && throw_on_error){
			EM.throwRuntimeException("cannot read attrib: " + name+
			                         " from element: " + e.getName());
		}
		if (ra == null)
			return def;
		return ra.getValue();
	}

	// Three-valued: null when missing, otherwise true only for "true" in any letter case.
	public static Boolean getOptionalBooleanAttrib(Element e, String name) {
		String bool = getAttrib(e, name, null, false);
		if (bool == null)
			return null;
		return Boolean.parseBoolean(bool);
	}
	// A null def makes the attribute mandatory; otherwise a missing attribute parses "" + def,
	// e.g. def true yields true. Any text other than "true", ignoring case, gives false.
	public static boolean getBooleanAttrib(Element e, String name, Boolean def) {
		return Boolean.parseBoolean(getAttrib(e, name, "" + def, def == null));
	}


	public static boolean getBooleanAttrib(XMLStreamReader e, String name, Boolean def) {
		return Boolean.parseBoolean(getAttrib(e, name, "" + def, def == null));
	}

	// Hex RGB without alpha: getRGB includes the alpha byte, which "%X" prints as the first two
	// digits and substring(2) drops; opaque red 0xFFFF0000 becomes "FF0000".
	public static String toColorAttrib(Color color){
		return String.format("%X", color.getRGB()).substring(2);
	}
	// A missing attribute passes null to ImageUtils.getColor together with def.
	public static Color getColorAttrib(Element e, String name, Color def){
		String a_value = getAttrib(e, name, null, false);
		return ImageUtils.getColor(a_value, def);
	}
	// Unlike the Element variant, a missing attribute returns def without calling
	// ImageUtils.getColor.
	public static Color getColorAttrib(XMLStreamReader e, String name, Color def){
		String a_value = e.getAttributeValue(null, name);
		if (a_value == null)
			return def;
		return ImageUtils.getColor(a_value, def);
	}

	// Mandatory variant: a missing attribute throws FRuntimeException.
	public static Integer getIntAttrib(Element e, String name) {
		return getIntAttrib(e, name, null, true);
	}

	public static Integer getIntAttrib(Element e, String name, Integer def) {
		return getIntAttrib(e, name, def, false);
	}



	// A missing attribute throws FRuntimeException listing the element's attributes when
	// throw_on_null is set, else returns def; text that is not an integer is passed to EM.
	public static Integer getIntAttrib(Element e, String name, Integer def, boolean throw_on_null) {
		Attribute a = e.getAttribute(name);
		if (a == null) {
			if (throw_on_null)
				throw new FRuntimeException("missing expected int attrib : %s attribs set : %s",
				                            name, getAttribs(e));
			return def;
		}
		try {
			// No trimming happens, so " 12" or "12.0" are rejected while "12" and "-3" parse.
			return Integer.parseInt(a.getValue());
		} catch (Exception pe) {
			EM.throwRuntimeException("could not parse integer value for attrib: " + name+
			                         " value: >" + a.getValue() + "<");
			return null;
		}
	}

	// Mandatory double: a missing attribute throws RuntimeException, unparsable text is passed to
	// EM.
	public static double getDoubleAttrib(Element e, String name){
		Double result = getDoubleAttrib(e, name, null);
		if (result == null)
			throw new RuntimeException("no double value found for attrib: " + name);
		return result;
	}


	public static double getDoubleAttrib(XMLStreamReader e, String name){
		Double result = getDoubleAttrib(e, name, null);
		if (result == null)
			throw new RuntimeException("no double value foudn for attrib: " + name);
		return result;
	}

	// StAX counterpart of the Element double getter, matching the attribute name in any namespace.
	public static Double getDoubleAttrib(XMLStreamReader e, String name, Double def){
		String a = e.getAttributeValue(null, name);
		if (a == null)
			return def;
		try{
			return Double.parseDouble(a);
		}catch (Exception de){
			EM.throwRuntimeException("could not parse double value for attrib: " + name+
			                         " value: >" + a + "<");
			return null;
		}
	}

	public static int getIntAttrib(XMLStreamReader e, String name) {
		return getIntAttrib(e, name, null, true);
	}

	public static Integer getIntAttrib(XMLStreamReader e, String name, Integer def) {
		return getIntAttrib(e, name, def, false);
	}

	public static Integer getIntAttrib(XMLStreamReader e, String name, Integer def, boolean throw_on_null) {
		String a = e.getAttributeValue(null, name);
		if (a == null) {
			if (throw_on_null)
				throw new FRuntimeException("missing expected int attrib : %s attribs set : %s",
				                            name, getAttribs(e));
			return def;
		}
		try {
			return Integer.parseInt(a);
		} catch (Exception pe) {
			EM.throwRuntimeException("could not parse int value for attrib: " + name+
			                         " value: >" + a + "<");
			return null;
		}
	}
	// Mandatory long: a missing attribute throws RuntimeException.
	public static Long getLongAttrib(XMLStreamReader e, String name){
		Long r = getLongAttrib(e, name, null);
		if (r == null)
			throw new RuntimeException("no long value foudn for attrib: " + name);
		return r;
	}
	public static Long getLongAttrib(XMLStreamReader e, String name, Long def){
		String a = e.getAttributeValue(null, name);
		if (a == null)
			return def;
		try{
			return Long.parseLong(a);
		}catch (Exception pe){
			EM.throwRuntimeException("could not parse long value for attrib: " + name +
			                         " value: >" + a + "<");
			return null;
		}
	}
	public static Double getDoubleAttrib(Element e, String name, Double def){
		Attribute a = e.getAttribute(name);
		if (a == null)
			return def;
		try{
			return Double.parseDouble(a.getValue());
		}catch (Exception pe){
			EM.throwRuntimeException("could not parse double value for attrib: " + name+
			                         " value: >" + a.getValue() + "<");
			return null;
		}
	}

	public static Long getLongAttrib(Element e, String name, Long def){
		Attribute a = e.getAttribute(name);
		if (a == null)
			return def;
		try{
			return Long.parseLong(a.getValue());
		}catch (Exception pe){
			EM.throwRuntimeException("could not parse long value for attrib: " + name+
			                         " value: >" + a.getValue() + "<");
			return null;
		}
	}

	// Writes e and its descendants as StAX events, with attributes; getChildren lists child
	// elements only, so leaf means no child elements and such an element is written as an empty
	// element, while the loop below recurses over the child elements.
	public static void writeElem2Stream(XMLStreamWriter w, Element e)
		throws XMLStreamException {
		List content = e.getChildren();
		boolean leaf = content.size() == 0;
		if (leaf)
			w.writeEmptyElement(e.getName());
		else w.writeStartElement(e.getName());
		// Attributes are written right after the start or empty element and before any child,
		// because StAX attaches attributes to the most recently opened tag.
		for (Attribute a : (List<Attribute>)e.getAttributes())
			w.writeAttribute(a.getName(), a.getValue());
		for (Object co : content) {
			if (co instanceof Element)
				writeElem2Stream(w, (Element)co);
			else if (co instanceof CDATA)
				w.writeCData(((CDATA)co).getText());
			else if (co instanceof Text)
				w.writeCharacters(((Text)co).getText());
			else
				throw new RuntimeException("unsupported child type: " + co.getClass().getCanonicalName());
		}
		if (!leaf)
			w.writeEndElement();
	}

	// Multi-line description: the element name, then one tab-indented "name = value" line per
	// attribute.
	public static String getElemInfo(Element e) {
		BufferPrintWriter bpw = new BufferPrintWriter();
		bpw.println("elem=" + e.getName());
		bpw.println(" attribs: ");
		for (Object o : e.getAttributes()) {
			Attribute a = (Attribute)o;
			bpw.printf("\t%s = %s\n", a.getName(), a.getValue());
		}
		return bpw.getBuffer();
	}
	// Single-line form for the reader's current element, e.g. "elem=x attribs: a=1, b=2"; requires
	// a START_ELEMENT position.
	public static String getElemInfo(XMLStreamReader sr) throws XMLStreamException {
		StringBuffer sb = new StringBuffer();
		sb.append("elem=" + sr.getLocalName());
		sb.append(" attribs: ");
		for (int k = 0; k < sr.getAttributeCount(); k++) {
			if (k > 0)
				sb.append(", ");
			sb.append(String.format("%s=%s", sr.getAttributeLocalName(k), sr.getAttributeValue(k)));
		}
		return sb.toString();
	}
	/**
	 * @brief prepare an elem from stream
	 */
	static Element prepareElem(XMLStreamReader sr) throws XMLStreamException {
		// Copies local names only, so namespaces and prefixes of the element and its attributes
		// are dropped; the new element has no content yet.
		Element re = new Element(sr.getLocalName());
		for (int k = 0; k < sr.getAttributeCount(); k++)
			re.setAttribute(sr.getAttributeLocalName(k), sr.getAttributeValue(k));
		return re;
	}
	/**
	 * @brief read elem from stream - assuming we are positioned on a starting
	 * elem event
	 */
	public static Element readElemFromStream(XMLStreamReader sr) throws XMLStreamException {
		return readElemFromStream(sr, false);
	}

	public static Element
		readElemFromStream(XMLStreamReader sr, boolean verbose) throws XMLStreamException {
		return readElemFromStream(sr, verbose, new ObjectGetter.Filterer<XMLStreamReader>() {
				@Override
				public boolean filter(XMLStreamReader sr) {
					return true;
				}
			});
	}

	// Builds a JDOM element from the stream. First, while filter rejects the current position, it
	// advances to the next START_ELEMENT; with the accept-all default nothing moves, so the reader
	// must already sit on a start element. It then reads until the matching END_ELEMENT, leaving
	// the reader there. Example: <a><b>t</b></a> pushes a, adds and pushes b, adds "t" to b, pops
	// b, pops a and returns a.
	public static Element
		readElemFromStream(XMLStreamReader sr, boolean verbose,
		                   ObjectGetter.Filterer<XMLStreamReader> filter) throws XMLStreamException {
		// find first starting elem in active element
		int next_event = XMLStreamReader.START_ELEMENT;
		while (sr.hasNext() && !filter.filter(sr)) {
			for (next_event = sr.next(); sr.hasNext() && next_event != XMLStreamReader.START_ELEMENT;
			     next_event = sr.next());
		}
		// Null when the stream ended before an accepted start element was reached.
		if (!sr.hasNext() || next_event != XMLStreamReader.START_ELEMENT)
			return null;

		Element result = prepareElem(sr);
		int last_ev = XMLStreamReader.START_ELEMENT; // last event
		// Used as a stack through push, peek and pop at its head: the head is always the innermost
		// open element, which receives the next child, text or CDATA.
		LinkedList<Element> ecue = new LinkedList<Element>();  // element queue
		ecue.add(result);
		while (sr.hasNext()) {
			int ev = sr.next();
			if (verbose)
				System.out.println("next event: " + ev + " q size " + ecue.size());
			if (verbose){
				if (ev == XMLStreamReader.START_ELEMENT || ev == XMLStreamReader.END_ELEMENT) {
					System.out.printf("\tevent: %s name: %s q: %s peek: %s\n",
					                  ev == XMLStreamReader.END_ELEMENT ? "END": "OPEN",
					                  sr.getName(), ecue, ecue.peek());
					System.out.println("PEEK pretty:\n"+XMLUtils.prettyXML(ecue.peek())+"\n\n");
				}
			}
			// An end tag closes the innermost element; an empty stack means the root's own end tag
			// was just read.
			if (ev == XMLStreamReader.END_ELEMENT){
				Element ee = ecue.pop();
				if (ecue.size() == 0){
					if (verbose)
						System.out.println("WILL RETURN ROOT\n\n\n" + XMLUtils.prettyXML(result) + "\n\nlast popped:\n" +
						                   XMLUtils.prettyXML(ee) + "\n\n");
					return result;
				}
				continue;
			}
			// Other events, such as comments and processing instructions, are skipped.
			switch(ev){
			case XMLStreamReader.START_ELEMENT:
				Element e = prepareElem(sr);
				ecue.peek().addContent(e);
				if (verbose)
					System.out.println("added " + e.getName() + " to " +
					                   ecue.peek().getName() + " q.peek(): " +
					                   XMLUtils.prettyXML(ecue.peek()));
				ecue.push(e);
				break;
			case XMLStreamReader.CHARACTERS:
				Text t  = new Text(sr.getText());
				if (verbose)
					System.out.println("add chars: >" + sr.getText() + "< to " + ecue.peek().getName());

				ecue.peek().addContent(t);
				break;
			case XMLStreamReader.CDATA:
				if (verbose)
					System.out.println("add cdata: " + sr.getText() + " to " + ecue.peek().getName());
				ecue.peek().addContent(new CDATA(sr.getText()));
				break;
			}
		}
		if (verbose)
			System.out.println("WILL  RETURN ROOT\n\n\n" + XMLUtils.prettyXML(result) + "\n\n\n");
		// If the stream ends before the root closes, the partly built tree is returned.
		return result;
	}

	// The pretty text is encoded with DEFAULT_CHARSET.
	public static InputStream prettyXMLStream(Element e){
		return new ByteArrayInputStream(prettyXML(e).getBytes(DEFAULT_CHARSET));
	}

	// Writes the pretty-printed element in DEFAULT_CHARSET, creating or truncating the file; i/o
	// errors become RuntimeException naming the target path.
	public static void writeXML(Element e, File ofn){
		try{
			PrintWriter pw = new PrintWriter(ofn, DEFAULT_CHARSET.name());
			writeXML(e, pw);
			pw.close();
		} catch (IOException ioe){
			throw new RuntimeException("error:" + ioe.getMessage() + " while writing " +
			                           e.getName() + " to " +
			                           ofn.getAbsolutePath(), ioe);
		}
	}



	public static void writeXML(Element e, PrintWriter pw) {
		pw.print(prettyXML(e));
	}

	// A null element yields an empty string rather than an error.
	public static String prettyXML(Element e){
		if (e == null)
			return "";
		StringWriter sw = new StringWriter();
		try{
			pretty_out.output(e, sw);
		} catch (IOException ioe){
			throw new RuntimeException("error:" + ioe.getMessage() + " while pretty formatting " +  e.getName(), ioe);
		}
		return sw.toString();
	}

	// Collects StAX output in memory and turns it into a JDOM element: write through getWriter,
	// then call getElem at the end. Exactly one root element must be written, or parsing in
	// getElem fails; declare_document only adds an XML declaration.
	public static class Stream2ElemWriter {
		StringWriter sw;
		XMLStreamWriter xsw = null;
		public Stream2ElemWriter(boolean declare_document) {
			sw = new StringWriter();
			try {
				xsw = outfactory.createXMLStreamWriter(sw);
				if (declare_document)
					xsw.writeStartDocument();
			} catch (XMLStreamException e) {
				throw new RuntimeException("xml error while creating bufferxml stream writer", e);
			}
		}

		public XMLStreamWriter getWriter() {
			return xsw;
		}

		/**
		 * Closing the writer completes the buffered text before it is parsed into an element.
		 */
		public Element getElem() {
			try {
				xsw.close();
			} catch (XMLStreamException e) {
				throw new RuntimeException("xml error while closing bufferxml stream writer", e);
			}
			Element re = makeElement(sw.getBuffer().toString());
			// Detaching from the parsed Document lets the caller add the element to another tree,
			// which JDOM refuses for an element that still has a parent.
			re.detach();
			return re;
		}

	}
	// Converter called with the reader on the START_ELEMENT of a matched element; it may consume
	// events up to that element's end.
	public interface XMLElemReader<A>{
		public A read(XMLStreamReader sr) throws XMLStreamException;
	}

	// Converter that receives the matched element already built as a JDOM tree.
	public interface XMLDomElemReader<A>{
		public A read(Element sr);
	}

	public static XMLStreamWriter getWriter(Writer writer){
		try{
			return outfactory.createXMLStreamWriter(writer);
		}catch (XMLStreamException e){
			throw new FRuntimeException("xml error: %s while opening writer", e, e.getMessage());
		}
	}

	// FileUtils.getWriter supplies the underlying writer; factory errors become FRuntimeException.
	public static XMLStreamWriter getWriter(File fn){
		try{
			return outfactory.createXMLStreamWriter(FileUtils.getWriter(fn));
		}catch (XMLStreamException e){
			throw new FRuntimeException("xml error: %s while opening writer", e, e.getMessage());
		}
	}

	// Readers come from the shared infactory, with DTD support and validation switched off.
	public static XMLStreamReader getReader(Reader reader){
		try{
			return infactory.createXMLStreamReader(reader);
		}catch (XMLStreamException e){
			throw new FRuntimeException("xml error: %s while opening reader", e, e.getMessage());
		}
	}

	// Iterator that scans a StAX reader for START_ELEMENT events named elem_name and yields what
	// converter returns for each. It keeps one converted value ahead in nextA: the constructor
	// already reads the first, and each next hands out the buffered value and reads the following
	// one. A converter that consumes the whole element moves the shared reader past it, so nested
	// elements of the same name are then not visited separately.
	static class XMLElemIterator<A> implements java.util.Iterator<A>{
		String srcname; // source name for stream
		XMLStreamReader xsr;
		XMLElemReader<A> converter;
		String elem_name;
		String namespace;
		boolean got_next = false;
		A nextA = null;
		public XMLElemIterator(String srcname, XMLStreamReader xsr,
		                       XMLElemReader<A> converter,
		                       String elem_name,
		                       String namespace ){
			this.srcname = srcname;
			this.xsr = xsr;
			this.converter = converter;
			this.elem_name = elem_name;
			this.namespace = namespace;
			readNext();
		}

		/**
		 * hasNext only checks the buffered value and never touches the reader.
		 */
		public boolean hasNext(){
			return nextA != null;
		}
		/**
		 * Once exhausted, next returns null instead of throwing.
		 */
		public A next() {
			if (nextA == null)
				return null;
			A o = nextA;
			readNext();
			return o;
		}
		/**
		 * A converter returning null does not end the iteration: the loop moves on to the next
		 * matching element and stops only when searchNext finds none.
		 */
		public void readNext(){
			nextA = null;
			try{
				while (nextA == null) {
					if (!searchNext())
						return;
					nextA = converter.read(xsr);
				}
			}catch (XMLStreamException xse){
				throw new FRuntimeException("xml error: %s while converting next elem: %s (ns: %s)", xse, xse.getMessage(), elem_name, namespace);
			}
		}
		/**
		 * Returns true with the reader on the next matching start element, or false at the end of
		 * the stream; xsr is then set to null so every later call returns false at once.
		 */
		public boolean searchNext(){
			if (xsr == null)
				return false;
			try{
				// With a namespace, both local name and namespace URI must match, QName equality
				// ignoring the prefix; without one, the local name alone decides, in any
				// namespace.
				QName elem_qname = namespace == null ? null : new QName(namespace, elem_name);
				int counter = 0;
				while (xsr.hasNext()){
					int ev = xsr.next();
					if (ev == XMLStreamReader.START_ELEMENT &&
					    xsr.getLocalName().equals(elem_name) &&
					    (elem_qname == null || elem_qname.equals(xsr.getName())))
						return true;
				}
			}catch (XMLStreamException xse){
				throw new FRuntimeException("xml error: %s while searching for next elem: %s (ns: %s) source: %s", xse, xse.getMessage(), elem_name, namespace, srcname == null ? "unknown" : srcname);
			}catch (Exception e){
				throw new FRuntimeException("error: %s while searching for next elem: %s (ns: %s) source: %s ", e, e.getMessage(), elem_name, namespace, srcname == null ? "unknown" : srcname);
			}
			// here we have no next true value - therefore we clear xsr to avoid xml problems
			xsr = null;
			return false;
		}
	}

	public static <A> Iterator<A> getConvertedIterator(String srcname,
	                                                   XMLStreamReader xsr,
	                                                   String eln,
	                                                   XMLElemReader<A> converter) {
		return getConvertedIterator(srcname, xsr, eln, null, converter);
	}

	public static <A> Iterator<A> getConvertedIterator(String srcname,
	                                                   XMLStreamReader xsr,
	                                                   String eln,
	                                                   String namespace,
	                                                   XMLElemReader<A> converter) {
		return new XMLElemIterator<A>(srcname, xsr, converter, eln, namespace);
	}

	// The file name serves as source name in error messages, and the file is read with
	// DEFAULT_CHARSET.
	public static <A>
	Iterator<A> getConvertedIterator(File file,
	                                 String eln,
	                                 String namespace,
	                                 XMLElemReader<A> converter) {
		return getConvertedIterator(file.getName(), getReader(FileUtils.getReader(file, DEFAULT_CHARSET)), eln, namespace, converter);
	}

	public static <A> Iterator<A>getConvertedIterator(File file, String eln, XMLElemReader<A> converter) {
		return getConvertedIterator(file, eln, null, converter);
	}

	// Each match is first built into an element by readElemFromStream, which leaves the reader at
	// that element's end, then handed to the DOM converter.
	public static <A> Iterator<A>getConvertedIterator(File file, String eln, XMLDomElemReader<A> converter) {
		return getConvertedIterator(file, eln, null, (xsr) -> converter.read(readElemFromStream(xsr)));
	}

	// Yields every element named eln as a JDOM subtree, in document order; nested elements of the
	// same name stay inside their enclosing result.
	public static Iterator<Element> getElementIterator(File file, String eln){
		return getConvertedIterator(file, eln, null, (xsr) -> readElemFromStream(xsr));
	}

	// The combined filter accepts only an element named eln that the caller's filter also accepts;
	// when it rejects, readElemFromStream moves on to later start elements until one passes.
	public static Iterator<Element> getElementIterator(File file, String eln,
	                                                   ObjectGetter.Filterer<XMLStreamReader> filter){
		return getConvertedIterator(file, eln, null, (xsr) ->
		                            readElemFromStream(xsr, false, (sr) -> sr.getLocalName().equals(eln) && filter.filter(sr)));
	}

	// Serialises e with prettyXML and parses it back, returning a reader positioned on the root's
	// START_ELEMENT, or null if none exists; the pretty-print indentation shows up as whitespace
	// character events.
	public static XMLStreamReader getReader(Element e) throws XMLStreamException {
		XMLStreamReader result = infactory.createXMLStreamReader(new StringReader(prettyXML(e)));
		while (result.hasNext()) {
			if (result.next() == result.START_ELEMENT)
				return result;
		}
		return null;
	}

	public static Element makeElement(String text) {
		return makeElement(new StringReader(text));
	}

	public static Element makeElement(InputStream is){
		return makeElement(new InputStreamReader(is, DEFAULT_CHARSET));
	}

	// Returns the root of the parsed document; it stays attached to that Document, unlike the
	// result of Stream2ElemWriter.getElem.
	public static Element makeElement(Reader reader) {
		try {
			Document doc = (new SAXBuilder()).build(reader);
			return doc.getRootElement();
		} catch (IOException ioe) {
			throw new RuntimeException("i/o error while reading from stream...: ", ioe);
		} catch (JDOMException je) {
			throw new RuntimeException("error while trying to read xml from stream", je);
		}
	}

	public static LinkedList<Element> getChildren(Element e) {
		return getChildren(e, null);
	}

	// Copies the child elements, all of them or those named child_name, into a new LinkedList that
	// the caller may change without changing e.
	public static LinkedList<Element> getChildren(Element e, String child_name) {
		List tl = child_name == null ? e.getChildren() : e.getChildren(child_name);
		LinkedList<Element> result = new LinkedList<Element>();
		for (Object o : tl){
			if (!(o instanceof Element))
				continue;
			result.add((Element)o);
		}
		return result;
	}
	public static Color getColor(Element e, Color def, boolean trhow_on_error) {
		return getColor(e, null, def, trhow_on_error);
	}

	// Text that parses as a decimal integer is used as an RGB value, e.g. "-65536" gives red as
	// written by writeColorAttrib; new Color(int) ignores the alpha byte. Anything else is looked
	// up by name in ColorManager.
	static Color decodeColor(String color) {
		if (color == null)
			return null;
		try {
			return new Color(Integer.parseInt(color));
		} catch (Exception pe) {
			return ColorManager.getColor(color);
		}
	}

	// With name given, only that attribute is decoded, and def is returned when it is absent or
	// decodeColor yields null, whatever trhow_on_error says. Without it, attributes are tried in
	// fixed order: color_rgb, color_hash, then color and name through ColorManager.
	public static Color getColor(Element e, String name, Color def, boolean trhow_on_error) {
		if (name != null) {
			Color r = decodeColor(getAttrib(e, name, null, false));
			return r != null ? r : def;
		}

		String cv = getAttrib(e, COLOR_RGB_ATTRIB_NAME, null, false);
		if (cv != null) {
			// A non-numeric color_rgb value throws NumberFormatException here rather than falling
			// back to the later attributes.
			return new Color(Integer.parseInt(cv));
		}
		cv = getAttrib(e, COLOR_HASH_ATTRIB_NAME, null, false);
		if (cv != null)
			throw new RuntimeException("color has decoding not yet implemented");

		cv = getAttrib(e, "color", null, false);
		if (cv != null)
			return ColorManager.getColor(cv);
		String nv = getAttrib(e, "name", null, false);
		if (nv != null)
			return ColorManager.getColor(nv);
		else if (trhow_on_error)
			throw new RuntimeException("cannot decode color from element: " + e.getName() + " attribs " + getAttribs(e));
		// Reached only when none of the attributes was found and trhow_on_error is false.
		return def;
	}

	// e.g. values="1,2,3" with sep "," gives [1, 2, 3] as Integers through the "int" converter.
	public static Vector<Integer> getIntAttribVector(Element e, String attribname, String sep) {
		return getAttribVector(e, attribname, sep, SimpleTypeConverter.getConverter("int", true));
	}

	// The attribute is mandatory; an empty value gives an empty vector, otherwise each piece is
	// converted, or kept as a string when converter is null.
	public static Vector getAttribVector(Element e, String attrib, String sep, StringConverter converter) {
		Attribute a = e.getAttribute(attrib);
		if (a == null)
			throw new RuntimeException("attribute: " + attrib + " not found in " + e.getName());
		if (a.getValue().length() == 0)
			return new Vector<Integer>();
		// sep is a regular expression and String.split drops trailing empty pieces, so "1,2,"
		// gives two pieces and a separator such as "|" or "." must be escaped.
		String [] av = a.getValue().split(sep);
		Vector result = new Vector<Integer>();
		for (int k = 0; k < av.length; k++)
			if (converter == null)
				result.add(av[k]);
			else
				result.add(converter.convert(av[k]));
		return result;
	}

	public static void writeAttrib(Element e, String name, String sep, Collection co) {
		writeAttrib(e, name, sep, co.iterator());
	}

	public static void writeAttrib(Element e, String name, String sep, Object [] r) {
		writeAttrib(e, name, sep, new CollectionIterator(r));
	}

	public static void writeAttrib(Element e, String name, String sep, int [] r) {
		writeAttrib(e, name, sep, CollectionIterator.getIterator(r));
	}

	// Joins the items' string forms with sep, e.g. 1, 2, 3 with ";" gives "1;2;3"; an empty
	// iterator stores an empty attribute, which getAttribVector reads back as an empty vector.
	public static void writeAttrib(Element e, String name, String sep, Iterator it) {
		StringBuffer val = new StringBuffer();
		while (it.hasNext()) {
			if (val.length() > 0)
				val.append(sep);
			val.append("" + it.next());
		}
		e.setAttribute(name, val.toString());
	}


	// Parses comma-separated numbers as written by writeDoubleArray; empty text throws
	// NumberFormatException, since split yields one empty piece.
	public static double [] toDoubleArray(CDATA s) {
		String [] av = s.getText().split(",");
		double [] ret = new double[av.length];
		for (int k = 0; k < av.length; k++)
			ret[k] = Double.parseDouble(av[k]);
		return ret;
	}
	public static CDATA writeDoubleArray(double [] r) {
		StringBuffer sb = new StringBuffer();
		for (int k = 0; k < r.length; k++){
			if (k > 0)
				sb.append(',');
			// Locale.UK keeps '.' as decimal mark so it cannot clash with the ',' separator; eight
			// decimals are kept, e.g. 1.5 becomes "1.50000000" and values below 0.000000005 in
			// magnitude read back as zero.
			sb.append(String.format(Locale.UK, "%2.8f", r[k]));
		}
		return new CDATA(sb.toString());
	}

	/**
	 * @brief put the rgb value of color into e's attribs
	 */
	public static void writeColorAttrib(Element e, Color color) {
		// Stored as the decimal getRGB value including alpha, e.g. opaque red gives "-65536";
		// getColor reads it back through color_rgb, where the alpha is dropped.
		e.setAttribute(COLOR_RGB_ATTRIB_NAME, "" + color.getRGB());
	}

	public static Element fromGZipped(byte [] r) {
		return fromGZipped(r, false);
	}

	// Decompresses the whole array.
	public static Element fromGZipped(byte [] r, boolean rnull_on_error) {
		return fromGZipped(r, 0, r.length, rnull_on_error);
	}

	// Only the slice of elen bytes starting at offset is decompressed, then parsed with
	// DEFAULT_CHARSET.
	public static Element fromGZipped(byte [] r,
	                                  int offset,
	                                  int elen,
	                                  boolean rnull_on_error) {
		try {
			InputStream is = new GZIPInputStream(new ByteArrayInputStream(r, offset, elen));
			return makeElement(is);
		} catch (IOException ie) {
			// rnull_on_error covers only i/o failures such as data that is not gzip; malformed XML
			// still throws RuntimeException from makeElement.
			if (rnull_on_error)
				return null;
			throw new FRuntimeException("i/o error %s while unzipping data of length %d " +
			                            "(offset: %d element length: %d)",
			                                 ie, ie.getMessage(), r.length, offset, elen);
		}
	}

	// Pretty-prints e and gzips the text into a byte array, for reading back with fromGZipped.
	public static byte [] getGZipped(Element e) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		GZIPOutputStream os = null;
		try{
			os = new GZIPOutputStream(baos);
			PrintWriter pw = new PrintWriter(os);
			pw.print(prettyXML(e));
			// Closing the PrintWriter closes the gzip stream and writes its trailer; toByteArray
			// is called afterwards, so the bytes form a complete gzip stream.
			pw.close();
			baos.close();
		}catch (IOException ie){
			throw new FRuntimeException("i/o error %s while zipping element: %s", ie, ie.getMessage(), e.getName());
		}
		return baos.toByteArray();
	}

	/** only what encodeObject is given here, a BitSet, is read back (BitSetIndex reads the same) */
	public static final ObjectInputFilter BITSET_ONLY = ObjectInputFilter.Config.createFilter("java.util.BitSet;!*");

	// Decodes Base64 text, gunzips and deserializes it with BITSET_ONLY installed before
	// readObject, so any other class in the stream makes readObject fail with
	// InvalidClassException, which surfaces as FRuntimeException. The cast to A is unchecked.
	public static <A> A decodeObject(String value) {
		try{
			byte [] encoded = Base64.getDecoder().decode(value);
			GZIPInputStream is = new GZIPInputStream(new ByteArrayInputStream(encoded));
			ObjectInputStream ois = new ObjectInputStream(is);
			ois.setObjectInputFilter(BITSET_ONLY);
			Object result = ois.readObject();
			return (A)result;
		}catch (IOException ioe){
			throw new FRuntimeException("i/o error: %s while decoding bitset", ioe, ioe.getMessage());
		}catch (ClassNotFoundException cnfe){
			throw new FRuntimeException("internal error (decoding class not found): %s while decoding bitset", cnfe, cnfe.getMessage());
		}
	}

	public static BitSet decodeBitSet(String value) {
		return (BitSet)decodeObject(value);
	}

	// Java-serializes value, gzips and Base64-encodes it, giving text of Base64 characters only
	// that fits in an attribute or CDATA; a value that is not Serializable makes the
	// NotSerializableException surface as FRuntimeException.
	public static <A> String encodeObject(A value){
		try{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			GZIPOutputStream gzos = new GZIPOutputStream(baos);
			ObjectOutputStream oos = new ObjectOutputStream(gzos);
			oos.writeObject(value);
			// Closing the object stream closes the gzip stream and writes its trailer before the
			// bytes are taken.
			oos.close();
			return Base64.getEncoder().encodeToString(baos.toByteArray());
		}catch (java.io.IOException ioe){
			throw new FRuntimeException("i/o error: %s while encoding object", ioe, ioe.getMessage());
		}
	}
	// Base64 text never contains "]]>", so the encoded value can always be written as one CDATA
	// section.
	public static <A> void writeEncodedCData(XMLStreamWriter xsr,
	                                         A value){
		try{
			xsr.writeCData(encodeObject(value));
		}catch (XMLStreamException e){
			throw new FRuntimeException("xml error: %s while writing encoded cdata", e, e.getMessage());
		}
	}

	// Advances to the first CHARACTERS event and decodes its text; reaching an END_ELEMENT first,
	// or the end of the stream, yields null.
	public static <A> A readEncodedCData(XMLStreamReader xsr){
		try{
			while (xsr.hasNext()){
				int ev = xsr.next();

				if (ev == XMLStreamReader.END_ELEMENT)
					return null;
				if (ev == XMLStreamReader.CHARACTERS){
					return decodeObject(xsr.getText());
				}
			}
		}catch (XMLStreamException e){
			throw new FRuntimeException("xml error: %s while reading encoded cdata", e, e.getMessage());
		}
		return null;
	}

	public static String encodeBitSet(BitSet o) {
		return encodeObject(o);
	}

	// The file is fully resolved, with variables, xmlrefs and paths, before the lookup.
	public static String getParam(File f, String name, String path) {
		return getParam(getResolvedRootElement(f), name, path);
	}

	// Looks up one parameter value. A dotted cpath walks child elements for all but its last part,
	// which then replaces pname; e.g. "db.conn.user" descends to db, then conn, and searches for
	// "user". The first descendant in document order that is named pname or has a key, param or
	// name attribute equal to it wins, and its value attribute, else path attribute, else text is
	// returned.
	public static String getParam(Element docroot,
	                               String pname,
	                               String cpath) {
		if (cpath != null) {
			String[] ppe = cpath.split("\\.");
			for (int k = 0; k< ppe.length - 1; k++) {
				Element e = docroot.getChild(ppe[k]);
				if (e == null) {
					// A missing step is reported on standard error and yields null rather than an
					// exception.
					System.err.println("cannot find config for " + ppe[k] + " within path: " + cpath);
					return null;
				}
				docroot = e;
			}
			pname = ppe[ppe.length - 1];
		}
		if (pname == null)
			return null;

		Iterator<Object> desc = docroot.getDescendants();
		String []  pname_candidates = new String[] {"key", "param", "name"};
		String [] value_candidates = new String[]{"value", "path"};
		while (desc.hasNext()) {
			Object o = desc.next();
			if (!(o instanceof Element))
				continue;

			Element dc = (Element)o;
			boolean is_match = false;
			if (dc.getName().equals(pname)) {
				is_match = true;
			}
			for (int pn_index = 0; !is_match && pn_index < pname_candidates.length; pn_index++) {
				String name = getAttrib(dc, pname_candidates[pn_index], null, false);
				if (name == null)
					continue;
				is_match = name.equals(pname);
			}
			if (!is_match)
				continue;

			for (String value : value_candidates) {
				String val = getAttrib(dc, value, null, false);
				if (val != null)
					return val;
			}
			return dc.getText();
		}
		return null;
	}

	// Command-line entry: option i names the XML file; with the topretty switch the unresolved
	// file is printed pretty, otherwise the value getParam finds in the resolved file for param
	// and path is printed, or nothing when none is found. Locale.UK is made the default first.
	public static void main (String argv[]) {
		Locale.setDefault(Locale.UK);
		SimpleOptionParser sop = new SimpleOptionParser("i", "param", "path", "topretty");
		sop.setOptional("path", "param");
		sop.setSwitches("topretty");
		sop.setFile("i");
		if (!OptionParser.parseParams(argv, true, false, true, new OptionParser[]{sop}))
			return;
		if (sop.isSet("topretty")) {
			Element param = XMLUtils.getRootElement(sop.getFile("i"));
			System.out.println(XMLUtils.prettyXML(param));
			return;
		} else {

			String value = getParam(sop.getFile("i"),
			                         sop.getOptionalValue("param", null),
			                         sop.getOptionalValue("path", null));

			if (value == null)
				return;
			System.out.println(value);
		}

	}
}
