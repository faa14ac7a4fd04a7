/*
 * Unit tests of ParquetEventHandler on the local file system. writeAvro writes a two-row TCUSTMER
 * Avro container and builds an upstream EventState that names it by directory, base name and
 * suffix. The handler helper maps output to dir/out/${fullyQualifiedTableName}, execute runs init
 * and execute, and output with readParquet finds and reads back the file the handler hands on. The
 * tests cover the handed-on properties and file naming, codec and writer version, the finalize
 * actions in the callbacks, input the handler refuses, and configuration errors. HdfsWriteTest and
 * KerberosLoginTest reuse writeAvro and readParquet.
 */
package oracle.goldengate.eventhandler.parquet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import oracle.goldengate.datasource.DsConfiguration;
import oracle.goldengate.datasource.GGDataSource.Status;
import oracle.goldengate.datasource.eventhandler.EventState;
import oracle.goldengate.datasource.mapping.OperationCountInfo;
import oracle.goldengate.datasource.meta.TableName;
import oracle.goldengate.util.ConfigException;

import org.apache.avro.Schema;
import org.apache.avro.SchemaBuilder;
import org.apache.avro.file.DataFileWriter;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericDatumWriter;
import org.apache.avro.generic.GenericRecord;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.parquet.avro.AvroParquetReader;
import org.apache.parquet.column.page.DataPageV2;
import org.apache.parquet.hadoop.ParquetFileReader;
import org.apache.parquet.hadoop.ParquetReader;
import org.apache.parquet.hadoop.metadata.CompressionCodecName;
import org.apache.parquet.hadoop.util.HadoopInputFile;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ParquetEventHandlerTest {

	static final Schema SCHEMA = SchemaBuilder.record("TCUSTMER").fields()
			.requiredString("CUST_CODE").requiredInt("ORDERS").endRecord();

	@TempDir
	File dir;

	/** Writes NAME.avro into dir with two records and returns the upstream state that names it. */
	static EventState writeAvro(File dir, String name) throws IOException {
		// Closing the writer before the state is built flushes the container, so the handler reads
		// a complete file.
		try (DataFileWriter<GenericRecord> writer = new DataFileWriter<>(new GenericDatumWriter<GenericRecord>(SCHEMA))) {
			writer.create(SCHEMA, new File(dir, name + ".avro"));
			for (Object[] row : new Object[][] {{"WILL", 3}, {"JANE", 5}}) {
				GenericRecord record = new GenericData.Record(SCHEMA);
				record.put("CUST_CODE", row[0]);
				record.put("ORDERS", row[1]);
				writer.append(record);
			}
		}
		Properties properties = new Properties();
		// Directory, base name and suffix are kept apart: for t1 they are dir, t1 and .avro, and
		// the handler joins them.
		properties.setProperty("fw.datafiledir", dir.getPath());
		properties.setProperty("fw.datafilename", name);
		properties.setProperty("fw.suffix", ".avro");
		return new EventState(new TableName("QASOURCE.TCUSTMER"), new OperationCountInfo(), properties);
	}

	static List<String> readParquet(Path path, Configuration conf) throws IOException {
		List<String> rows = new ArrayList<>();
		// The caller's Configuration decides the file system, so the same reader serves local and
		// HDFS paths.
		try (ParquetReader<GenericRecord> reader = AvroParquetReader.<GenericRecord>builder(HadoopInputFile.fromPath(path, conf)).build()) {
			// read returns null after the last record.
			for (GenericRecord record = reader.read(); record != null; record = reader.read()) {
				// Each row becomes CUST_CODE:ORDERS, such as WILL:3.
				rows.add(record.get("CUST_CODE") + ":" + record.get("ORDERS"));
			}
		}
		return rows;
	}

	ParquetEventHandler handler(String finalizeAction) {
		ParquetEventHandler handler = new ParquetEventHandler();
		handler.setPathMappingTemplate(dir + "/out/${fullyQualifiedTableName}");
		handler.setFinalizeAction(finalizeAction);
		return handler;
	}

	EventState execute(ParquetEventHandler handler, EventState upstream) {
		// Each call inits the handler before it runs; both steps must return OK.
		assertEquals(Status.OK, handler.init(new DsConfiguration()));
		EventState state = new EventState();
		assertEquals(Status.OK, handler.execute(upstream, state));
		return state;
	}

	File output(EventState state) {
		// The handed-on state carries no fw.suffix, so the file is the directory plus the base
		// name alone.
		return new File(state.getProperties().getProperty("fw.datafiledir"), state.getProperties().getProperty("fw.datafilename"));
	}

	@Test
	void executeConvertsTheAvroFileAndHandsOnTheParquetFile() throws IOException {
		EventState upstream = writeAvro(dir, "t1");
		// The copy lets the test check that the handler leaves the upstream properties unchanged.
		Properties before = (Properties) upstream.getProperties().clone();
		EventState state = execute(handler("none"), upstream);

		Properties out = state.getProperties();
		assertEquals(dir + "/out/QASOURCE.TCUSTMER", out.getProperty("fw.datafiledir"));
		assertEquals("t1", out.getProperty("fw.datafilename"));
		assertNull(out.getProperty("fw.suffix"));
		assertEquals("true", out.getProperty("eh.success"));
		assertEquals(before, upstream.getProperties());
		assertEquals(List.of("WILL:3", "JANE:5"), readParquet(new Path(output(state).getPath()), new Configuration()));

		ParquetEventHandler named = handler("none");
		// This run gives the output a different name from t1, so it does not meet the file of the
		// first run in the same directory.
		named.setFileNameMappingTemplate("${schemaName}-${tableName}.parquet");
		assertEquals("QASOURCE-TCUSTMER.parquet", execute(named, upstream).getProperties().getProperty("fw.datafilename"));
		assertTrue(new File(dir, "out/QASOURCE.TCUSTMER/QASOURCE-TCUSTMER.parquet").isFile());
	}

	@Test
	void compressionCodecAndWriterVersionReachTheFile() throws IOException {
		ParquetEventHandler handler = handler("none");
		handler.setCompressionCodec("GZIP");
		handler.setWriterVersion("v2");
		EventState state = execute(handler, writeAvro(dir, "t1"));

		try (ParquetFileReader reader = ParquetFileReader.open(HadoopInputFile.fromPath(new Path(output(state).getPath()), new Configuration()))) {
			// The codec is read from the footer, on the first column chunk of the first row group.
			assertEquals(CompressionCodecName.GZIP, reader.getFooter().getBlocks().get(0).getColumns().get(0).getCodec());
			// A first page of type DataPageV2 shows that the writer version v2 took effect.
			assertInstanceOf(DataPageV2.class, reader.readNextRowGroup()
					.getPageReader(reader.getFileMetaData().getSchema().getColumns().get(0)).readPage());
		}
	}

	@Test
	void callbacksRemoveTheFileOnlyWhenTheyShould() throws IOException {
		EventState upstream = writeAvro(dir, "t1");
		ParquetEventHandler keep = handler("none");
		EventState kept = execute(keep, upstream);
		assertEquals(Status.OK, keep.successCallback(upstream, kept));
		assertTrue(output(kept).isFile());

		ParquetEventHandler delete = handler("DELETE");
		// The name keeps this output apart from keep's t1 file, which the handler would refuse as
		// an existing target.
		delete.setFileNameMappingTemplate("deleted");
		EventState deleted = execute(delete, upstream);
		assertTrue(output(deleted).isFile());
		assertEquals(Status.OK, delete.successCallback(upstream, deleted));
		assertFalse(output(deleted).exists());

		// A state that execute did not fill names no file of this handler's: nothing is removed.
		keep.failureCallback(upstream, new EventState());
		assertTrue(output(kept).isFile());
		// A failure callback with the state that execute filled removes the file, even when the
		// finalize action is none.
		keep.failureCallback(upstream, kept);
		assertFalse(output(kept).exists());
	}

	@Test
	void executeRefusesWhatItCannotConvert() throws IOException {
		ParquetEventHandler handler = handler("none");
		// A single init serves all the executes below.
		assertEquals(Status.OK, handler.init(new DsConfiguration()));
		EventState upstream = writeAvro(dir, "t1");

		// A handler that does not write to HDFS refuses input marked as located in HDFS.
		upstream.getProperties().setProperty("fw.location", "HDFS");
		assertEquals(Status.ABEND, handler.execute(upstream, new EventState()));
		// An empty location passes that check, so the missing Avro file is what makes this run
		// abend, and no target is left behind.
		upstream.getProperties().setProperty("fw.location", "");
		upstream.getProperties().setProperty("fw.datafilename", "missing");
		assertEquals(Status.ABEND, handler.execute(upstream, new EventState()));
		assertFalse(new File(dir, "out/QASOURCE.TCUSTMER/missing").exists());

		// A damaged sync marker fails the read after the target was created: it is not left behind.
		writeAvro(dir, "t2");
		java.nio.file.Path damaged = new File(dir, "t2.avro").toPath();
		byte[] bytes = Files.readAllBytes(damaged);
		bytes[bytes.length - 1]++;
		Files.write(damaged, bytes);
		upstream.getProperties().setProperty("fw.datafilename", "t2");
		assertEquals(Status.ABEND, handler.execute(upstream, new EventState()));
		assertFalse(new File(dir, "out/QASOURCE.TCUSTMER/t2").exists());

		upstream.getProperties().setProperty("fw.datafilename", "t1");
		assertEquals(Status.OK, handler.execute(upstream, new EventState()));
		// A second run onto the same target abends rather than overwrite the file made by the run
		// before.
		assertEquals(Status.ABEND, handler.execute(upstream, new EventState()), "the target exists already");
		assertTrue(new File(dir, "out/QASOURCE.TCUSTMER/t1").isFile(), "a target that was there is kept");
	}

	@Test
	void configurationErrorsAreRefused() {
		// move, Rename, move-rename and an unknown word each throw from the setter, while none and
		// DELETE are accepted in the tests above.
		for (String action : new String[] {"move", "Rename", "move-rename", "archive"}) {
			assertThrows(ConfigException.class, () -> new ParquetEventHandler().setFinalizeAction(action), action);
		}
		// With no path mapping template set, init fails by throwing ConfigException rather than by
		// returning ABEND.
		assertThrows(ConfigException.class, () -> new ParquetEventHandler().init(new DsConfiguration()));
	}
}
