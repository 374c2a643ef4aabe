/*
 * Bridges an HTTP POST to SAAJ: the request's headers and body stream become a SOAPMessage built
 * by the injected factory, a subclass's onMessage produces the reply, and the reply's MIME headers
 * and serialized content are written back to the HTTP response.
 */
package br.gov.se.sefaz.nfe.ws.common;

import java.io.IOException;
import java.util.Collections;
import java.util.Iterator;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeader;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

/**
 * Servlet base dos web methods SOAP: entrega a mensagem recebida a onMessage e devolve a resposta.
 *
 */
public abstract class NfeSAAJServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	/**
	 * Must be set through setMessageFactory before the first POST, since doPost calls it directly.
	 */
	protected MessageFactory msgFactory;

	public void setMessageFactory(MessageFactory msgFactory) {
		this.msgFactory = msgFactory;
	}

	/**
	 * Método a ser sobrescrito, conforme aplicação; null responde 500.
	 */
	public abstract SOAPMessage onMessage(SOAPMessage msgRequest, HttpServletRequest req);

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		try {
			MimeHeaders headers = new MimeHeaders();
			// Every value of every header is copied, repeated ones included, so the factory can
			// choose the SOAP version and MIME layout from the client's Content-Type.
			for (String name : Collections.list(req.getHeaderNames())) {
				for (String value : Collections.list(req.getHeaders(name))) {
					headers.addHeader(name, value);
				}
			}
			SOAPMessage msgResponse = onMessage(msgFactory.createMessage(headers, req.getInputStream()), req);
			if (msgResponse == null) {
				resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				return;
			}
			// Saving first brings the MIME headers, such as Content-Type, in line with the content
			// before they are copied to the response.
			if (msgResponse.saveRequired()) {
				msgResponse.saveChanges();
			}
			for (Iterator<MimeHeader> it = msgResponse.getMimeHeaders().getAllHeaders(); it.hasNext();) {
				MimeHeader header = it.next();
				resp.setHeader(header.getName(), header.getValue());
			}
			msgResponse.writeTo(resp.getOutputStream());
		} catch (SOAPException e) {
			throw new ServletException(e);
		}
	}

}
