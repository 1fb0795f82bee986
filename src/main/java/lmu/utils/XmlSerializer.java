/*
 * Writes objects into jdom Elements through subclass hooks and rebuilds them from the element
 * alone. serialize tags the element with the serializer's class name before the subclass writes
 * its content. deserialize reads that name, creates and caches one instance per class, and lets it
 * rebuild the object.
 */
package lmu.utils;

import java.util.HashMap;

import org.jdom.Element;

public abstract class XmlSerializer extends Serializer{
	public static final String SERIALIZER_ATTRIB = "serializer";
	protected abstract void serialize_object(Element elem, Object object);
	public static void serialize(Element elem, Class clazz, Object object){
		getSerializer(clazz).serialize(elem, object);
	}
	public static XmlSerializer getSerializer(Class clazz){
		return getSerializer(clazz.getName());
	}
	static XmlSerializer getSerializer(String clazz){
		return (XmlSerializer)_getSerializer(clazz);
	}
	public void serialize(Element elem, Object object){
		elem.setAttribute(SERIALIZER_ATTRIB, this.getClass().getName());
		serialize_object(elem, object);
	}
	protected abstract Object deserialize_object(Element elem);	
	static HashMap<String, XmlSerializer> cname2serializer = new HashMap<String, XmlSerializer>();
	public static Object deserialize(Element elem){
		String serializerAtrrib = XMLUtils.getAttrib(elem, SERIALIZER_ATTRIB,null,true);
		XmlSerializer result = cname2serializer.get(serializerAtrrib);
		if(result==null){
			try{
				// The class is loaded without being initialized and is rejected unless it extends
				// XmlSerializer. It is created through its no-argument constructor, so each
				// subclass needs one, and any failure is rethrown naming the attribute value.
				Class<?> serializerClass = Class.forName(serializerAtrrib, false, XmlSerializer.class.getClassLoader());
				if(!XmlSerializer.class.isAssignableFrom(serializerClass))
					throw new IllegalArgumentException(serializerAtrrib+" is not a subclass of "+XmlSerializer.class.getName());
				result = serializerClass.asSubclass(XmlSerializer.class).newInstance();
				cname2serializer.put(serializerAtrrib, result);
			}
			catch(Exception e){
				throw new RuntimeException("error:"+e.getMessage()+" while looking for deserializer for "+serializerAtrrib,e);
			}
		}
		return result.deserialize_object(elem);
	}
}
