package lmu.utils.obo;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import lmu.utils.FRuntimeException;
import lmu.utils.LogConfig;
import lmu.utils.Logger;
import lmu.utils.Pair;
import lmu.utils.XMLUtils;
import lmu.utils.dag.DAG;
import lmu.utils.dag.DAGEntry;

import org.jdom.Attribute;
import org.jdom.Element;
import org.obolibrary.oboformat.model.Clause;
import org.obolibrary.oboformat.model.Frame;
import org.obolibrary.oboformat.model.Frame.FrameType;
import org.obolibrary.oboformat.model.FrameMergeException;
import org.obolibrary.oboformat.model.OBODoc;
import org.obolibrary.oboformat.parser.OBOFormatConstants.OboFormatTag;
import org.obolibrary.oboformat.writer.OBOFormatWriter;

public class OboWriter {

	Logger log = LogConfig.getLogger();

	public OboWriter() {

	}

	/**
	 * writes the structure of any DAG as obo.
	 * @param fileWriter
	 */
	public static void write(BufferedWriter fileWriter, DAG dag){
		// The DAG is rebuilt as a fresh OBODoc each time, so nothing carries over between calls.
		OBODoc newDoc = new OBODoc();

		// create header frame with ID
		Frame headerFrame = new Frame(FrameType.HEADER);
		headerFrame.setId("header");
		newDoc.setHeaderFrame(headerFrame);

		// create root frame with attributes
		Frame rootF = new Frame();
		DAGEntry root =dag.getRoot();
		// A root without a name gets the fixed id "root" and no clauses at all, not even id or
		// name.
		if (root.getName() == null){
			rootF.setId("root");
			rootF.setType(FrameType.TERM);
		} else {
			rootF.setId(root.getTerm());
			rootF.setClauses(setAttributeClauses(root, root.attribs, newDoc));
			rootF.setType(FrameType.TERM);
		}
		try {
			newDoc.addFrame(rootF);
		} catch (FrameMergeException e) {
			throw new RuntimeException("Error adding frame to new OboDoc." + e.getMessage());
		}
		// Only entries reachable from the root through getChildren are written.
		iterateChildren(root, newDoc);
		// A null writer makes writeToFile create "<dag.name>.obo" in the working directory.
		writeToFile(fileWriter, dag.name, newDoc);
	}

	/**
	 * writes the structure of any DAG as obo.
	 * @param fileWriter
	 */
	public static void write(String fileWriter, DAG dag){
		OBODoc newDoc = new OBODoc();

		// create header frame with ID
		Frame headerFrame = new Frame(FrameType.HEADER);
		headerFrame.setId("header");
		newDoc.setHeaderFrame(headerFrame);

		// create root frame with attributes
		Frame rootF = new Frame();
		DAGEntry root =dag.getRoot();
		if (root.getName() == null){
			rootF.setId("root");
			rootF.setType(FrameType.TERM);
		} else {
			rootF.setId(root.getTerm());
			rootF.setClauses(setAttributeClauses(root, root.attribs, newDoc));
			rootF.setType(FrameType.TERM);
		}
		try {
			newDoc.addFrame(rootF);
		} catch (FrameMergeException e) {
			throw new RuntimeException("Error adding frame to new OboDoc." + e.getMessage());
		}
		iterateChildren(root, newDoc);
		// ".obo" is appended to the given path, so pass it without the extension.
		writeToFile(fileWriter, newDoc);
	}

	/**
	 * @param fileWriter A {@link BufferedWriter} which represents the file in which the obo should be written.
	 * @param newDoc {@link OBODoc} to be written to file
	 */
	private static void writeToFile(BufferedWriter fileWriter, String name, OBODoc newDoc) {
		OBOFormatWriter writer = new OBOFormatWriter();
		writer.setCheckStructure(false); // the frame "root" has no clauses (see write), which OWL API's check refuses
		String pwd = null;
		try {
			// With no writer given, the output goes to "<name>.obo" in the canonical working
			// directory.
			if (fileWriter == null){
				pwd = new File(".").getCanonicalPath();
				File file = new File(pwd + "/" + name + ".obo");
				fileWriter = new BufferedWriter(new FileWriter(file));
				System.out.println("New obo saved in " + file.getPath());
			}
			writer.write(newDoc, fileWriter);
			// The writer is always closed here, including one passed in by the caller, so it
			// cannot be reused afterwards.
			fileWriter.close();
		} catch (IOException e) {
			// The IOException cause is dropped; only the message survives.
			throw new RuntimeException("Error writing obofile");
		}
	}


	/**
	 * @param fileWriter path of the obo file to be written, without the ".obo" extension.
	 * @param newDoc {@link OBODoc} to be written to file
	 */
	private static void writeToFile(String fileWriter, OBODoc newDoc) {
		OBOFormatWriter writer = new OBOFormatWriter();
		writer.setCheckStructure(false); // the frame "root" has no clauses (see write), which OWL API's check refuses
		File file = new File(fileWriter+".obo");
		try {
				writer.write(newDoc, file.getAbsolutePath());
		} catch (IOException e) {
			throw new FRuntimeException("Error writing obofile to: " + file.getAbsolutePath());
		}

		System.out.println("New obo saved in " + file.getPath());
	}

	/**
	 * @param rootNode The node which contains the xml elements that should be written to obo
	 * @param tagSubstitute HashSet<Pair<String, String>> containing pairs of attributenames and corresponding {@link OboFormatTag}
	 * @param valueSeparator Hashtable<String, String> containing pairs of attributenames and the corresponding value separator (reason for the separator is that xml stores values like <benefit>1|2|3|4</benefit>
	 * @param oboName The name of the resulting obofile
	 */
	public static void write(BufferedWriter fileWriter, org.jdom.Element rootNode, HashSet<Pair<String,String>> tagSubstitute, Hashtable<String, String> valueSeparator, String xmlIDAttr, String oboName){
		OBODoc newDoc = new OBODoc();
		// create header frame with ID
		Frame headerFrame = new Frame(FrameType.HEADER);
		headerFrame.setId("header");
		newDoc.setHeaderFrame(headerFrame);
		Frame rootF = new Frame();

		// create substitution Hashtable for faster access while processing nodes
		Hashtable<String, OboFormatTag> substitute = new Hashtable<String, OboFormatTag>();
		// OboFormatTag.valueOf only accepts exact enum constant names such as "TAG_COMMENT", so
		// the second column must name a constant.
		for (Pair p : tagSubstitute) {
			String p1 = (String) p.getFirst();
			OboFormatTag tag = OboFormatTag.valueOf((String)p.getSecond());
			if (tag != null) substitute.put(p1,tag);
		}

		// set attribute values as clauses in the root frame
		Collection<Clause> clauses = setAttributeClauses(rootNode.getAttributes(), substitute, valueSeparator);
		rootF.setClauses(clauses);

		// iterate over childnodes
		List<Element> children = rootNode.getChildren();
		for (Element child : children) {
			// set the id and make clauses and attaches as child of the root
			String id = child.getAttributeValue(xmlIDAttr);
			Collection<Clause> childTags = setAttributeClauses(child.getAttributes(), substitute, valueSeparator);
			Frame childF = new Frame(FrameType.TERM);
			childF.setId(id);
			childF.setClauses(childTags);
			// add id and name clauses
			Clause idClause = new Clause(OboFormatTag.TAG_ID, id);
			Clause nameClause = new Clause(OboFormatTag.TAG_NAME, id);
			childF.addClause(idClause);
			childF.addClause(nameClause);

			try {
				newDoc.addFrame(childF);
			} catch (FrameMergeException e) {
				throw new RuntimeException("Error adding frame " + childF.getId());
			}
			// Grandchildren and deeper levels get an is_a clause pointing to their direct parent's
			// id. Top-level children get no is_a.
			List<Element> grandchildren = child.getChildren();
			if (grandchildren.size() > 0){
				// if a child has children, create frames for them and set the corresponding 'is_a' relation as clause.
				addFrames(xmlIDAttr, newDoc, substitute, grandchildren, new Clause(OboFormatTag.TAG_IS_A,id), valueSeparator);
			}
		}
		writeToFile(fileWriter, oboName, newDoc);
	}

	public static void write(BufferedWriter fileWriter, String xmlFile, HashSet<Pair<String,String>> tagSubstitute, Hashtable<String, String> valueSeparator, String xmlIDAttr, String oboName) {
		org.jdom.Element rootNode = XMLUtils.getRootElement(new File(xmlFile));
		write(fileWriter, rootNode, tagSubstitute, valueSeparator, xmlIDAttr, oboName);
	}

	/**
	 * @param igoreFirstLine a tab separated input file containing the attribute name (from the xml file), obo tag name and value separator which can be null. The method does not use the first line, make sure to put there only fancy titles to not confuse the writer :o)
	 */
	public static void write(BufferedWriter fileWriter, String xmlFile, File igoreFirstLine, String xmlIDAttr, String oboFileName) {
		BufferedReader reader;
		String line = null;
		try {
			reader = new BufferedReader(new FileReader(igoreFirstLine));
		} catch (FileNotFoundException e) {
			throw new RuntimeException("Error in reading substitution File: " + igoreFirstLine.getPath());
		}
		try {
			// The first line is read and discarded as a header.
			line = reader.readLine();
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		// while there are infofields go through them.
		HashSet<Pair<String, String>> substitution = new HashSet<Pair<String,String>>();
		Hashtable<String, String> valueSep = new Hashtable<String, String>();
		try {
			while((line = reader.readLine()) != null){
				// Each line needs at least two tab-separated columns: the XML attribute name and
				// the OboFormatTag name. An optional third column gives the value separator.
				String[] tabSep = line.split("\t");
				substitution.add(new Pair(tabSep[0].trim(),tabSep[1].trim()));
				if (tabSep.length == 3){
					// The separator is later passed to String.split, so it is a regular
					// expression. A literal pipe must be written as "\\|".
					String sep = tabSep[2].trim();
					valueSep.put(tabSep[0].trim(), sep);
				}
			}
			reader.close();
		} catch (IOException e) {
			throw new RuntimeException("Error in reading line: " + line);
		}
		write(fileWriter,xmlFile, substitution, valueSep, xmlIDAttr, oboFileName);
	}

	/**
	 * Adds further Frames to the new obo and sets the fitting clauses. This is a helper method.
	 */
	private static void addFrames(String xmlIDAttr, OBODoc newDoc, Hashtable<String, OboFormatTag> tagSubstitute, List<Element> children, Clause isaClause, Hashtable<String, String> valueSeparator) {
		for (Element child : children) {
			String id = child.getAttributeValue(xmlIDAttr);
			Collection<Clause> childTags = setAttributeClauses(child.getAttributes(), tagSubstitute, valueSeparator);
			// set an attach the isa clause to the given frame.
			childTags.add(isaClause);
			Clause idClause = new Clause(OboFormatTag.TAG_ID, id);
			Clause nameClause = new Clause(OboFormatTag.TAG_NAME, id);
			childTags.add(idClause);
			childTags.add(nameClause);
			// create new frame and set the id and clauses to it
			Frame childF = new Frame(FrameType.TERM);
			childF.setId(id);
			childF.setClauses(childTags);
			try {
				newDoc.addFrame(childF);
			} catch (FrameMergeException e1) {
				throw new RuntimeException("Error adding frame " + childF.getId());
			}
			// The recursion depth follows the XML nesting depth.
			if (child.getChildren().size() > 0)
				addFrames(xmlIDAttr, newDoc, tagSubstitute, child.getChildren(), new Clause(OboFormatTag.TAG_IS_A,id), valueSeparator);
		}
	}

	/**
	 * @param attributes List of all {@link org.jdom.Attribute}'s to be transformed in {@link Clause}'s for obo frames.
	 * @param tagSubstitute {@link Hashtable} containing an attribute name as key and {@link OboFormatTag} as value.
	 * @param valueSeparator {@link Hashtable} containing an attribute name as key and value seperator as value. Attributes without a value seperator have no entry.
	 */
	private static Collection<Clause> setAttributeClauses(List<Attribute> attributes, Hashtable<String, OboFormatTag> tagSubstitute, Hashtable<String, String> valueSeparator) {
		Collection <Clause> clauses = new HashSet<Clause>();

		// set clauses for attributes
		for (Attribute attrib : attributes) {
			String name = attrib.getName();
			String name_t = null;
			String seperator = valueSeparator.get(name);
			// set the clauses for this attribute and change the tag if substitution
			// hashtable is provided
			if (tagSubstitute.keySet().contains(name)){
				OboFormatTag tag = tagSubstitute.get(name);
				String value = attrib.getValue();
				// set several clauses, as there are several seperated values
				if (seperator != null){
					// The separator is used as a regex. For example, with "\\|", the value "1|2|3"
					// yields three clauses holding 1, 2 and 3.
					for (String val : value.split(seperator)) {
						Clause clause = new Clause(tag);
						clause.addValue(val.trim());
						clauses.add(clause);
					}
				} else { // set only one clause as there are no seperated values
					Clause clause = new Clause(tag);
					clause.addValue(value);
					clauses.add(clause);
				}
			}
		}
		return clauses;
	}

	/**
	 * @param e the {@link DAGEntry} whose attributes are transformed in {@link Clause}'s for obo frames.
	 * @param atts attribute names of the entry and their values.
	 * @param ontology {@link OBODoc} to which TypeDef frames for relationships are added.
	 */
	private static Collection<Clause> setAttributeClauses(DAGEntry e, HashMap<String, Object> atts, OBODoc ontology) {
		Collection <Clause> clauses = new HashSet<Clause>();

		// set clauses for attributes
		Iterator<String> it = atts.keySet().iterator();
		while (it.hasNext()) {
			String name = it.next();
			// List-valued attributes print as "[a, b]". Stripping the brackets leaves "a, b",
			// which is split on commas further down.
			String _value = atts.get(name).toString().replace("[", "").replace("]", "");
			// id, name and is_a are skipped because the id and name clauses are added at the end,
			// and the is_a clauses come from the DAG parents.
			if (name.equalsIgnoreCase("name") || name.equalsIgnoreCase("is_a") ||name.equalsIgnoreCase("id") ){
				continue;
			}
			// Renaming makes the names map to the constants TAG_CREATED_BY and TAG_CREATION_DATE.
			if (name.equalsIgnoreCase("creator")) name = "created_by";
			if (name.equalsIgnoreCase("date")) name = "CREATION_DATE";
			if (name.equalsIgnoreCase("relationship")){
				// create a TypeDef Frame
				Frame typeDef = new Frame(FrameType.TYPEDEF);
				// The relation id is the text before the first colon, cut at its last space. For
				// example, "part of GO:0001" gives "part of", which is stored as "part_of". The
				// value must contain a colon and a space before it.
				String idOfRel = _value.substring(0, _value.indexOf(":"));
				idOfRel = idOfRel.substring(0, idOfRel.lastIndexOf(" ")).trim();
				typeDef.setId(idOfRel.replace(" ","_"));
				Clause	nameClause = new Clause(OboFormatTag.TAG_NAME);
				nameClause.addValue(idOfRel);
				Clause	idClause = new Clause(OboFormatTag.TAG_ID);
				idClause.addValue(idOfRel);
				typeDef.addClause(idClause);
				typeDef.addClause(nameClause);
				try {
					// Each relation type gets only one TypeDef per document.
					if (ontology.getTypedefFrame(typeDef.getId()) == null) ontology.addTypedefFrame(typeDef);
				} catch (FrameMergeException e1) {
					throw new RuntimeException("Error adding TypeDef Frame: " + nameClause + " cause: " + e1.getMessage());
				}
			}
			// Every remaining attribute name must match an OboFormatTag constant after the "TAG_"
			// prefix and upper-casing; otherwise valueOf throws IllegalArgumentException.
			String tag = "TAG_" + name.toUpperCase();
			// Definitions, creation info and comments may contain commas, so they are kept whole
			// as one clause with all double quotes removed.
			if (tag.contains("DEF") || tag.contains("CREATED") || tag.contains("COMMENT")){
				Clause clause = new Clause(OboFormatTag.valueOf("TAG_" + name.toUpperCase()));
				clause.addValue(_value.replace("\"", "").trim());
				clauses.add(clause);
				continue;
			}
			String seperator = ",";
			String[] values = _value.split(seperator);

			if (tag.equalsIgnoreCase("TAG_SYNONYM")){
				for (String val : values) {
					// For a quoted synonym, only the text between the first pair of quotes is
					// kept. For example, "\"alias\" EXACT []" gives alias.
					if (val.contains("\"")) val = val.split("\"")[1].trim();
					Clause clause = new Clause(OboFormatTag.valueOf("TAG_" + name.toUpperCase()));
					clause.addValue(val.trim());
					clauses.add(clause);
				}
				continue;
			}

			// Each comma-separated piece becomes its own clause with the same tag.
			for (String val : values) {
				Clause clause = new Clause(OboFormatTag.valueOf("TAG_" + name.toUpperCase()));
				clause.addValue(val.replace("\"", "").trim());
				clauses.add(clause);
			}
		}

		// add required extra clauses
		Clause idClause = new Clause(OboFormatTag.TAG_ID, e.getTerm());
		Clause nameClause = new Clause(OboFormatTag.TAG_NAME, e.getName());
		clauses.add(idClause);
		clauses.add(nameClause);
		return clauses;
	}

	/**
	 * Iterates over all children (and their children), creates the appropriate obo Frame, fills the Tag clauses accordingly
	 * and adds the Frame to the Doc.
	 * @param father
	 * @param newDoc
	 */
	private static void iterateChildren(DAGEntry father, OBODoc newDoc) {
		HashSet<DAGEntry> children =father.getChildren();
		if (children == null || children.size() == 0) return;
		Iterator<DAGEntry> it = children.iterator();
		while (it.hasNext()) {
			DAGEntry son = it.next();
			// An entry reachable through several parents is written only once, on first visit. Its
			// subtree is likewise descended only once.
			if (newDoc.getTermFrame(son.getTerm()) == null){	// IDs have to be unique
				Frame serF = new Frame(FrameType.TERM);
				// set attribute values as clauses
				Collection<Clause> newTags = setAttributeClauses(son, son.attribs, newDoc);
				serF.setId(son.getTerm());
				// add parent entries for the son as clauses
				for (DAGEntry p : son.getParents()) {
					Clause newC = new Clause(OboFormatTag.TAG_IS_A);
					newC.addValue(p.getTerm());
					newTags.add(newC);
				}

				serF.setClauses(newTags);

				try {
					newDoc.addFrame(serF);
				} catch (FrameMergeException e) {
					throw new RuntimeException("Error adding frame " + serF.getClause(OboFormatTag.TAG_NAME) + " to new OboDoc." + e.getMessage());
				}
				iterateChildren(son, newDoc);
			}
		}
	}

	/**
	 * Writes only the values, defined with the
	 * {@link OboField} in the Set, and not their
	 * tags to a file.
	 * @param tag
	 * @param elements the {@link OboElement}s whose subtrees are searched
	 * @param delimiter
	 * @param fileWriter
	 */
	public static HashSet<String> writeTagValues(OboField tag,
			Vector<OboElement> elements, String delimiter,
			BufferedWriter fileWriter) {
		// get all child elements up to bottom (and the element)
		HashSet<OboElement> allChildren = new HashSet<OboElement>();
		for (OboElement element : elements) {
			// The search covers each element together with its whole subtree. Overlapping subtrees
			// are merged by the set.
			allChildren.addAll(OboReader.getTreeElems(element));
		}
		// get all values for the desired tag
		HashSet<String> values = OboReader.getTagValues(allChildren, tag);
		// write it to the file
		HashSet<String> newElement = new HashSet<String>();
		String sentence = null;
		for (String element : values) {
			// Each value must contain at least two double quotes; only the text between the first
			// and the last one is kept. For example, "\"x y\" EXACT" gives x y.
			String realElement = element.substring(element.indexOf("\"")+1,
					element.lastIndexOf("\""));
			// The returned set holds trimmed values, while the file receives them untrimmed.
			newElement.add(realElement.trim());
			if (sentence == null)
				sentence = realElement;
			else
				sentence += delimiter + realElement;
		}
		try {
			fileWriter.append(sentence);
			// The writer is closed here, so the caller's writer cannot be used afterwards.
			fileWriter.close();
		} catch (IOException e) {
			throw new RuntimeException("Error values to file " + sentence);
		}
		return newElement;
	}

	/**
	 * @param oboFile - the obo file that should be searched within
	 * @param tag - a tag that should be searched
	 * @param elementTerm - if not null, only within the subtree of this
	 *        elementTerm we will be searching
	 * @param tabFile - optional, the result of search will be written to this
	 *        file. if null, the result will be written to a file named after
	 *        the obo file with the suffix ".values.txt" in the pwd
	 * @return
	 */
	public static HashSet<String> writeTagValues(String tag,
			String elementTerm, File oboFile, String tabFile) {
		HashSet<String> newElement = null;
		String sentence = null;
		String pwd = null;
		// Values are joined with "|" on a single line.
		String delimiter = "|";
		File newFile = null;
		BufferedWriter fileWriter = null;
		try {
			// Without tabFile, the output is "<obo file name>.values.txt" in the working
			// directory.
			if (tabFile == null) {
				pwd = new File(".").getCanonicalPath();
				newFile = new File(pwd + "/" + oboFile.getName() + ".values.txt");
				System.out.println("Extracted values saved in " + newFile.getPath());
			} else {
				newFile = new File(tabFile);
			}
			// The output file is created before the obo is read, so it exists even if the lookup
			// finds nothing.
			fileWriter = new BufferedWriter(new FileWriter(newFile));
		} catch (IOException e) {
			throw new RuntimeException("Error writing file " + newFile.getName() );
		}
		OboField field = OboField.get(tag);
		OboReader oboReader = new OboReader(oboFile);
		Vector<OboElement> elements = new Vector<OboElement>();
		// A null elementTerm means the whole tree read from the obo file is searched.
		if (elementTerm == null) {
			elements = oboReader.readTree();
		} else {
			OboElement newElement2 = oboReader.getElement(elementTerm);
			elements.add(newElement2);
		}
		if (elements == null) System.err.println("No Term " + elementTerm + " has been found.");
		newElement = writeTagValues(field, elements, delimiter, fileWriter);
		return newElement;
	}
}
