/*
 * Declares a contract for types that write themselves as XML through a StAX XMLStreamWriter.
 */
package lmu.utils;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

public interface XMLStreamSeriazible {
    /**
     * Writes to the caller's writer, and writer failures propagate as XMLStreamException.
     */
    void writeXML(XMLStreamWriter xmlwriter) throws XMLStreamException;
}
