/*
 * Acts as an event handler in a file-writer pipeline: each event names an Avro data file produced
 * upstream, and the handler converts it to Parquet in a directory and under a name resolved from
 * templates. The setters fill a ParquetEventHandlerProperties instance before init, which logs a
 * configuration summary and creates the GGParquetWriter that every later call uses. execute hands
 * the new file's location to the downstream state and flags it with eh.success. The success and
 * failure callbacks later read that state to delete the Parquet file, according to the finalize
 * action or after a failure.
 */
package oracle.goldengate.eventhandler.parquet;

import java.util.Properties;

import oracle.goldengate.datasource.DsConfiguration;
import oracle.goldengate.datasource.GGDataSource;
import oracle.goldengate.datasource.eventhandler.EventHandler;
import oracle.goldengate.datasource.eventhandler.EventState;
import oracle.goldengate.datasource.mapping.OperationCountInfo;
import oracle.goldengate.datasource.mapping.TemplateNameMapper;
import oracle.goldengate.datasource.meta.TableName;
import oracle.goldengate.handler.filewriter.FWFileUtils;
import oracle.goldengate.handler.filewriter.FWFinalizeAction;

import org.apache.parquet.column.ParquetProperties;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ParquetEventHandler extends EventHandler {

	private static final Logger logger = LoggerFactory.getLogger(ParquetEventHandler.class);
	/**
	 * Created in the constructor so that setters can store values before init; the same instance
	 * is later handed to the writer.
	 */
	private ParquetEventHandlerProperties parquetProps;
	/**
	 * Null until init runs; execute and both callbacks rely on init having run.
	 */
	private GGParquetWriter ggParquetWriter;
	
	public ParquetEventHandler() {
		parquetProps = new ParquetEventHandlerProperties();
	}
	
	/**
	 * Logs a multi-line summary of the settings at INFO, then returns the writer's init status, so
	 * a failed Hadoop or Kerberos setup surfaces here as ABEND.
	 */
	@Override
	public GGDataSource.Status init(DsConfiguration conf) {
		TemplateNameMapper pathMapper = parquetProps.getPathMapper();
		TemplateNameMapper fileNameMapper = parquetProps.getFileNameMapper();
		
		StringBuilder sb = new StringBuilder();
		sb.append(System.lineSeparator());
		sb.append("**** Begin Parquet Event Handler - Configuration Summary ****");
		sb.append(System.lineSeparator());
		if (this.childEventHandler == null || this.childEventHandler.isEmpty()) {
			sb.append("  No child event handler is configured.");
		} else {
			sb.append("  A child event handler named [");
			sb.append(this.childEventHandler);
			sb.append("] has been set.");
		}
		sb.append(System.lineSeparator());
		if (parquetProps.getWriteToHDFS()) {
			sb.append("  The Parquet event handler has been configured to write Parquet files directly to HDFS.");
		} else {
			sb.append("  The Parquet event handler had been configured to write Parquet files to the local file system.");
		}
		sb.append(System.lineSeparator());
		sb.append("  The compression codec for generated Parquet files is set to [");
		// The codec is dereferenced without a null check, so it must be set or defaulted before
		// init.
		sb.append(parquetProps.getCompressionCodec().toString());
		sb.append("].");
		sb.append(System.lineSeparator());
		sb.append("  The directory to write generated Parquet files will be resolved using the mapping template of [");
		sb.append(parquetProps.getPathMappingTemplate());
		sb.append("] which resolves to [");
		// The mapper writes its own description into the same builder, between the brackets.
		pathMapper.logState(sb);
		sb.append("].");
		sb.append(System.lineSeparator());
		// A null file-name mapper means no template was set; execute then reuses the upstream data
		// file name unchanged.
		if (fileNameMapper == null) {
			sb.append("  A template to resolve the generated Parquet files name has not been set.  The upstream file names will be used.");
		} else {
			sb.append("  Generated Parquet file names will be resolved using the mapping template of [");
			sb.append(parquetProps.getFileNameMappingTemplate());
			sb.append("] which resolves to [");
			fileNameMapper.logState(sb);
			sb.append("].");
		}
		sb.append(System.lineSeparator());
		if (parquetProps.getDictionaryEncoding() == null) {
			sb.append("  Dictionary encoding of generated Parquet files is unset.");
		} else {
			sb.append("  Dictionary encoding of generated Parquet files is set to [");
			sb.append(parquetProps.getDictionaryEncoding());
			sb.append("].");
		}
		sb.append(System.lineSeparator());
		if (parquetProps.getValidation() == null) {
			sb.append("  Validation for generated Parquet files is unset.");
		} else {
			sb.append("  Validation for generated Parquet files is set to [");
			sb.append(parquetProps.getValidation());
			sb.append("].");
		}
		sb.append(System.lineSeparator());
		// Any negative size marks the value as unset, matching the checks in GGParquetWriter that
		// skip the corresponding builder call.
		if (parquetProps.getDictionaryPageSize() > -1) {
			sb.append("  Dictionary page size for generated Parquet files is set to [");
			sb.append(parquetProps.getDictionaryPageSize());
			sb.append("].");
		} else {
			sb.append("  Dictionary page size for generated Parquet files is unset.");
		}
		sb.append(System.lineSeparator());
		if (parquetProps.getMaxPaddingSize() > -1) {
			sb.append("  Max padding size for generated Parquet files is set to [");
			sb.append(parquetProps.getMaxPaddingSize());
			sb.append("].");
		} else {
			sb.append("  Max padding size for generated Parquet files is unset.");
		}
		sb.append(System.lineSeparator());
		if (parquetProps.getPageSize() > -1) {
			sb.append("  Page size for generated Parquet files is set to [");
			sb.append(parquetProps.getPageSize());
			sb.append("].");
		} else {
			sb.append("  Page size for generated Parquet files is unset.");
		}
		sb.append(System.lineSeparator());
		if (parquetProps.getRowGroupSize() > -1) {
			sb.append("  Row group size for generated Parquet files is set to [");
			sb.append(parquetProps.getRowGroupSize());
			sb.append("].");
		} else {
			sb.append("  Row group size for generated Parquet files is unset.");
		}
		sb.append(System.lineSeparator());
		// Any version other than PARQUET_1_0 is reported as version 2; that is also the case in
		// which the writer switches to the simple list encoding.
		if (parquetProps.getWriterVersion() == ParquetProperties.WriterVersion.PARQUET_1_0) {
			sb.append("  Parquet Writer Version 1 will be used.");
		} else {
			sb.append("  Parquet Writer Version 2 will be used.");
		}
		sb.append(System.lineSeparator());
		// Mirrors the writer's login test: a login is attempted only when both the principal and
		// the keytab are non-empty.
		if (parquetProps.getKerberosPrincipal() == null || parquetProps.getKerberosPrincipal().isEmpty() ||
				parquetProps.getKerberosKeytabFile() == null || parquetProps.getKerberosKeytabFile().isEmpty()) {
			sb.append("  Kerberos authentication is not enabled.");
		} else {
			sb.append("  A Kerberos principal and keytab have been provided for authentication.");
		}
		
		sb.append(System.lineSeparator());
		sb.append("  The Parquet event handler will take the following actions with data files at finalization.");
		sb.append(System.lineSeparator());		
		// Only NONE and DELETE add a line; any other action leaves just the heading.
		switch(parquetProps.getFinalizeAction()) {
			case ACTION_NONE:
				sb.append("    Generated Parquet files will be left in place.");
				break;
			case ACTION_DELETE:
				sb.append("    Generated Parquet files will be deleted.");
				break;
			default:
				break;
		}

		sb.append(System.lineSeparator());
		sb.append("**** End Parquet Event Handler - Configuration Summary ****");
		sb.append(System.lineSeparator());
		logger.info(sb.toString());

		// The writer is created here, not in the constructor, so that it sees every property set
		// before init.
		ggParquetWriter = new GGParquetWriter();
		ggParquetWriter.setParquetEventHandlerProperties(parquetProps);
		return ggParquetWriter.init();
	}

	/**
	 * Expects upstream properties fw.datafiledir, fw.datafilename and, optionally, fw.suffix that
	 * describe a local Avro file. Example: name t1 with suffix .avro and no file-name template
	 * gives a Parquet file named t1, without the suffix, in the mapped directory.
	 */
	@Override
	public GGDataSource.Status execute(EventState upStreamState, EventState thisState) {
		TableName tn = upStreamState.getTableName();
		Properties properties = upStreamState.getProperties();
		OperationCountInfo oci = upStreamState.getOperationCountInfo();
		String srcdir = properties.getProperty("fw.datafiledir");		
		String fileName = properties.getProperty("fw.datafilename");		
		String suffix = properties.getProperty("fw.suffix");
		
		String location = properties.getProperty("fw.location");
		// This handler itself sets fw.location to HDFS below, so a non-empty value marks a file
		// off local disk. The source is read with a FileInputStream, so such an event aborts.
		if (location != null && !location.isEmpty()) {
			//The location needs be local.
			StringBuilder sb = new StringBuilder();
			sb.append("The Parquet event handler encountered an exception.  The location of file [");
			sb.append(fileName);
			if (suffix != null) {
				sb.append(suffix);
			}
			sb.append("] in directory [");
			sb.append(srcdir);
			sb.append("] is [");
			sb.append(location);
			sb.append("].  The location must be the local file system.");
			logger.error(sb.toString());
			return GGDataSource.Status.ABEND;
		}
		
		// Both mappers resolve against this event's table name and operation counts, so each table
		// can get its own directory and name.
		String parquetDir = parquetProps.getPathMapper().performMapping(null, null, tn, false, oci);
		String parquetFileName;
		if (parquetProps.getFileNameMapper() == null) {
			parquetFileName = fileName;
		} else {
			parquetFileName = parquetProps.getFileNameMapper().performMapping(null, null, tn, false, oci);
		}
		String sourceName = FWFileUtils.buildPath(srcdir, fileName, suffix);
		GGDataSource.Status status = ggParquetWriter.generateParquetFile(sourceName, parquetDir, parquetFileName);		
		
		// Downstream state is filled only on success; on ABEND this call adds no eh.success flag.
		if (status == GGDataSource.Status.OK) {
			// Copying first keeps the upstream properties; the file entries are then overwritten
			// so that the next handler sees the Parquet file instead of the Avro one.
			thisState.copyEventState(upStreamState);
			Properties outputProperties = thisState.getProperties();
			outputProperties.setProperty("fw.datafiledir", parquetDir);
			outputProperties.setProperty("fw.datafilename", parquetFileName);
			// The suffix belonged to the Avro source name, so removing it leaves the directory
			// plus name as the full Parquet path.
			if (suffix != null) {
				outputProperties.remove("fw.suffix");
			}
			// failureCallback checks this flag before it deletes anything.
			outputProperties.setProperty("eh.success", "true");
			// Local output keeps the copied fw.location, which the check above has already
			// required to be empty.
			if (parquetProps.getWriteToHDFS()) {
				outputProperties.setProperty("fw.location", "HDFS");
			}
		}
		return status;
	}

	/**
	 * Deletes the Parquet file only for ACTION_DELETE, using the directory and name that execute
	 * stored in thisState. removeFile's status is returned, so a failed delete reports ABEND.
	 */
	@Override
	public GGDataSource.Status successCallback(EventState upStreamState, EventState thisState) {
		GGDataSource.Status status = GGDataSource.Status.OK;
		if (parquetProps.getFinalizeAction() == FWFinalizeAction.ACTION_DELETE) {
			Properties properties = thisState.getProperties();
			String parquetdir = properties.getProperty("fw.datafiledir");
			String parquetFileName = properties.getProperty("fw.datafilename");
			if (logger.isDebugEnabled()) {
				logger.debug("Parquet event handler successful finalize action, removing Parquet file [" + parquetFileName + "] in directory [" + parquetdir + "].");
			}
			status = ggParquetWriter.removeFile(parquetdir, parquetFileName);			
		}
		return status;
	}

	/**
	 * On a pipeline failure, removes the Parquet file only when eh.success is true, so no delete
	 * is tried for a conversion that did not complete. removeFile logs any delete error, and its
	 * status is ignored here.
	 */
	@Override
	public void failureCallback(EventState upStreamState, EventState thisState) {
		Properties properties = thisState.getProperties();
		if (properties != null) {
			String success = properties.getProperty("eh.success");			
			if (success != null && success.equals("true")) {
				String parquetdir = properties.getProperty("fw.datafiledir");
				String parquetFileName = properties.getProperty("fw.datafilename");
				logger.warn("Parquet event handler failure finalize action, removing Parquet file [" + parquetFileName + "] in directory [" + parquetdir + "].");
				ggParquetWriter.removeFile(parquetdir, parquetFileName);
			}
		}
	}

	@Override
	public void destroy() {
		
	}
	
	/**
	 * These setters only forward values into parquetProps. The writer shares that object, so a
	 * change made after init reaches it only where it reads the properties on each call.
	 */
	public void setWriteToHDFS(boolean writeToHdfs) {
		parquetProps.setWriteToHDFS(writeToHdfs);
	}
	
	public void setPathMappingTemplate(String template) {
		parquetProps.setPathMappingTemplate(template);
	}
	
	public void setFileNameMappingTemplate(String template) {
		parquetProps.setFileNameMappingTemplate(template);
	}
	
	public void setCompressionCodec(String compressionCodec) {
		parquetProps.setCompressionCodec(compressionCodec);
	}
	
	public void setDictionaryEncoding(boolean dictionaryEncoding) {
		parquetProps.setDictionaryEncoding(dictionaryEncoding);
	}
	
	public void setValidation(boolean validation) {
		parquetProps.setValidation(validation);
	}
	
	public void setDictionaryPageSize(int dictionaryPageSize) {
		parquetProps.setDictionaryPageSize(dictionaryPageSize);
	}
	
	public void setMaxPaddingSize(int maxPaddingSize) {
		parquetProps.setMaxPaddingSize(maxPaddingSize);
	}
	
	public void setPageSize(int pageSize) {
		parquetProps.setPageSize(pageSize);
	}
	
	public void setRowGroupSize(int rowGroupSize) {
		parquetProps.setRowGroupSize(rowGroupSize);
	}
	
	public void setFinalizeAction(String action) {
		parquetProps.setFinalizeAction(action);
	}
	
	public void setKerberosPrincipal(String principal) {
		parquetProps.setKerberosPrincipal(principal);
	}
	
	public void setKerberosKeytabFile(String keytab) {
		parquetProps.setKerberosKeytabFile(keytab);
	}
	
	public void setWriterVersion(String writerVersion) {
		parquetProps.setWriterVersion(writerVersion);
	}
}
