/*
 * Collects static helpers for JSON reading and writing, config and resource loading, ZIP
 * extraction into temp directories, temp files and stream-to-byte conversions. One shared
 * GsonBuilder receives its type adapters once, in the static initializer. gson() builds a fresh
 * Gson from that builder on each call, and the JSON loaders and saveToJson go through it unless
 * given their own Gson. Config lookups run loadConfig → loadConfigString → loadResourceString →
 * loadConfigStream, so a file in the working directory wins over a classpath resource of the same
 * name. Many helpers log failures and return null, an empty Optional or an empty stream instead of
 * throwing.
 */
package de.selsavel.tools;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import de.selsavel.server.assetmanagement.EntityType;
import de.selsavel.server.assetmanagement.EntityTypes;
import de.selsavel.server.data.UserCreationHook;
import de.selsavel.server.data.mass.jpa.dao.CustomerManagerDAO;
import de.selsavel.server.data.mass.jpa.entities.AbstractEntity;
import de.selsavel.server.data.mass.jpa.entities.BinaryValueEntity;
import de.selsavel.server.export.CopyActionAdapter;
import de.selsavel.type.PropertyDimension;
import de.selsavel.type.PropertyUnit;
import de.selsavel.type.Scalars;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Optional;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileTools {
	
	private static Logger logger = LoggerFactory.getLogger(FileTools.class.getName());
	
	/**
	 * serialize jpa entities by id / via reference
	 */
	public static final class EntityByReferenceAdapter<T extends AbstractEntity> extends TypeAdapter<T> {
		
		/**
		 * The entity class handed to the DAO when an id read from JSON is resolved back into an
		 * entity.
		 */
		private Class<T> targetClass;
		
		public EntityByReferenceAdapter(Class<T> targetClass) {
			this.targetClass = targetClass;
		}
		
		/**
		 * Writes the entity's id as a JSON number, or 0 for null. A non-persistent entity is
		 * rejected because it has no id that read could resolve later.
		 */
		@Override
		public void write(JsonWriter out, T value) throws IOException {
			if(value != null){
				if(!value.isPersistent()){
					throw new IllegalArgumentException("persist value first!");
				}
				out.value(value.getId());
			}else{
				out.value(0l);
			}
		}

		/**
		 * Reverses write: any id below 1, including the 0 written for null, gives null. Otherwise
		 * a new DAO is opened for this single lookup and closed again by try-with-resources, so
		 * each referenced entity gets its own DAO.
		 */
		@Override
		public T read(JsonReader in) throws IOException {
			final long id = in.nextLong();
			if(id < 1){
				return null;
			}
			try(CustomerManagerDAO dao = new CustomerManagerDAO()){
				return dao.getById(targetClass, id);
			}
		}
	
	}
	
	/**
	 * Throws so that even reflective instantiation fails; every member is static.
	 */
	private FileTools(){
		throw new IllegalStateException("thats a static util class");
	}
	
	/**
	 * Shared by every gson() call and exposed through getBuilder, so an adapter registered on it
	 * later also applies to Gson instances created after that point.
	 * serializeSpecialFloatingPointValues lets NaN and infinities be written instead of failing.
	 */
	private static final GsonBuilder builder = new GsonBuilder().serializeSpecialFloatingPointValues();
	
	static {
		// DateTime values are read from their string form via DateTime.parse; only the reading
		// side is customized here.
		builder.registerTypeAdapter(DateTime.class, new JsonDeserializer<DateTime>() {  
			@Override
			public DateTime deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
				return DateTime.parse(json.getAsString());  
			} 
		}).registerTypeAdapter(Scalars.NumericQuantity.class, new TypeAdapter<Scalars.NumericQuantity>() {
			
			// Serializing this type through this builder is refused; the adapter only reads.
			@Override
			public void write(JsonWriter out, Scalars.NumericQuantity value) throws IOException {
				throw new UnsupportedOperationException();
			}
			
			// Parses "value@UNIT": the text before the first @ becomes the double, and the text
			// after it must be a PropertyUnit constant name whose dimension is taken over.
			// Example: "2.5" gives 2.5 with dimension and unit None, while "2.5@U" needs U to be a
			// PropertyUnit constant, or valueOf throws IllegalArgumentException. Text after a
			// second @ is ignored.
			@Override
			public Scalars.NumericQuantity read(JsonReader in) throws IOException {
				final String str = in.nextString();
				final String[] spl = str.split("@");
				if(spl.length == 1){
					return new Scalars.NumericQuantity(Double.valueOf(Double.parseDouble(spl[0])), PropertyDimension.None,PropertyUnit.None);
				}
				final PropertyUnit unit = PropertyUnit.valueOf(spl[1]);
				return new Scalars.NumericQuantity(Double.valueOf(Double.parseDouble(spl[0])), unit.getDimension(),unit);
			}
		}).registerTypeAdapter(Scalars.StringValue.class, new TypeAdapter<Scalars.StringValue>() {
			
			@Override
			public void write(JsonWriter out, Scalars.StringValue value) throws IOException {
				throw new UnsupportedOperationException();
			}
			
			// Same "text@UNIT" layout as NumericQuantity, but the part before @ is kept as text,
			// so the value itself cannot contain @ without being cut there.
			@Override
			public Scalars.StringValue read(JsonReader in) throws IOException {
				final String str = in.nextString();
				final String[] spl = str.split("@");
				if(spl.length == 1){
					return new Scalars.StringValue(spl[0], PropertyDimension.None,PropertyUnit.None);
				}
				final PropertyUnit unit = PropertyUnit.valueOf(spl[1]);
				return new Scalars.StringValue(spl[0], unit.getDimension(),unit);
			}
		}).registerTypeAdapter(EntityType.class, new JsonDeserializer<EntityType>() {
			
			// An EntityType appears in JSON as a string and is mapped through
			// EntityTypes.urlToEntityType.
			@Override
			public EntityType deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
				return EntityTypes.urlToEntityType(json.getAsString());
			}
			
		}).registerTypeAdapter(UserCreationHook.class, new JsonDeserializer<UserCreationHook<?>>() {
			
			// Expects an object with "class" and "configuration". The hook is created through its
			// no-argument constructor and then reports its own configuration class. That class
			// decides how the nested configuration is deserialized before configure receives it.
			private <C> UserCreationHook<C> createHook(JsonDeserializationContext context, JsonObject jso) throws InstantiationException, IllegalAccessException, ClassNotFoundException{
				final String clazz = jso.get("class").getAsString();
				final UserCreationHook<C> hook = (UserCreationHook<C>) Class.forName(clazz).newInstance();
				final Class<C> configClass = hook.getConfigurationClass();
				C config = context.<C>deserialize(jso.get("configuration"), configClass);
				hook.configure(config);
				return hook;
			}
			
			// Reflection failures are logged with the whole JSON object and turn into a null hook,
			// so the surrounding parse goes on.
			@Override
			public UserCreationHook<?> deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
				JsonObject jso = json.getAsJsonObject();
				try{
					return createHook(context, jso); 
				}catch(InstantiationException|IllegalAccessException|ClassNotFoundException e){
					logger.error("error hooking to user creation for {}",jso,e);
					return null;
				}
			}
			
		}).registerTypeAdapter(CopyActionAdapter.class, new JsonDeserializer<CopyActionAdapter>() {
			// The JSON value is a fully qualified class name instantiated through its no-argument
			// constructor; a failure is logged and yields null.
			@Override
			public CopyActionAdapter deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
				final String clazz = json.getAsString();
				try{
					return (CopyActionAdapter) Class.forName(clazz).newInstance();
				}catch(InstantiationException|IllegalAccessException|ClassNotFoundException e){
					logger.error("error creating adapter {}", json, e);
					return null;
				}
			}
		});
	}
	
	/**
	 * provides gson instance with all regarded adapter fixes included
	 */
	public final static Gson gson(){
		// A new Gson per call, so adapters added to the builder after an earlier call are seen
		// only by later instances.
		return builder.create();
	}
	
	public static String loadConfigString(String confName) throws IOException{
		return loadResourceString(confName);
	}

	/**
	 * loads resources either relative to the working dir, or via classloader
	 */
	public static InputStream loadConfigStream(String resName) throws IOException {
		final File f = new File(resName);
		InputStream stream = null;
		// An existing file takes precedence over a classpath resource with the same name. The
		// caller owns the returned stream and must close it.
		if(f.exists()){
			stream= new FileInputStream(f);
		}else {
			stream = FileTools.class.getClassLoader().getResourceAsStream(resName);
		}
		// getResourceAsStream yields null for an unknown name, which becomes an IOException so
		// callers see one kind of failure.
		if(stream == null){
			throw new IOException("config data not found: "+resName);
		}
		return stream;
	}

	/**
	 * Reads the whole resource as UTF-8 and joins its lines with \n. readLine strips both \n and
	 * \r\n, so "a\r\nb\n" becomes "a\nb" with no trailing newline.
	 */
	public static String loadResourceString(String resName) throws IOException {
		final InputStream stream = loadConfigStream(resName);
		try(
			BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
		){
			String line = null;
			StringBuilder builder = new StringBuilder();
			while((line = reader.readLine()) != null){
				if(builder.length() > 0){
					builder.append("\n");
				}
				builder.append(line);
			}
			stream.close();
			return builder.toString();
		}
	}

	/**
	 * Returns null both when the config cannot be found (logged at info) and when its JSON is
	 * malformed (logged at warn). An empty file also gives null, because Gson returns null for
	 * empty input.
	 */
	public static <T> T loadConfig(String name, Class<T> resClass){
		
		String confString = null;
		try {
			confString = loadConfigString(name);
		} catch (IOException ex) {
			logger.info("no  config found", ex);
			return null;
		}
		try{
			return gson().fromJson(confString, resClass);
		}catch(JsonSyntaxException ex){
			logger.warn("invalid  config string", ex);
			return null;
		}
	}
	
	/**
	 * Closes the caller's stream through the reader. Any read or syntax problem is logged and
	 * gives null.
	 */
	public static <T> T loadConfigResource(InputStream stream, Class<T> resClass){
		if(stream == null){
			logger.warn("input stream is null");
			return null;
		}
		try(
			InputStreamReader br= new InputStreamReader(stream, StandardCharsets.UTF_8);
		){
			return gson().fromJson(br, resClass);
		}catch(JsonSyntaxException ex){
			logger.warn("invalid  config string", ex);
		} catch (IOException e) {
			logger.warn("could not read stream",e);
		}
		return null;
	}
	
	public static <T> Optional<T> loadJson(InputStream istr, Class<T> clazz){
		return loadJson(istr, gson(), clazz);
	}

	/**
	 * Any exception, including invalid JSON, is logged and gives an empty Optional. Empty input
	 * makes fromJson return null, and Optional.of then throws NullPointerException. That exception
	 * is caught too, so the result is also empty. A non-null stream is closed in every case.
	 */
	public static <T> Optional<T> loadJson(InputStream istr, final Gson customGson, Class<T> clazz) {
		if(istr == null){
			return Optional.empty();
		}
		Optional<T> result = Optional.empty();
		try(InputStreamReader rd = new InputStreamReader(istr, StandardCharsets.UTF_8);
		){
			result= Optional.of(customGson.fromJson(rd, clazz));
		}catch(Exception ex){
			logger.error("error reading.",ex);
		}
		return result;
	}

	
	/**
	 * Creates the file or truncates and overwrites an existing one.
	 */
	public static void saveToJson(String fileName, Object o) throws IOException{
		// Written as UTF-8, matching the charset used for reading.
		Files.write(Paths.get(fileName), gson().toJson(o).getBytes(StandardCharsets.UTF_8));
	}
	
	/**
	 * Extracts every file entry into a new temp directory named with the prefix and returns that
	 * directory. Any IOException, including an entry rejected by ensureValidZipFile, gives null,
	 * and files already written stay on disk. Directory entries are skipped because
	 * ensureValidZipFile creates each file's parent directories. The finally block closes the
	 * input stream.
	 */
	public static final File extractZIPTemp(InputStream istr, String prefix){
		ZipInputStream zipStream = new ZipInputStream(istr, StandardCharsets.UTF_8);
		ZipEntry entry = null;
		try{
			try{
				File tempDirWithPrefix = Files.createTempDirectory(prefix).toFile();
				
				// One 1024-byte buffer is reused for all entries; read returns -1 at the end of
				// the current entry, which ends the inner loop for that entry.
				byte[] buffer = new byte[1024];
				while((entry = zipStream.getNextEntry()) != null){
					logger.debug("Entry: {}", entry.getName());
					if(entry.isDirectory()){
						logger.debug("found dir {}",entry.getName());
						continue;
					}
					logger.debug("extract {}",entry.getName());
					File newFile = ensureValidZipFile(tempDirWithPrefix, entry);
					try(FileOutputStream fos = new FileOutputStream(newFile);){
						int len;
						while((len = zipStream.read(buffer)) > 0){
							fos.write(buffer,0,len);
						}
					}
				}
				return tempDirWithPrefix;
			}finally{
				zipStream.close();
			}
		}catch(IOException e){
			logger.error("error reading zip",e);
		}
		return null;
	}
	
	// rejects entries that would be written outside of the destination dir
	public static File ensureValidZipFile(File destinationDir, ZipEntry zipEntry) throws IOException {
	     File destFile = new File(destinationDir, zipEntry.getName());
	     String destDirPath = destinationDir.getCanonicalPath();
	     String destFilePath = destFile.getCanonicalPath();
	     // Canonical paths resolve .. and links before comparing. The appended separator stops a
	     // sibling prefix from matching: with destination /tmp/x, an entry resolving to /tmp/x2/f
	     // does not start with "/tmp/x/" and is rejected, while /tmp/x/a/f passes.
	     if (!destFilePath.startsWith(destDirPath + File.separator)) {
	    	logger.debug("destFilePath: {}", destFilePath);
	    	logger.debug("destDirPath: {}", destDirPath);
	         throw new IOException("Entry is outside of the target dir: " + zipEntry.getName());
	     }
	     // create target directory in case of zips without single folder entries
	     destFile.getParentFile().mkdirs();
	     return destFile;
	 }
	
	public static String getMimeType(String path) {
		return getMimeType(new File(path).toPath());
	}

	/**
	 * Returns null when the content type cannot be determined or probing throws an IOException.
	 */
	public static String getMimeType(Path path) {
		String mimeType = null;
		try {
			mimeType = Files.probeContentType(path);
		} catch (IOException ex) {
			logger.error("error getting mime type", ex);
		}
		return mimeType;
	}

	/**
	 * Reads to end of stream in 1024-byte chunks; the stream is left open for the caller.
	 */
	public static byte[] readStreamToBytes(InputStream iStream) throws IOException {
		final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

		int nRead;
		final byte[] data = new byte[1024];
		while ((nRead = iStream.read(data, 0, data.length)) != -1) {
			buffer.write(data, 0, nRead);
		}

		buffer.flush();
		return buffer.toByteArray();
	}
	
	/**
	 * Each call makes a new temp directory named prefix plus "." with a generated suffix. It
	 * returns a File inside it that is not created yet. Only the file is marked for deletion at
	 * JVM exit, not the directory.
	 */
	public static File createTempFile(String prefix, String fileName){
		File outputDir = null;
		try{
			final String pref = prefix + ".";
			outputDir = Files.createTempDirectory(pref).toFile();
			final File outputFile = new File(outputDir, fileName);
			outputFile.deleteOnExit();
			return outputFile;
		}catch(IOException e){
			throw new IllegalStateException("Cannot create temp output dir: ", e);
		}
	}
	
	/**
	 * The output buffer is pre-sized to the file length cast to int. A read error returns an empty
	 * stream instead of throwing, so callers cannot tell a failed read from an empty file.
	 */
	public static ByteArrayInputStream createByteArrayInputStreamFromFile(File file){
		try(InputStream in = new FileInputStream(file);
			ByteArrayOutputStream byteOut = new ByteArrayOutputStream((int) file.length());
		){
			final byte[] buffer = new byte[4096];
			int size;
			while((size = in.read(buffer)) != -1){
				byteOut.write(buffer,0,size);
			}
			return new ByteArrayInputStream(byteOut.toByteArray());
		} catch (IOException e) {
			logger.warn("Cannot read file to ByteArrayInputStream: {}", e);
			return new ByteArrayInputStream(new ByteArrayOutputStream().toByteArray());
		}
	}

	/**
	 * Returns null when the entity has no block values. Otherwise the bytes are copied into a
	 * fresh temp file. A failed copy is only logged and the File is still returned, so it may be
	 * missing or incomplete.
	 */
	public static File createTempFile(String dirPrefix, String fileName, BinaryValueEntity inputValue){
		if(inputValue.getBlockValues() == null){
			return null;
		}
		final File outFile = createTempFile(dirPrefix, fileName);
		try(ByteArrayInputStream istr = new ByteArrayInputStream(inputValue.getBlockValues());){
			Files.copy(istr, outFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			logger.error("could not create temp file");
		}
		return outFile;
	}

	/**
	 * Joins lines the same way as loadResourceString: \n between lines and no trailing newline. An
	 * IOException from opening or reading gives null.
	 */
	public static String readUrlToString(URL url ) {
		try(
				BufferedReader reader = new BufferedReader(new InputStreamReader(
						url.openStream(), StandardCharsets.UTF_8));
				) {
			String line = null;
			StringBuilder builder = new StringBuilder();
			while ((line = reader.readLine()) != null) {
				if (builder.length() > 0) {
					builder.append("\n");
				}
				builder.append(line);
			}
			return builder.toString();
		} catch (IOException e) {
			logger.error("error closing", e);
		}
		return null;
	}
	
	/**
	 * Returns the shared builder itself, so registrations made through it affect every later
	 * gson() result.
	 */
	public static GsonBuilder getBuilder() {
		return builder;
	}

}
