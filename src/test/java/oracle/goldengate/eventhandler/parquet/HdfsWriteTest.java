/*
 * Checks that a ParquetEventHandler set to write to HDFS turns a local Avro file into a Parquet
 * file on a MiniDFSCluster, hands on a state marked with location HDFS, and removes the file in
 * its success callback when the finalize action is delete. A handler without HDFS writing refuses
 * that state. The default file system is chosen with withCoreSite while init runs, and init abends
 * when that default is the local file system.
 */
package oracle.goldengate.eventhandler.parquet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;

import oracle.goldengate.datasource.DsConfiguration;
import oracle.goldengate.datasource.GGDataSource.Status;
import oracle.goldengate.datasource.eventhandler.EventState;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hdfs.MiniDFSCluster;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HdfsWriteTest {

	@TempDir
	File dir;

	/** Runs the call with a core-site.xml that sets one key on the thread's context class loader. */
	static <T> T withCoreSite(File dir, String key, String value, Callable<T> call) throws Exception {
		File conf = new File(dir, "conf");
		conf.mkdir();
		// Files.writeString replaces an existing file, so a second call in the same directory sets
		// the new key.
		Files.writeString(new File(conf, "core-site.xml").toPath(), "<configuration><property><name>" + key
				+ "</name><value>" + value + "</value></property></configuration>");
		Thread thread = Thread.currentThread();
		ClassLoader before = thread.getContextClassLoader();
		thread.setContextClassLoader(new URLClassLoader(new URL[] {conf.toURI().toURL()}, before));
		try {
			return call.call();
		} finally {
			// Restoring in finally puts the old loader back even when the call throws, so later
			// code does not keep this configuration.
			thread.setContextClassLoader(before);
		}
	}

	/**
	 * The handler writes under /parquet/<table> on the default file system and deletes its file in
	 * the success callback.
	 */
	ParquetEventHandler hdfsHandler() {
		ParquetEventHandler handler = new ParquetEventHandler();
		handler.setWriteToHDFS(true);
		handler.setPathMappingTemplate("/parquet/${fullyQualifiedTableName}");
		handler.setFinalizeAction("delete");
		return handler;
	}

	@Test
	void writesIntoHdfsAndRemovesTheFileFromIt() throws Exception {
		MiniDFSCluster cluster = new MiniDFSCluster.Builder(new Configuration(), new File(dir, "dfs")).build();
		try {
			FileSystem hdfs = cluster.getFileSystem();
			ParquetEventHandler handler = hdfsHandler();
			// The cluster's URI becomes fs.defaultFS only while init runs, so the handler must
			// take its file system during init.
			assertEquals(Status.OK, withCoreSite(dir, "fs.defaultFS", hdfs.getUri().toString(), () -> handler.init(new DsConfiguration())));
			// The Avro input stays on local disk; only the output goes to HDFS.
			EventState upstream = ParquetEventHandlerTest.writeAvro(dir, "t1");
			EventState state = new EventState();
			assertEquals(Status.OK, handler.execute(upstream, state));

			// The output path joins the template directory /parquet/QASOURCE.TCUSTMER with the
			// upstream base name t1, without the .avro suffix.
			Path written = new Path("/parquet/QASOURCE.TCUSTMER/t1");
			assertEquals(List.of("WILL:3", "JANE:5"), ParquetEventHandlerTest.readParquet(written, hdfs.getConf()));
			assertEquals("HDFS", state.getProperties().getProperty("fw.location"));

			ParquetEventHandler next = new ParquetEventHandler();
			next.setPathMappingTemplate(dir + "/next");
			assertEquals(Status.OK, next.init(new DsConfiguration()));
			// A handler that does not write to HDFS refuses a state whose fw.location is HDFS.
			assertEquals(Status.ABEND, next.execute(state, new EventState()));

			assertEquals(Status.OK, handler.successCallback(upstream, state));
			assertFalse(hdfs.exists(written));
		} finally {
			// Shutting the cluster down in finally frees it even when an assertion fails.
			cluster.shutdown();
		}
	}

	@Test
	void initRefusesHdfsWhenTheDefaultFileSystemIsLocal() throws Exception {
		assertEquals(Status.ABEND, withCoreSite(dir, "fs.defaultFS", "file:///", () -> hdfsHandler().init(new DsConfiguration())));
	}
}
