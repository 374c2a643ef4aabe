package br.gov.se.sefaz.nfe.ws.common;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.xml.namespace.QName;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPBodyElement;
import javax.xml.soap.SOAPConstants;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPMessage;

import org.w3c.dom.DOMException;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSSerializer;

/**
 * Servlet to implement the testcase services web method entry.
 *
 */
@WebServlet("/testcase")
public class TestCaseServlet extends NfeSAAJServlet {

	private static final long serialVersionUID = 1L;

	/**
	 * @see Servlet#init(ServletConfig)
	 */
	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		try {
			// Replies are built as SOAP 1.2 envelopes.
			setMessageFactory(MessageFactory.newInstance(SOAPConstants.SOAP_1_2_PROTOCOL));
		} catch (Exception ex) {
			throw new ServletException(ex);
		}
	}

	/**
	 * Cria a mensagem SOAP, em resposta.
	 */
	private SOAPMessage montarMensagemSOAP(String response) throws SOAPException {
        
        SOAPMessage msgSoap = msgFactory.createMessage();
        SOAPHeader sh = msgSoap.getSOAPHeader();
        // The header is removed so the reply envelope holds only the body.
        sh.detachNode();

        String responseElementName = "testecase";
      
        final String namespaceUri = "http://www.portalfiscal.inf.br/nfe/wsdl/testcase";

        // With "testecase" this yields the element testecaseResponse, which wraps testecaseResult,
        // both in the testcase WSDL namespace.
        QName responseQName = new QName(namespaceUri, responseElementName + "Response");
        SOAPBody sb = msgSoap.getSOAPBody();
        SOAPBodyElement responseElement = sb.addBodyElement(responseQName);

        QName responseContentQName = new QName(namespaceUri, responseElementName + "Result");
        SOAPElement responseContentElement = responseElement.addChildElement(responseContentQName);
        // The text is stored as character content, so any markup in it is escaped rather than
        // parsed into child elements.
        responseContentElement.setTextContent(response);
        
        return msgSoap;
	}

	/**
	 * @see NfeSAAJServlet#onMessage(SOAPMessage, HttpServletRequest)
	 * Método a ser sobrescrito, conforme aplicação
	 */
	@Override
	public SOAPMessage onMessage(SOAPMessage msgRequest, HttpServletRequest req) {

		try {
			// Copia a mensagem recebida para saída padrão
			msgRequest.writeTo(System.out);

			// Obtém o corpo da mensagem recebida
			final SOAPBody body = msgRequest.getSOAPBody();
			final LSSerializer serializer = ((DOMImplementationLS) body.getOwnerDocument().getImplementation())
					.createLSSerializer();
			serializer.getDomConfig().setParameter("xml-declaration", false);
			final String xmlReq = serializer.writeToString(body);
						
			// Devolve o conteúdo da requisição como resposta
			// Monta uma nova mensagem SOAP contendo na raiz a tag de resposta do WS como parâmetro
			SOAPMessage msgResponse = montarMensagemSOAP(xmlReq);
			
			// Escreve a nova mensagem diretamento como resposta
			return msgResponse;

		} catch (DOMException e) {
			log("Erro ao processar a mensagem", e);
		} catch (SOAPException e) {
			log("Erro ao processar a mensagem", e);
		} catch (Exception e) {
			log("Erro ao processar a mensagem", e);
		}
		
		// Reached only when reading the request or building the reply throws; the caller then gets
		// null.
		return null;
	}

}
