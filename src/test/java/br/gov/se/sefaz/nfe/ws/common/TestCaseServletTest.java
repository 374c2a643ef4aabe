/*
 * Starts an embedded Jetty server with TestCaseServlet mapped to /testcase, then posts raw SOAP
 * text with java.net.http and checks the status, content type and body. One server is shared by
 * every test in the class and stopped once after them all.
 */
package br.gov.se.sefaz.nfe.ws.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class TestCaseServletTest {

	private static Server server;

	@BeforeClass
	public static void start() throws Exception {
		// Port 0 lets the system pick a free port, and server.getURI then reports the port
		// actually bound.
		server = new Server(0);
		new ServletContextHandler(server, "/").addServlet(TestCaseServlet.class, "/testcase");
		server.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	private static HttpResponse<String> post(String contentType, String xml) throws Exception {
		return HttpClient.newHttpClient().send(HttpRequest.newBuilder(server.getURI().resolve("/testcase"))
				.header("Content-Type", contentType).POST(HttpRequest.BodyPublishers.ofString(xml)).build(),
				HttpResponse.BodyHandlers.ofString());
	}

	@Test
	public void devolveCorpoDaRequisicao() throws Exception {
		String env = "http://www.w3.org/2003/05/soap-envelope";
		HttpResponse<String> resp = post("application/soap+xml",
				"<env:Envelope xmlns:env=\"" + env + "\"><env:Body><cUF>28</cUF></env:Body></env:Envelope>");
		assertEquals(200, resp.statusCode());
		assertTrue(resp.headers().firstValue("Content-Type").get().startsWith("application/soap+xml"));
		// Expects the request's Body element, with its namespace declaration added, as escaped
		// text inside testecaseResult; startsWith leaves the rest of the envelope unchecked.
		assertTrue(resp.body(), resp.body().startsWith("<env:Envelope xmlns:env=\"" + env + "\"><env:Body>"
				+ "<testecaseResponse xmlns=\"http://www.portalfiscal.inf.br/nfe/wsdl/testcase\"><testecaseResult>"
				+ "&lt;env:Body xmlns:env=\"" + env + "\"&gt;&lt;cUF&gt;28&lt;/cUF&gt;&lt;/env:Body&gt;</testecaseResult>"));
	}

	@Test
	public void rejeitaMensagemInvalida() throws Exception {
		// A truncated envelope, and a bare non-SOAP element sent as text/xml, must both end in
		// status 500.
		assertEquals(500, post("application/soap+xml", "<env:Envelope").statusCode());
		assertEquals(500, post("text/xml", "<x/>").statusCode());
	}

}
