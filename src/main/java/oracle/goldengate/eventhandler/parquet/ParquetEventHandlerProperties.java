package oracle.goldengate.eventhandler.parquet;

import oracle.goldengate.datasource.mapping.TemplateNameMapper;
import oracle.goldengate.handler.filewriter.FWFinalizeAction;
import oracle.goldengate.util.ConfigException;

import org.apache.parquet.column.ParquetProperties;
import org.apache.parquet.column.ParquetProperties.WriterVersion;
import org.apache.parquet.hadoop.metadata.CompressionCodecName;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Contains the event handler properties and getters and setters.
 *
 */
public class ParquetEventHandlerProperties {
	private static final Logger logger = LoggerFactory.getLogger(ParquetEventHandlerProperties.class);
	
	private boolean writeToHDFS = false;
	
	private String pathMappingTemplate = null;
	private TemplateNameMapper pathMapper = null;

	private String fileMappingTemplate = null;
	private TemplateNameMapper fileNameMapper = null;

	/**
	 * Files are written uncompressed unless setCompressionCodec names another codec.
	 */
	private CompressionCodecName compressionCodec = CompressionCodecName.UNCOMPRESSED;
	/**
	 * Boxed Boolean so null can mean "not set", which is distinct from an explicit false.
	 */
	private Boolean dictionaryEncoding = null;
	private Boolean validation = null;
	/**
	 * -1 marks these sizes as not configured; the getters return -1 until a setter is called.
	 */
	private int dictionaryPageSize = -1;
	private int maxPaddingSize = -1;
	private int pageSize = -1;
	private int rowGroupSize = -1;
	/**
	 * Starts at the Parquet library default and changes only when setWriterVersion matches 1, v1,
	 * 2 or v2.
	 */
	private WriterVersion writerVersion = ParquetProperties.DEFAULT_WRITER_VERSION;
	
	private String kerberosPrincipal = null;
	private String kerberosKeytabFile = null;
	
	/**
	 * Defaults to none, so nothing is done at finalize unless delete is configured.
	 */
	private FWFinalizeAction finalizeAction = FWFinalizeAction.ACTION_NONE;

	/**
	 * Set if the generated files should be written to HDFS.
	 * 
	 * @param hdfs Set to true if HDFS should be used to write to files.
	 */
	public void setWriteToHDFS(boolean hdfs) {
		writeToHDFS = hdfs;
	}
	
	/**
	 * Get if HDFS is used to write files.
	 * @return True is HDFS is used to write files, false otherwise.
	 */
	public boolean getWriteToHDFS() {
		return writeToHDFS;
	}

	/**
	 * Set the template that defines where in the file system to write files.
	 * @param pathMappingTemplate The path mapping template.
	 */
	public void setPathMappingTemplate(String pathMappingTemplate) {
		this.pathMappingTemplate = pathMappingTemplate;
	}

	/**
	 * The path template describes where in the file system the files are written.
	 *
	 * @return The path mapping template.
	 */
	public String getPathMappingTemplate() {
		return pathMappingTemplate;
	}

	/**
	 * Get the path mapper.
	 * @return The TemplateNameMapper used to map the file write path.
	 */
	public TemplateNameMapper getPathMapper() {
		// If the path mapper is not initialized, initialize it.
		if(pathMapper == null) {
			// Check to see if the path mapping template is defined.  This is required so throw an exception.
			if(this.pathMappingTemplate == null || this.pathMappingTemplate.isEmpty()){
				// The path template is required, so a missing one fails at first use instead of
				// returning a null mapper.
				String err = "Configuration exception in Parquet Event Handler.  The mapping template to resolve the path for generated files is not configured.";
				logger.error(err);
				throw new ConfigException(err);
			}
			// The mapper is built once, on the first call, and then cached; changing the path
			// template after that call has no effect on the returned mapper.
			pathMapper = new TemplateNameMapper();
			pathMapper.parseTemplate(this.pathMappingTemplate);
		}
		return pathMapper;
	}

	/**
	 * Set the file name mapping template.
	 *
	 * @param fileNameMapping The file name mapping template.
	 */
	public void setFileNameMappingTemplate(String fileNameMapping) {
		fileMappingTemplate = fileNameMapping;
	}

	/**
	 * Get the file mapping template.
	 *
	 * @return The file mapping template.
	 */
	public String getFileNameMappingTemplate() {
		return fileMappingTemplate;
	}

	/**
	 * Get the file name mapper.
	 *
	 * @return The file name mapper, or null if no file name mapping template is configured.
	 */
	public TemplateNameMapper getFileNameMapper() {
		// A null or empty template leaves the mapper null, so callers must handle a null return;
		// the check reruns on every call until a template is present.
		if(this.fileNameMapper == null && this.fileMappingTemplate != null && ! this.fileMappingTemplate.isEmpty()) {
			this.fileNameMapper = new TemplateNameMapper();
			this.fileNameMapper.parseTemplate(this.fileMappingTemplate);
		}

		return this.fileNameMapper;
	}

	/**
	 * Set the name of the Parquet compression codec to use.
	 *
	 * @param cc The string name of the compression codec.
	 */
	public void setCompressionCodec(String cc) {
		// Enum.valueOf is case-sensitive and throws IllegalArgumentException for a name that is
		// not a constant, so "SNAPPY" is accepted but "snappy" fails here.
		this.compressionCodec = CompressionCodecName.valueOf(cc);
	}

	/**
	 * Get the Parquet compression codec to use.
	 *
	 * @return The enum of the compression codec.
	 */
	public CompressionCodecName getCompressionCodec() {
		return compressionCodec;
	}

	/**
	 * Set if the event handler should use Dictionary encoding.
	 *
	 * @param de True if the event handler should use Dictionary encoding, false if dictionary encoding should be disabled.
	 */
	public void setDictionaryEncoding(boolean de) {
		this.dictionaryEncoding = de;
	}

	/**
	 * Get if the event handler should use Dictionary encoding.
	 *
	 * @return True if the event handler should use Dictionary encoding, false if dictionary encoding should be disabled, null if not set.
	 */
	public Boolean getDictionaryEncoding() {
		return this.dictionaryEncoding;
	}

	/**
	 * Set if the event handler should or should not validate the output.
	 *
	 * @param v Validate the output.
	 */
	public void setValidation(boolean v) {
		this.validation = v;
	}

	/**
	 * Get if the event handler should or should not validate the output.
	 *
	 * @return True to validate the output, false to not, null if not set.
	 */
	public Boolean getValidation() {
		return this.validation;
	}

	/**
	 * Set the size for dictionary pages.
	 *
	 * @param dps The dictionary page size.
	 */
	public void setDictionaryPageSize(int dps) {
		this.dictionaryPageSize = dps;
	}

	/**
	 * Get the size for dictionary pages.
	 *
	 * @return The dictionary page size.
	 */
	public int getDictionaryPageSize() {
		return this.dictionaryPageSize;
	}

	/**
	 * Set the maximum padding size.
	 *
	 * @param mps The maximum padding size.
	 */
	public void setMaxPaddingSize(int mps) {
		this.maxPaddingSize = mps;
	}

	/**
	 * Get the maximum padding size.
	 *
	 * @return The maximum padding size.
	 */
	public int getMaxPaddingSize() {
		return this.maxPaddingSize;
	}

	/**
	 * Set the Parquet page size.
	 *
	 * @param ps The Parquet page size.
	 */
	public void setPageSize(int ps) {
		this.pageSize = ps;
	}

	/**
	 * Get the Parquet page size.
	 *
	 * @return The Parquet page size.
	 */
	public int getPageSize() {
		return this.pageSize;
	}

	/**
	 * Set the Parquet row group size.
	 *
	 * @param rgs The Parquet row group size.
	 */
	public void setRowGroupSize(int rgs) {
		this.rowGroupSize = rgs;
	}

	/**
	 * Get the Parquet row group size.
	 *
	 * @return The Parquet row group size.
	 */
	public int getRowGroupSize() {
		return this.rowGroupSize;
	}

	/**
	 * Set the Kerberos principal.
	 *
	 * @param principal The Kerberos principal.
	 */
	public void setKerberosPrincipal(String principal) {
		this.kerberosPrincipal = principal;
	}

	/**
	 * Get the Kerberos principal.
	 *
	 * @return The Kerberos principal.
	 */
	public String getKerberosPrincipal() {
		return this.kerberosPrincipal;
	}

	/**
	 * Set the Kerberos keytab file.
	 *
	 * @param keytab The Keytab file.
	 */
	public void setKerberosKeytabFile(String keytab) {
		this.kerberosKeytabFile = keytab;
	}

	/**
	 * Get the Kerberos keytab file.
	 *
	 * @return The keytab file.
	 */
	public String getKerberosKeytabFile() {
		return this.kerberosKeytabFile;
	}

	/**
	 * Set the expected version of the generated Parquet files.
	 *
	 * @param v The writer version of the Parquet files.
	 */
	public void setWriterVersion(String v) {
		// Lowercasing makes the match case-insensitive, so "V2" and "v2" both select PARQUET_2_0.
		switch(v.toLowerCase()) {
			case "1":
			case "v1":
				this.writerVersion = WriterVersion.PARQUET_1_0;
				break;
			case "2":
			case "v2":
				this.writerVersion = WriterVersion.PARQUET_2_0;
				break;
			default:
				// An unknown value only logs a warning; the writer version keeps whatever it held
				// before, which is the library default unless an earlier call set it.
				logger.warn("The Parquet writer version of [" + v + "] is unknown.  Using default.");
				break;
		}
	}

	/**
	 * Get the expected version of the generated Parquet files.
	 *
	 * @return The Parquet writer version.
	 */
	public WriterVersion getWriterVersion() {
		return this.writerVersion;
	}

	/**
	 * The filewriter-finalize-action to use.
	 *
	 * @param action The string of the filewriter-finalize-action.
	 */
	public void setFinalizeAction(String action) {

		// Only none and delete are accepted; every other value throws ConfigException and leaves
		// the current action unchanged.
		if(FWFinalizeAction.ACTION_NONE.compareAction(action)) {
			this.finalizeAction = FWFinalizeAction.ACTION_NONE;
		}
		else if(FWFinalizeAction.ACTION_DELETE.compareAction(action)) {
			this.finalizeAction = FWFinalizeAction.ACTION_DELETE;
		}
		// The move and rename actions are not supported, so they raise an exception.
		else if(FWFinalizeAction.ACTION_MOVE.compareAction(action)) {
			String err = "The Parquet event handler finalize action of [move] is not supported.  Only [none] and [delete] are supported.";
			logger.error(err);
			throw new ConfigException(err);
		}
		else if(FWFinalizeAction.ACTION_RENAME.compareAction(action)) {
			String err = "The Parquet event handler finalize action of [rename] is not supported.  Only [none] and [delete] are supported.";
			logger.error(err);
			throw new ConfigException(err);
		}
		else if(FWFinalizeAction.ACTION_MOVE_RENAME.compareAction(action)) {
			String err = "The Parquet event handler finalize action of [move-rename] is not supported.  Only [none] and [delete] are supported.";
			logger.error(err);
			throw new ConfigException(err);
		}
		else {
			// Anything no FWFinalizeAction matches, including a misspelled action, fails here
			// rather than falling back to the default.
			String err = "The Parquet event handler finalize action of [" + action + "] is not valid.  Modify the configuration and restart.";
			logger.error(err);
			throw new ConfigException(err);
		}
	}

	/**
	 * The filewriter-finalize-action to use.
	 *
	 * @return The FWFinalizeAction enum. The default is none.
	 */
	public FWFinalizeAction getFinalizeAction() {
		return this.finalizeAction;
	}

}
