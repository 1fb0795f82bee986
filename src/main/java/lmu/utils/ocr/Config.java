/*
 * Builds, on the first getInstance call, a table from program names to executable paths, read from
 * the name and location attributes of each binary child of the Binaries element in the XML config
 * file. getInstance creates the single shared instance lazily under a lock, and getLocation looks
 * names up in it.
 */
package lmu.utils.ocr;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import lmu.utils.ConfigFileGetter;
import lmu.utils.ExceptionManager;
import lmu.utils.XMLUtils;

import org.jdom.Element;

public class Config {

  protected static final String CONF_FILE = "ocrGraph.xml";

  private static Config instance;

  Map<String, String> binary2location;

  private Config() {
    binary2location = new HashMap<String, String>();
    File config = null;
    try {
      config = ConfigFileGetter.getConfigFile(CONF_FILE);
    } catch (ConfigFileGetter.ConfigFileNotFound e) {
      ExceptionManager.throwRuntimeException("unable to get config for ocr");
    }

    final Element root = XMLUtils.getResolvedRootElement(config);
    final Element binaries = root.getChild("Binaries");

    // A later binary entry with the same name replaces an earlier one.
    for (final Element binary : XMLUtils.getChildren(binaries, "binary")) {
      final String name = binary.getAttributeValue("name");
      final String location = binary.getAttributeValue("location");
      binary2location.put(name, location);
    }

  }

  public static synchronized Config getInstance() {
    if (instance == null) {
      instance = new Config();
    }
    return instance;
  }

  /**
   * Returns null for a name that has no entry.
   */
  public String getLocation(String binary) {
    return binary2location.get(binary);
  }

}
