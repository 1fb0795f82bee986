/*
 * Compresses a file into gzip format, by default next to the source with ".gz" added, so
 * "/tmp/a.txt" becomes "/tmp/a.txt.gz".
 */
package lmu.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

public class Gzipper {

	public File gzip(File file) {		
		File zipFile = new File(file.getAbsolutePath() + ".gz");
		gzip(file, zipFile);
		return zipFile;
	}
	
	public void gzip(File from, File to) {
	
		   try {
			   FileInputStream in = new FileInputStream(from);		    

			   byte[] buffer = new byte[1024];

			   GZIPOutputStream out = new GZIPOutputStream(new FileOutputStream(to));
			   
			   int len = 0;
			   // Copies in 1 KB chunks until read returns -1 at end of file.
			   while((len = in.read(buffer)) > 0 ) {
					out.write(buffer, 0, len);
			   }
			  
			    in.close();
			    out.close();
		   	
		   } catch (IOException ex) {
			   // Only the message of the IOException is kept; it is not attached as the cause.
			   throw new RuntimeException("error:  " + ex.getMessage() + " while gzipping " + from.getAbsolutePath() + " -> " + to.getAbsolutePath());
		   	}
	}
}
