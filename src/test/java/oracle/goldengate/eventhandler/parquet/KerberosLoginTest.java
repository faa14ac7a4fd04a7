/*
 * Checks that a ParquetEventHandler given a Kerberos principal and keytab logs in to Hadoop from
 * that keytab during init, against a MiniKdc, and then writes its Parquet file locally. Init
 * abends when Hadoop authentication is not set to kerberos.
 */
package oracle.goldengate.eventhandler.parquet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import oracle.goldengate.datasource.DsConfiguration;
import oracle.goldengate.datasource.GGDataSource.Status;
import oracle.goldengate.datasource.eventhandler.EventState;

import org.apache.hadoop.minikdc.MiniKdc;
import org.apache.hadoop.security.UserGroupInformation;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Hadoop login is process-wide: it is reset after each test, and the class runs in a JVM of its own. */
class KerberosLoginTest {

	@TempDir
	File dir;

	@AfterEach
	void resetLogin() {
		// Without the reset, the keytab login of one test would remain the current user in the
		// next one.
		UserGroupInformation.reset();
	}

	ParquetEventHandler kerberosHandler(String principal, File keytab) {
		ParquetEventHandler handler = new ParquetEventHandler();
		handler.setPathMappingTemplate(dir + "/out/${fullyQualifiedTableName}");
		handler.setKerberosPrincipal(principal);
		handler.setKerberosKeytabFile(keytab.getPath());
		return handler;
	}

	@Test
	void logsInFromTheKeytabBeforeWriting() throws Exception {
		// The KDC keeps its files in the test's temporary directory.
		MiniKdc kdc = new MiniKdc(MiniKdc.createConf(), dir);
		kdc.start();
		try {
			File keytab = new File(dir, "gguser.keytab");
			// The keytab holds the bare name gguser; the realm is added below to form the full
			// principal.
			kdc.createPrincipal(keytab, "gguser");
			String principal = "gguser@" + kdc.getRealm();
			// The Kerberos login in init finds this KDC only through this system property, so the
			// test checks that it points at the KDC's krb5.conf.
			assertEquals(kdc.getKrb5conf().getPath(), System.getProperty("java.security.krb5.conf"));
			ParquetEventHandler handler = kerberosHandler(principal, keytab);
			// Kerberos authentication is switched on through core-site.xml only for init; the
			// login must already happen there.
			assertEquals(Status.OK, HdfsWriteTest.withCoreSite(dir, "hadoop.security.authentication", "kerberos",
					() -> handler.init(new DsConfiguration())));

			UserGroupInformation user = UserGroupInformation.getCurrentUser();
			assertEquals(principal, user.getUserName());
			// isFromKeytab shows that the login used the keytab rather than a ticket cache.
			assertTrue(user.isFromKeytab());
			assertEquals(Status.OK, handler.execute(ParquetEventHandlerTest.writeAvro(dir, "t1"), new EventState()));
			assertTrue(new File(dir, "out/QASOURCE.TCUSTMER/t1").isFile());
		} finally {
			kdc.stop();
		}
	}

	@Test
	void initAbendsWhenHadoopSecurityIsOff() {
		// No core-site.xml is set, so authentication stays at Hadoop's default, simple. The keytab
		// file is never created.
		ParquetEventHandler handler = kerberosHandler("gguser@EXAMPLE.COM", new File(dir, "gguser.keytab"));
		assertEquals(Status.ABEND, handler.init(new DsConfiguration()));
	}
}
