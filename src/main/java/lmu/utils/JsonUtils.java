/*
 * Wraps javax.json: parses text into a JsonObject, builds JSON arrays from string or integer
 * collections, and writes an object back out with pretty printing turned on.
 */
package lmu.utils;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.json.Json;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonWriter;
import javax.json.JsonWriterFactory;
import javax.json.stream.JsonGenerator;

/**
 * class wrapping json operations
 */
public class JsonUtils {

	@SuppressWarnings("resource")
	public static JsonObject toJson(String v){
		// readObject requires a JSON object at the top level; the reader is left open.
		return Json.createReader(new StringReader(v)).readObject();
	}
	
	
	public static String toPrettyJson(String text){
		return toPretty(toJson(text));
	}
	
	public static JsonArrayBuilder toArray(Collection<String> v){
		JsonArrayBuilder b = Json.createArrayBuilder();
		ObjectGetter.apply(v, e -> b.add(e));
		return b;
	}
	
	public static JsonArrayBuilder toIntArray(Collection<Integer> v){
		JsonArrayBuilder b = Json.createArrayBuilder();
		// Unboxes each element, so a null entry throws NullPointerException.
		ObjectGetter.apply(v, e -> b.add(e.intValue()));
		return b;
	}

	public static String toPretty(JsonObject toprint) {
		StringWriter sw = new StringWriter();
		try {
	        Map<String, Boolean> config = new HashMap<String,Boolean>(1);
	        config.put(JsonGenerator.PRETTY_PRINTING, true);
	        JsonWriterFactory writerFactory = Json.createWriterFactory(config);
	        JsonWriter writer = writerFactory.createWriter(sw);
	        writer.writeObject(toprint);
	        writer.close();
		} catch(Exception e){
			// Any failure while writing is rethrown as FRuntimeException with the original
			// message.
			throw new FRuntimeException("error at json pretty-print: %s",e.getMessage(),e);
		}
		return sw.toString();
	}
}
