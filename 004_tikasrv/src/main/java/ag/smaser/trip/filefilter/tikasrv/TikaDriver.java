package ag.smaser.trip.filefilter.tikasrv;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.tika.detect.TypeDetector;
import org.apache.tika.exception.TikaException;
import org.apache.tika.extractor.EmbeddedDocumentExtractor;
import org.apache.tika.extractor.ParsingEmbeddedDocumentExtractor;
import org.apache.tika.io.TikaInputStream;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.mime.MediaType;
import org.apache.tika.parser.AutoDetectParser;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.parser.Parser;
import org.apache.tika.parser.epub.EpubParser;
import org.apache.tika.parser.microsoft.chm.ChmParser;
import org.apache.tika.parser.microsoft.ooxml.OOXMLParser;
import org.apache.tika.parser.microsoft.rtf.RTFParser;
import org.apache.tika.parser.odf.OpenDocumentParser;
import org.apache.tika.parser.pdf.PDFParser;
import org.apache.tika.parser.txt.TXTParser;
import org.apache.tika.parser.xml.XMLParser;
import org.apache.tika.sax.BodyContentHandler;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

class TikaDriver {
	
	private String logid;
	
	private ContentHandler contentHandler= null;
	private ParseContext context= null;
	private Parser parser= null;
	private Metadata metadata= null;
	private StringWriter outputWriter= null;
	private InputStream input= null;
	private BasicLogger logger= null;
	private String bodyText= "";
	private Map<String,String> properties= new HashMap<>();

	private static Boolean blockExternals= null;
	
	// Determine which Parser to use for specific file extensions
	// any that are not found will use AutoDetectParser instead
	private static final Map<String,Class> parserMap= new HashMap<>();
	static {
		parserMap.put("pdf", PDFParser.class);
		parserMap.put("docx", OOXMLParser.class);
		parserMap.put("dotx", OOXMLParser.class);
		parserMap.put("xlsx", OOXMLParser.class);
		parserMap.put("xltx", OOXMLParser.class);
		parserMap.put("pptx", OOXMLParser.class);
		parserMap.put("potx", OOXMLParser.class);
		parserMap.put("rtf", RTFParser.class);
		parserMap.put("epub",EpubParser.class);
		parserMap.put("chm",ChmParser.class);
		parserMap.put("xml",XMLParser.class);
		parserMap.put("xsl",XMLParser.class);
		parserMap.put("txt",TXTParser.class);
		parserMap.put("ini",TXTParser.class);
		parserMap.put("odt",OpenDocumentParser.class);
		parserMap.put("fodt",OpenDocumentParser.class);
		parserMap.put("ods",OpenDocumentParser.class);
		parserMap.put("fods",OpenDocumentParser.class);
		parserMap.put("odp",OpenDocumentParser.class);
		parserMap.put("fodp",OpenDocumentParser.class);
		parserMap.put("uop",OpenDocumentParser.class);
		parserMap.put("uot",OpenDocumentParser.class);
		parserMap.put("uos",OpenDocumentParser.class);				
	}
	
	private boolean isBlank(String s) {
		return s == null || s.isEmpty();
	}
	
	TikaDriver(String filename, byte[] filedata, String contentType, BasicLogger logger, String logid) 
			throws IllegalAccessException, InstantiationException, ReflectiveOperationException {
		this.logger= logger;
		this.logid= (null!=logid && !isBlank(logid)) ? logid : "LISTENER";
		init(filename,contentType);
		
		input= TikaInputStream.get(filedata, metadata);
	}
	
	TikaDriver(String filename, InputStream filedata, String contentType,BasicLogger logger, String logid)
			throws IllegalAccessException, InstantiationException, ReflectiveOperationException {
		this.logger= logger;
		this.logid= (null!=logid && !isBlank(logid)) ? logid : "LISTENER";
		init(filename,contentType);
		
		input= TikaInputStream.get(filedata);
	}
	
	TikaDriver(String filename, File filedata, String contentType,BasicLogger logger, String logid)
			throws IllegalAccessException, InstantiationException, ReflectiveOperationException, IOException {
		this.logger= logger;
		this.logid= (null!=logid && !isBlank(logid)) ? logid : "LISTENER";
		init(filename,contentType);
		
		input= TikaInputStream.get(filedata.toPath());
	}
	
	void close() {
		if (null != input) {
			try {
				input.close();
			} catch (IOException ignore) {};
			input= null;
		}
		
		if (null != outputWriter) {
			try {
				outputWriter.close();
			} catch (IOException ignore) {};
			outputWriter= null;
		}	
		
		parser= null;
		metadata= null;
	}
	
	private static boolean isBlockingExternals() {
		if (null==blockExternals) {
			String allowext= null;
			try {
				allowext= System.getenv("TIKASRV_ALLOW_EXTERNALS");
			} catch (Exception ignore) {}
			blockExternals= (null==allowext) ? true : false;
		}
		return blockExternals;
	}
	
	private void init(String filename, String contentType)
			throws IllegalAccessException, InstantiationException, ReflectiveOperationException {

		metadata= new Metadata();
		if (null != filename && filename.length() > 0) metadata.set("resourceName", filename);
		if (null != contentType && contentType.length() > 0) metadata.set("Content-Type", contentType);
		
		// Pick a specific parser based on the filename if we can,
		// otherwise we will rely on the AutoDetectParser
		if (null != filename && filename.length() > 0) {
			Class parserClass= null;
			int idx= filename.lastIndexOf('.');
			if (idx > 0) parserClass= TikaDriver.parserMap.get(filename.substring(idx+1));
			// else we have no clues and rely on AutoDetectParser
			
			if (null != parserClass) parser= (Parser)(parserClass.getDeclaredConstructor().newInstance());
		}
		if (null == parser) {
			AutoDetectParser adp= new AutoDetectParser();
			if (null != contentType && contentType.length() > 0) adp.setDetector(new TypeDetector());
			parser= adp;
		} 
		
		outputWriter= new StringWriter();
		contentHandler= new BodyContentHandler(outputWriter);
		
		context= new ParseContext();
		context.set(Parser.class, parser);
		if (isBlockingExternals()) blockExternalRefs(context);
	}
	

	void blockExternalRefs(ParseContext context) {
		
		EmbeddedDocumentExtractor delegateExtractor= new ParsingEmbeddedDocumentExtractor(context);
		logger.debug(logid, "Configuring Tika to block external references");
		
		EmbeddedDocumentExtractor skipping= new EmbeddedDocumentExtractor() {
						
			@Override
			public boolean shouldParseEmbedded(Metadata md) {		
				boolean shouldParse= delegateExtractor.shouldParseEmbedded(md);
				logger.debug(logid,String.format("External Reference Override: shouldParseEmbedded: %s",(shouldParse)?"true":"false"));
				return shouldParse;
			}
			
			@Override
			public void parseEmbedded(InputStream stream, ContentHandler handler, Metadata md, boolean outputHtml)
					throws SAXException, IOException {
				
				if (logger.isActive(BasicLogger.LEVEL_DEBUG)) {
					// Report metadata we see on this item.
					final String[] md_names= md.names();
					for (String mdn: md_names) {
						final String[] md_vals= md.getValues(mdn);
						logger.debug(logid,
								String.format("parseEmbedded: metadata: \"%s\"=[\"%s\"]",mdn,String.join("\", \"", md_vals)));
					}
				}
				
				String relTargetMode= md.get("relationship-target-mode");
				String relTarget= md.get("relationship-target");
				String relContentType= md.get("Content-Type");
				
				boolean isExternal= false;
				boolean isEmbedded= false;
				
				if (null != relContentType && relContentType.startsWith("image/")) {
					// if it looks like an image, block it.
					isExternal= true;
					isEmbedded= true;
										
				} else if (null != relTargetMode && relTargetMode.equalsIgnoreCase("External")) {

					isExternal= true;
					
						
				} else if (null != relTarget) {
						
					// In this case we must infer the type of target from the form of the target string.
					String t= relTarget.toLowerCase();
	
					if (t.startsWith("http://") || t.startsWith("https://") || t.startsWith("file://")) {
						
						// URL style reference
						isExternal= true;
						
					} else if (t.matches("^[a-z]:\\\\.*") || t.startsWith("\\\\")) {
						
						// Windows style local drive or UNC path
						isExternal= true;

					} else if (t.startsWith("file:/")) {
						
						// generic filename that looks like it is an absolute path on a Unix Filesystem
						isExternal= true;
						
					} else {
						
						// generic filename that is relative. We will let this one pass.
						isExternal= false;
						
					}
				}
				
				if (isExternal) {
					
					if (logger.isActive(BasicLogger.LEVEL_INFO)) {
						String resname= relTarget;
						if (null == resname || resname.isEmpty()) {
							String [] resnames= md.getValues("resourceName");
							if (null != resnames && resnames.length > 0) resname= String.join(", ", resnames);
						}
						logger.info(logid, String.format( "Skipping %s %s item %s", 
								(isEmbedded) ? "embedded" : "external",
								(null!=relContentType)? relContentType : "application/octet-stream",
								(null!=resname)? resname: " with no name"));
					}
					
					try {
						stream.close();
					} catch (Exception ignore) {}
					return;
				}
				
				// not external: let the default extractor process this item.
				delegateExtractor.parseEmbedded(stream, handler, md, outputHtml);
			}
		};
		
		context.set(EmbeddedDocumentExtractor.class, skipping);
	}
	
	void setWriter(Writer w) {
		outputWriter= null;
		contentHandler= new BodyContentHandler(w);
	}
	
	// util to debug media types that this parser class supports
	static void showMediaTypes(String parserClass) throws Exception {
		Parser p= (Parser)(Class.forName(parserClass).getDeclaredConstructor().newInstance());
		ParseContext context= new ParseContext();
		context.set(Parser.class, p);
		for (MediaType mt: p.getSupportedTypes(context)) {
			System.out.println(mt.toString());
		}
	}

	
	void parse(boolean extractText, boolean extractProperties) throws IOException, SAXException, TikaException {	
		parser.parse(input, contentHandler, metadata, context);
		
		if (extractText && null != outputWriter) bodyText= outputWriter.toString();
		
		if (extractProperties) {
			for (String name: metadata.names()) {
				properties.put(name, metadata.get(name));
			}
		}
	}
	
	String getText() {
		return bodyText;
	}
	
	String[] getPropertyNames() {
		Set<String> keys= properties.keySet();
		String[] names= new String[keys.size()];
		keys.toArray(names);
		return names;
	}
	
	String getProperty(String name) {
		if (properties.containsKey(name)) return properties.get(name);
		return "";
	}	
}
