package org.sysavex.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.InputStream;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SecurityManagerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private SecurityInterface sm;

	static String read(InputStream is) throws Exception {
		try {
			return new String(is.readAllBytes(), "UTF-8");
		} finally {
			is.close();
		}
	}

	static String resource(String name) throws Exception {
		return read(SecurityManagerTest.class.getResourceAsStream("/security/" + name));
	}

	@Before
	public void setUp() throws Exception {
		sm = SecurityManager.getInstance();
		sm.setKeystoreInfo(tmp.getRoot().getPath(), "test.ks", "kspwd", "root");
		String ca = read(RuntimeEnvironment.getApplication().getAssets().open("ibicoopcacert.crt"));
		assertEquals(1, sm.addRootCertificate(sm.importCertificate(ca)));
	}

	@After
	public void tearDown() {
		SecurityManager.terminateInstace();
	}

	@Test
	public void keystoreKeepsCertificatesKeyPairsKeysAndPasswords() throws Exception {
		KeyPair bob = sm.importKeyPair(resource("bob.pem"));
		Certificate eve = sm.importCertificate(resource("eve.crt"));
		assertEquals(1, sm.addKeyPair(bob, "bob"));
		assertEquals(1, sm.addCertificate(eve, "eve"));
		assertTrue(Collections.list(sm.getAllAliases()).containsAll(java.util.Arrays.asList("bob", "eve", "root")));
		assertEquals(sm.getCertificate("eve").certificateObj, eve.certificateObj);
		assertEquals(sm.getKeyPair("bob").cert.certificateObj, bob.cert.certificateObj);
		assertEquals(1, sm.deleteCertificate("eve"));
		assertNull(sm.getCertificate("eve").certificateObj);

		Key key = sm.generateSymmetricKey();
		assertEquals(1, sm.storeSymKey(key, "k1"));
		assertArrayEquals(key.keyBytes(), sm.getSymKey("k1").keyBytes());

		assertEquals(1, sm.addPassword("bob", "secret"));
		assertNotEquals("secret", sm.getPassword("bob"));
		assertTrue(sm.checkPassword("bob", "secret"));
		assertFalse(sm.checkPassword("bob", "Secret"));
		assertEquals(1, sm.addPassword("ann", "secret"));
		assertNotEquals(sm.getPassword("bob"), sm.getPassword("ann"));
		assertTrue(sm.checkPassword("ann", "secret"));

		KeyPair noKey = new KeyPair();
		noKey.cert = bob.cert;
		noKey.privKey = new PrivateKey();
		assertEquals(0, sm.addKeyPair(noKey, "nokey"));
		assertFalse(Collections.list(sm.getAllAliases()).contains("nokey"));
	}

	@Test
	public void certificatesAreVerifiedAgainstTheRoot() throws Exception {
		Certificate bob = sm.importKeyPair(resource("bob.pem")).cert;
		assertTrue(sm.verifyCertificate(bob));
		assertFalse(sm.verifyCertificate(sm.importCertificate(resource("eve.crt"))));
		assertTrue(sm.verifyCertificate(sm.importCertificate("-----BEGIN CERTIFICATE-----\n"
				+ SecurityManager.getInstance().getCertificateWrapper().getCertificateAsString(bob.certificateObj)
				+ "\n-----END CERTIFICATE-----\n")));
	}

	@Test
	public void rsaSignsAndEncrypts() throws Exception {
		KeyPair bob = sm.importKeyPair(resource("bob.pem"));
		Certificate eve = sm.importCertificate(resource("eve.crt"));
		String signature = sm.sign("pay 10 to ann", bob.privKey);
		assertTrue(sm.verifySignature("pay 10 to ann", signature, bob.cert));
		assertFalse(sm.verifySignature("pay 99 to ann", signature, bob.cert));
		assertFalse(sm.verifySignature("pay 10 to ann", signature, eve));
		String letter = new String(new char[400]).replace('\0', 'x');
		assertTrue(sm.verifySignature(letter, sm.sign(letter, bob.privKey), bob.cert));

		assertEquals("a secret é", sm.decrypt(sm.encrypt("a secret é", bob.cert), bob.privKey));
		try {
			sm.encrypt(new byte[300], bob.cert);
			fail();
		} catch (org.sysavex.exceptions.InvalidParameterException e) {
		}
	}

	@Test
	public void aesAndSha1() throws Exception {
		Key key = sm.generateSymmetricKey();
		Key other = sm.generateSymmetricKey();
		String cipher = sm.encrypt("meet at noon", key);
		assertNotEquals("meet at noon", cipher);
		assertEquals("meet at noon", sm.decrypt(cipher, key));
		try {
			assertNotEquals("meet at noon", sm.decrypt(cipher, other));
		} catch (SysavexSecurityException e) {
		}

		byte[] data = "0123456789abcdefXYZ".getBytes("UTF-8");
		byte[] out = new byte[64];
		int n = sm.encrypt(data, 10, 9, out, key);
		assertEquals(32, n);
		byte[] twoBlocks = sm.encrypt("0123456789abcdef0123456789abcdef".getBytes("UTF-8"), key);
		assertFalse(java.util.Arrays.equals(java.util.Arrays.copyOfRange(twoBlocks, 16, 32),
				java.util.Arrays.copyOfRange(twoBlocks, 32, 48)));
		byte[] back = new byte[64];
		assertEquals(9, sm.decrypt(out, 0, n, back, key));
		assertEquals("abcdefXYZ", new String(back, 0, 9, "UTF-8"));

		Key fromPassword = sm.generateSymmetricKey("pass phrase");
		assertArrayEquals(fromPassword.keyBytes(), sm.generateSymmetricKey("pass phrase").keyBytes());
		assertEquals("meet", new String(sm.decrypt(sm.encrypt("meet".getBytes(), fromPassword),
				sm.generateSymmetricKey("pass phrase")), "UTF-8"));

		assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", sm.hash("abc"));
	}
}
