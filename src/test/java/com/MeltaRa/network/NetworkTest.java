/*
 * Tests of the network layer against the local resolver server. They cover licence activation in
 * SDKManager, how NetworkModule delivers answers and failures to its listener, and how
 * ActionManager parses each action type the server produces. resolve() fetches the server's XML
 * for a scanned value and hands it straight to ActionManager, so those checks do not go through
 * NetworkModule.
 */
package com.MeltaRa.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.MeltaRa.AppTestBase;
import com.MeltaRa.actions.ActionCalendar;
import com.MeltaRa.actions.ActionContact;
import com.MeltaRa.actions.ActionData;
import com.MeltaRa.actions.ActionEmail;
import com.MeltaRa.actions.ActionMMS;
import com.MeltaRa.actions.ActionManager;
import com.MeltaRa.actions.ActionMenu;
import com.MeltaRa.actions.ActionNote;
import com.MeltaRa.actions.ActionSMS;
import com.MeltaRa.actions.ActionTel;
import com.MeltaRa.actions.ActionWeb;
import com.MeltaRa.coresdk.SDKManager;

import java.io.File;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

public class NetworkTest extends AppTestBase
{
	/** Collects what the network module hands its listener. */
	private static class Answers implements NetworkModuleListener
	{
		/**
		 * Answers arrive asynchronously while the test thread polls the list, so a copy-on-write
		 * list is used.
		 */
		final List<Object[]> received = new CopyOnWriteArrayList<>();
		
		public void receiveResponse(InputStream inputStream, Exception exception, int statusCode)
		{
			// Stored as { stream, exception, status }; the tests read indexes 0, 1 and 2.
			received.add(new Object[] { inputStream, exception, statusCode });
		}
	}
	
	private String resolverUrl(String value) throws Exception
	{
		return SDKManager.getInstance(app).getBarcodeResolverUrl(value, "qr", null, null);
	}
	
	/** What ActionManager makes of the stand-in's answer for a scanned value. */
	private ActionData resolve(String value) throws Exception
	{
		return ActionManager.getInstance().getActionData(new java.net.URL(resolverUrl(value)).openStream());
	}
	
	@Test
	public void licenceActivationIsRefusedAndTheDefaultLicenceStays() throws Exception
	{
		SDKManager sdk = SDKManager.getInstance(app);
		String before = sdk.getResolverUrlSB();
		List<Integer> statuses = new CopyOnWriteArrayList<>();
		// The callback fires twice, first with status 2 and then with 1. The server always refuses
		// activation, so the resolver URL stays as it was and no lic.dat2 is written.
		sdk.actvateLicense((status, message) -> statuses.add(status));
		waitFor("the answer", () -> statuses.size() == 2);
		assertEquals(List.of(2, 1), statuses);
		assertEquals("activate", server.requests().get(0).get("action"));
		assertEquals("YOUR_LICENSE_ID", server.requests().get(0).get("licenseid"));
		assertEquals(before, sdk.getResolverUrlSB());
		assertFalse(new File("/data/data/" + app.getPackageName() + "/files/lic.dat2").exists());
	}
	
	@Test
	public void failureCancelAndListenerRules() throws Exception
	{
		NetworkModule module = NetworkModule.getInstance();
		Answers answers = new Answers();
		module.setListener(answers);
		// Unregistering a listener that is not the current one leaves the current one in place.
		module.unregListener(new Answers());	// not the current listener: nothing changes
		
		module.sendRequest(resolverUrl("tel:1"));
		module.cancelCurrent();
		// The pause gives a late answer time to arrive, so an empty list shows cancelling
		// suppressed delivery.
		Thread.sleep(500);	// it may or may not have reached the server; its answer must not come
		assertTrue("a cancelled request is not answered", answers.received.isEmpty());
		module.sendRequest(resolverUrl("tel:2"));
		waitFor("an answer", () -> answers.received.size() == 1);
		assertEquals(200, answers.received.get(0)[2]);
		// The server echoes the scanned number as a property value, which ties this answer to the
		// second request and not the cancelled first.
		assertTrue(new String(((InputStream)answers.received.get(0)[0]).readAllBytes()).contains(">2</property>"));
		
		goOffline();
		module.sendRequest(resolverUrl("tel:3"));
		waitFor("the failure", () -> answers.received.size() == 2);
		// A failed request delivers a null stream, an IOException and status -1.
		assertNull(answers.received.get(1)[0]);
		assertTrue(answers.received.get(1)[1] instanceof java.io.IOException);
		assertEquals(-1, answers.received.get(1)[2]);
		
		goOnline();
		module.unregListener(answers);
		int sent = server.requests().size();
		module.sendRequest(resolverUrl("tel:4"));
		// sent is captured before the request, so the wait ends when exactly this request reaches
		// the server. The pause then leaves room for a delivery that must not happen.
		waitFor("the request", () -> server.requests().size() == sent + 1);
		Thread.sleep(300);
		assertEquals("no listener, no delivery", 2, answers.received.size());
	}
	
	@Test
	public void actionManagerReadsEveryActionTheResolverSends() throws Exception
	{
		ActionTel tel = (ActionTel)resolve("tel:5551234").getActionData();
		assertEquals("5551234", tel.getNum());
		
		// The text after the scheme is split at the next colon into the number and the message.
		ActionSMS sms = (ActionSMS)resolve("smsto:555:see you").getActionData();
		assertEquals("555", sms.getNum());
		assertEquals("see you", sms.getText());
		
		ActionMMS mms = (ActionMMS)resolve("mmsto:556:photo").getActionData();
		assertEquals("photo", mms.getBody());
		
		// The mailto and MATMSG forms must both yield the same recipient, subject and body.
		for (String mail : new String[] { "mailto:a@b.example?subject=Sub&body=Body", "MATMSG:TO:a@b.example;SUB:Sub;BODY:Body;;" })
		{
			ActionEmail email = (ActionEmail)resolve(mail).getActionData();
			assertEquals("a@b.example", email.getTo());
			assertEquals("Sub", email.getSubject());
			assertEquals("Body", email.getBody());
		}
		
		ActionContact card = (ActionContact)resolve("BEGIN:VCARD\nFN:Jo Bloggs\nTEL;TYPE=cell:555\nORG:Acme\nEND:VCARD").getActionData();
		assertEquals("Jo Bloggs", card.getName());
		// The TYPE=cell parameter is dropped, so TEL is read as the mobile number.
		assertEquals("555", card.getTelcel());
		assertEquals("Acme", card.getCompany());
		
		ActionData event = resolve("BEGIN:VEVENT\nSUMMARY:Talk\nLOCATION:Hall\nDTSTART:20270102T090500Z\nEND:VEVENT");
		assertEquals(ActionData.ACTION_TYPE_CALENDAR, event.getActionType());
		ActionCalendar calendar = (ActionCalendar)event.getActionData();
		assertEquals("Hall", calendar.getLocation());
		java.util.Calendar utc = java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC"));
		utc.clear();
		utc.set(2027, 0, 2, 9, 5, 0);
		// the parser keeps the current milliseconds: compare minutes
		assertEquals(utc.getTimeInMillis() / 60000, calendar.getStartdate().getTime() / 60000);
		// The event has no DTEND, so the server sets the end one hour after the start, which gives
		// 60 minutes here.
		assertEquals(60, Math.round((calendar.getEnddate().getTime() - calendar.getStartdate().getTime()) / 60000.0));
		
		ActionWeb web = (ActionWeb)resolve("https://example.com/x").getActionData();
		assertEquals("https://example.com/x", web.getUrl());
		// The server marks a link as webview only when its host matches the request's Host header,
		// so only the link on the resolver's own host opens in the web view.
		assertFalse(web.isWebView());
		assertTrue(((ActionWeb)resolve("http://resolver.example/p").getActionData()).isWebView());
		
		// An all-digit value returns a menu of two actions, a web search and then a note. The raw
		// XML is kept, including the search's typeid 7.
		ActionData product = resolve("012345678905");
		assertEquals(ActionData.ACTION_TYPE_MENU, product.getActionType());
		ActionMenu menu = (ActionMenu)product.getActionData();
		assertEquals(2, menu.getActionSize());
		assertEquals(ActionData.ACTION_TYPE_NOTE, menu.getActionAt(1).getActionType());
		assertTrue(menu.getCodeXml().contains("typeid=\"7\""));
		
		assertEquals("hello world", ((ActionNote)resolve("hello world").getActionData()).getMessage());
	}
}
