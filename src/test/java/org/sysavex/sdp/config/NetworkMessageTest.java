package org.sysavex.sdp.config;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.sysavex.utils.DataBuffer;

public class NetworkMessageTest {

	private static void roundTrip(NetworkMessage out, NetworkMessage in) throws Exception {
		out.setMsgId("42");
		out.setMsgType(NetworkMessage.MSG_TYPE_REQUEST);
		out.setMsgOperation("Discover");
		out.setSenderId("ibiurl://t1:bob/app/svc/p");
		out.setDestinationId("ibiurl://t2:ann/app/svc/p");
		out.addPayload("text", "a & b < c > d");
		out.addPayload(null, "unkeyed");
		out.addPayloadRaw("raw", new byte[] { 0, 1, -1, 127 });

		assertTrue(in.decode(out.encode()));
		assertEquals("42", in.getMsgId());
		assertEquals(NetworkMessage.MSG_TYPE_REQUEST, in.getMsgType());
		assertEquals("Discover", in.getMsgOperation());
		assertEquals("ibiurl://t1:bob/app/svc/p", in.getSenderId());
		assertEquals("ibiurl://t2:ann/app/svc/p", in.getDestinationId());
		assertEquals(3, in.getParameterCount());
		assertEquals("a & b < c > d", in.getPayload("text"));
		assertEquals("unkeyed", in.getPayload(1));
		assertArrayEquals(new byte[] { 0, 1, -1, 127 }, in.getPayloadRaw("raw"));
	}

	@Test
	public void xmlMessageSurvivesEncoding() throws Exception {
		roundTrip(new NetworkMessageXml(), new NetworkMessageXml());
	}

	@Test
	public void xmlMessageKeepsMarkupInItsFieldsAndRefusesOtherXml() throws Exception {
		NetworkMessage out = new NetworkMessageXml();
		out.setMsgId("<id>&1");
		out.setSenderId("ibiurl://t1:bob/app/svc/a<b>");
		out.addPayload("k\"&", "v");
		NetworkMessage in = new NetworkMessageXml();
		assertTrue(in.decode(out.encode()));
		assertEquals("<id>&1", in.getMsgId());
		assertEquals("ibiurl://t1:bob/app/svc/a<b>", in.getSenderId());
		assertEquals("v", in.getPayload("k\"&"));
		assertFalse(new NetworkMessageXml().decode(new DataBuffer("<other/>".getBytes(), 8)));
	}

	@Test
	public void binMessageSurvivesEncoding() throws Exception {
		roundTrip(new NetworkMessageBin(), new NetworkMessageBin());
	}
}
