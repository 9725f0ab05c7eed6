package org.sysavex.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.sysavex.security.wrappers.CertificateWrapperInterface;
import org.sysavex.stubs.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SecurityServiceStubTest {

	private StandInServer server;

	@Before
	public void setUp() throws Exception {
		// Port 0 takes a free port, so test runs never clash over a fixed one.
		server = new StandInServer(0);
	}

	@After
	public void tearDown() {
		// Stops the listener after each test; its threads are daemons and would not keep the JVM
		// alive anyway.
		server.stop();
	}

	@Test
	public void storesAndGivesBackCertificatesKeysAndPasswords() throws Exception {
		SecurityServiceStub stub = SecurityServiceStub.getInstance(server.url(StandInServer.SECURITY_PATH));
		KeyPair bob = SecurityManager.getInstance().importKeyPair(SecurityManagerTest.resource("bob.pem"));
		CertificateWrapperInterface cw = SecurityManager.getInstance().getCertificateWrapper();
		String certStr = cw.getCertificateAsString(bob.cert.certificateObj);

		assertEquals(1, stub.sendAddCertificateRequest(bob.cert, "bob"));
		assertEquals(certStr, stub.sendGetCertificateRequest("bob"));
		assertEquals(Arrays.asList("bob"), stub.sendGetAllCertificateAliasesRequest());
		assertEquals(1, stub.sendDeleteCertificateRequest("bob"));
		// Deleting an alias that is already gone gives 0, where the first delete gave 1.
		assertEquals(0, stub.sendDeleteCertificateRequest("bob"));

		assertEquals(1, stub.sendAddKeyPairRequest(bob, "bobkp"));
		// A key pair comes back as the private key first, then its certificate, both as strings.
		assertEquals(Arrays.asList(cw.getKeyAsString(bob.privKey.privateKeyObj), certStr), stub.sendGetKeyPairRequest("bobkp"));
		assertEquals(cw.getKeyAsString(bob.privKey.privateKeyObj), stub.sendGetPrivateKeyRequest("bobkp"));
		assertEquals(1, stub.sendDeleteKeyPairRequest("bobkp"));

		stub.sendAddPassword("bob", "secret");
		assertEquals("secret", stub.sendGetPassword("bob"));
		assertTrue(stub.sendCheckPassword("bob", "secret"));
		assertFalse(stub.sendCheckPassword("bob", "wrong"));
	}
}
