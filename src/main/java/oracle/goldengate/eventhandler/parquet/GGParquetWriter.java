/*
 * Converts an Avro container file on local disk into a Parquet file, written either to the local
 * file system or to the Hadoop default file system. init must run first: it builds the shared
 * Hadoop Configuration, checks or forces the fs.defaultFS scheme, optionally logs in from a
 * Kerberos keytab and records the current user. generateParquetFile then streams each Avro record
 * into a writer built from the handler properties. removeFile deletes a generated file through the
 * same Configuration, choosing the path style the same way the writer does.
 */
package oracle.goldengate.eventhandler.parquet;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URI;
import java.util.Iterator;
import java.util.Map;

import oracle.goldengate.datasource.GGDataSource;
import oracle.goldengate.handler.filewriter.FWFileUtils;
import oracle.goldengate.util.ConfigException;
import oracle.goldengate.util.GGException;

import org.apache.avro.Schema;
import org.apache.avro.file.DataFileStream;
import org.apache.avro.generic.GenericDatumReader;
import org.apache.avro.generic.GenericRecord;
import org.apache.avro.io.DatumReader;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.parquet.avro.AvroParquetWriter;
import org.apache.parquet.column.ParquetProperties;
import org.apache.parquet.hadoop.ParquetWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GGParquetWriter {
	
	private static final Logger logger = LoggerFactory.getLogger(GGParquetWriter.class);
	
	/**
	 * Must be set before init, because init and the other public methods read it.
	 */
	private ParquetEventHandlerProperties parquetProps;
	/**
	 * Created by init and shared by the writer builder, removeFile's FileSystem lookup and the
	 * configuration log; it is null until init runs.
	 */
	private Configuration configuration;
	/**
	 * Captured at the end of init, after any keytab login has happened.
	 */
	private volatile UserGroupInformation ugi;

	public GGParquetWriter() {
		
	}
	
	public void setParquetEventHandlerProperties(ParquetEventHandlerProperties props) {
		this.parquetProps = props;
	}
		
	public GGDataSource.Status init() {
		GGDataSource.Status status = GGDataSource.Status.OK;
		try {
			configuration = new Configuration();
			// The value comes from any core-site.xml the Configuration finds on the classpath;
			// with none, Hadoop's default is the local file scheme.
			String defaultFs = configuration.get("fs.defaultFS");
			URI uri = new URI(defaultFs);
			String scheme = uri.getScheme();
			// HDFS output with a file scheme means the cluster configuration was not found, so the
			// ConfigException becomes ABEND in the catch below. Local output instead overrides a
			// non-file scheme, so that paths resolve on local disk.
			if (parquetProps.getWriteToHDFS()) {				
				if (scheme.equals("file")) {
					throw new ConfigException("The Parquet event handler is configured to write directly to HDFS.  "
							+ "However, the scheme in the configuration is [" + scheme + "].  Ensure the directory "
							+ "containing the core-site.xml file is included in the gg.classpath and restart.");
				}
			} else {
				if (!scheme.equals("file")) {
					logger.warn("The Parquet event handler URI scheme is not set to [file].  Explicitly setting it back to file.");
					configuration.set("fs.defaultFS", "file:///");
				}
			}
			UserGroupInformation.setConfiguration(configuration);
			// A login is attempted only when both the principal and the keytab are non-empty;
			// otherwise the current user is whatever Hadoop already holds.
			if (parquetProps.getKerberosPrincipal() != null && !parquetProps.getKerberosPrincipal().isEmpty() &&
					parquetProps.getKerberosKeytabFile() != null && !parquetProps.getKerberosKeytabFile().isEmpty()) {
				logger.info("Parquet event handler attempting Kerberos login using principal [" + parquetProps.getKerberosPrincipal() + "] "
						+ "and keytab file [" + parquetProps.getKerberosKeytabFile() + "].");				
				UserGroupInformation.loginUserFromKeytab(
						parquetProps.getKerberosPrincipal(), parquetProps.getKerberosKeytabFile());				
				// A login that is not keytab-based still lets init finish its remaining steps, but
				// ABEND is returned.
				if (!UserGroupInformation.isLoginKeytabBased()) {
					logger.error("Parquet writer Kerberos authentication may fail. Kerberos login is not based on keytab.");
					status = GGDataSource.Status.ABEND;					
				}
			}
			ugi = UserGroupInformation.getCurrentUser();
			if (parquetProps.getWriterVersion() == ParquetProperties.WriterVersion.PARQUET_2_0) {
				/* Represent lists as simple lists instead of nested groups. */
				configuration.setBoolean("parquet.avro.write-old-list-structure", false);
				configuration.setBoolean("parquet.avro.add-list-element-records", false);
			}
			this.logConfiguration();
		} catch (Exception e) {
			logger.error("Initialization of the Parquet writer failed.", e);
			status = GGDataSource.Status.ABEND;
		}
		return status;
	}
	
	/**
	 * Logs every key and value in the Configuration at INFO level, one per line.
	 */
	private void logConfiguration() {
		StringBuilder sb = new StringBuilder();
		sb.append("Parquet configuration...");
		sb.append(System.lineSeparator());
		Iterator<Map.Entry<String, String>> iter = configuration.iterator();
		while(iter.hasNext()) {
			Map.Entry<String, String> entry = iter.next();
			sb.append("  Key: [").append(entry.getKey()).append("] Value: [").append(entry.getValue()).append("].");
			sb.append(System.lineSeparator());
		}
		logger.info(sb.toString());
	}
	
	/**
	 * Reads sourceFile as an Avro container, uses its embedded schema as the Parquet schema and
	 * copies the records one by one. It returns OK or ABEND and never throws. The input stream is
	 * closed in finally whether or not the copy succeeds.
	 */
	public GGDataSource.Status generateParquetFile(String sourceFile, String targetDir, String targetFileName) {
		GGDataSource.Status status = GGDataSource.Status.OK;
		FileInputStream fis = null;
		ParquetWriter<GenericRecord> writer = null;
		try {
			File file = new File(sourceFile);
			fis = new FileInputStream(file);
			DatumReader<GenericRecord> reader = new GenericDatumReader<GenericRecord>();
			@SuppressWarnings("resource")
			DataFileStream<GenericRecord> dataFileReader = new DataFileStream<GenericRecord>(fis, reader);
			Schema schema = dataFileReader.getSchema();
			// The writer is built only after the schema has been read, so a source that is not
			// valid Avro fails before any target exists.
			writer = instantiateParquetWriter(
					targetDir, targetFileName, schema);
			while(dataFileReader.hasNext()) {
				GenericRecord record = dataFileReader.next();
				writer.write(record);
			}
			// Closing the writer flushes the last row group and the footer; a failure here also
			// reaches the catch and removes the file.
			writer.close();
			dataFileReader.close();
		} catch (Exception e) {
			logger.error("Failed to write Parquet file [" + targetFileName + "] to directory [" + targetDir + "].", e);
			status = GGDataSource.Status.ABEND;
			// A writer that was built created the target, so the incomplete file is removed.
			if (writer != null) {
				try {
					writer.close();
				} catch (Exception ce) {
					// The write has failed already and is reported above.
				}
				removeFile(targetDir, targetFileName);
			}
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					// Nothing is left to release.
				}
			}
		}
		return status;
	}
	
	/**
	 * Resolves the target path, creating the local directory when needed, then builds an Avro
	 * Parquet writer from the properties. The build is tried up to four times: the first attempt
	 * plus three retries. A directory failure or the last build failure is rethrown wrapped in
	 * GGException.
	 */
	private ParquetWriter<GenericRecord> instantiateParquetWriter(String targetDir, String targetFileName, Schema schema) {
		ParquetWriter<GenericRecord> writer = null;
		try {
			String target;
			if (parquetProps.getWriteToHDFS()) {
				// HDFS paths use Unix separators. Local paths use the platform form, and only in
				// the local case is the directory created here.
				target = FWFileUtils.buildUnixPath(targetDir, targetFileName, null);
			} else {
				if (!FWFileUtils.createDirectory(targetDir)) {
					String err = "The Parquet event handler failed to create directory [" + targetDir + "] on the local file system.";
					logger.error(err);
					throw new GGException(err);					
				}
				target = FWFileUtils.buildPath(targetDir, targetFileName, null);
			}			
			Path path = new Path(target);			
			boolean success = false;
			int retries = 0;
			while(!success) {
				AvroParquetWriter.Builder<GenericRecord> builder = AvroParquetWriter.builder(path);
				builder.withConf(configuration);
				builder.withWriterVersion(parquetProps.getWriterVersion());
				if (parquetProps.getCompressionCodec() != null) {
					builder.withCompressionCodec(parquetProps.getCompressionCodec());
				}
				if (parquetProps.getDictionaryEncoding() != null) {
					builder.withDictionaryEncoding(parquetProps.getDictionaryEncoding());					
				}
				if (parquetProps.getValidation() != null) {
					builder.withValidation(parquetProps.getValidation());					
				}
				// A negative size such as -1 means unset and leaves the library default; zero and
				// above are passed through. The null checks above work the same way for the
				// optional settings.
				if (parquetProps.getDictionaryPageSize() > -1) {
					builder.withDictionaryPageSize(parquetProps.getDictionaryPageSize());
				}
				if (parquetProps.getMaxPaddingSize() > -1) {
					builder.withMaxPaddingSize(parquetProps.getMaxPaddingSize());
				}
				if (parquetProps.getPageSize() > -1) {
					builder.withPageSize(parquetProps.getPageSize());
				}	
				if (parquetProps.getRowGroupSize() > -1) {
					builder.withRowGroupSize(parquetProps.getRowGroupSize());
				}
				builder.withSchema(schema);
				try {
					writer = builder.build();
					success = true;
				} catch (Exception ex) {
					logger.error("Parquet event handler failed to create Parquet writer.", ex);
					// Example: if every build fails, retries becomes 1, 2 and 3 after the first
					// three failures, and the fourth failure is rethrown. There is no delay
					// between attempts.
					if (retries < 3) {
						retries++;
						logger.info("Executing Parquet writer create retry number [" + retries + "].");
					} else {
						logger.error("Parquet writer create retries exhausted.");
						throw ex;
					}
				}
			}
		} catch (Exception e) {
			logger.error("Parquet event handler failed to create Parquet writer.", e);
			throw new GGException("Parquet event handler failed to create Parquet writer.", e);
		}
		return writer;
	}
	
	/**
	 * Deletes one file non-recursively through the FileSystem that the shared Configuration
	 * selects: local disk, or the default cluster file system. The boolean result of delete is
	 * ignored, so a missing file still returns OK; only an exception returns ABEND.
	 */
	public GGDataSource.Status removeFile(String parquetdir, String parquetFileName) {
		GGDataSource.Status status = GGDataSource.Status.OK;
		String removeFileName;
		if (parquetProps.getWriteToHDFS()) {			
			removeFileName = FWFileUtils.buildUnixPath(parquetdir, parquetFileName, null);
		} else {
			removeFileName = FWFileUtils.buildPath(parquetdir, parquetFileName, null);
		}
		try {
			FileSystem fs = FileSystem.get(configuration);
			Path path = new Path(removeFileName);
			fs.delete(path, false);	
		} catch (Exception e) {
			String err = "Parquet event handler failed to delete file [" + removeFileName + "] on finalize.";
			logger.error(err, e);
			status = GGDataSource.Status.ABEND;
		}
		return status;
	}
}
