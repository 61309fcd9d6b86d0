/*
 * Stand-in for the vCenter web service, the vim25 SOAP endpoint (/sdk) that yavijava's ServiceInstance
 * talks to. It listens on 127.0.0.1 and answers the calls used to clone a user's session: the service
 * content, the session manager's current session (read through the property collector),
 * AcquireCloneTicket, CloneSession and Logout. The sessions are those of the vCenter single sign-on
 * stand-in (VCenterSingleSignOn): the vmware_soap_session cookie is one of its tokens.
 */
package com.hp.asi.stubs.vcenter.ws;

import com.hp.asi.stubs.vcenter.VCenterSingleSignOn;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The vim25 endpoint. A request without a known cookie opens an anonymous session and gets its cookie
 * back in Set-Cookie, as vCenter does; CloneSession binds such a session to a new sign-on token of the
 * ticket's user. Sessions, tickets and clones are kept in memory.
 */
public class VCenterWebService implements HttpHandler
{
    private static final String COOKIE = "vmware_soap_session";

    private static final String SESSION_MANAGER = "SessionManager";

    private static final String API_VERSION = "6.0";

    private final HttpServer server;

    /** cookie -> session facts (key, login time, ...) of every session seen */
    private final Map<String, Session> sessions = new HashMap<String, Session>();

    /** clone ticket -> sign-on token of the session it was acquired for; a ticket is used once */
    private final Map<String, String> tickets = new HashMap<String, String>();

    /** cookie of an anonymous session bound by CloneSession -> its sign-on token */
    private final Map<String, String> clones = new HashMap<String, String>();

    private static class Session
    {
        final String key = UUID.randomUUID().toString();
        final Instant loginTime = Instant.now();
        Instant lastActiveTime = loginTime;
        int callCount;
    }

    /** A vim25 fault, sent as a SOAP fault. */
    private static class Fault extends Exception
    {
        private static final long serialVersionUID = 1L;
        final String type;
        final String detail;

        Fault(String type, String message, String detail)
        {
            super(message);
            this.type = type;
            this.detail = detail;
        }
    }

    /**
     * Starts the endpoint on 127.0.0.1.
     * @param port the port to listen on, 0 for any free one
     */
    public VCenterWebService(int port) throws IOException
    {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/sdk", this);
        server.start();
    }

    public int getPort()
    {
        return server.getAddress().getPort();
    }

    /**
     * @return the URL a ServiceInstance connects to
     */
    public String getUrl()
    {
        return "http://127.0.0.1:" + getPort() + "/sdk";
    }

    public void stop()
    {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException
    {
        String body;
        int status = 200;
        String cookie = cookie(exchange.getRequestHeaders().getFirst("Cookie"));
        synchronized (this)
        {
            if (cookie == null)
            {
                cookie = UUID.randomUUID().toString();
                exchange.getResponseHeaders().add("Set-Cookie", COOKIE + "=\"" + cookie + "\"; Path=/; HttpOnly");
            }
            if (!sessions.containsKey(cookie))
            {
                sessions.put(cookie, new Session());
            }
            Session session = sessions.get(cookie);
            session.lastActiveTime = Instant.now();
            session.callCount++;
            try
            {
                Element call = call(exchange.getRequestBody());
                body = "<" + call.getLocalName() + "Response xmlns=\"urn:vim25\">"
                    + answer(call, cookie, exchange) + "</" + call.getLocalName() + "Response>";
            }
            catch (Fault f)
            {
                status = 500;
                body = "<soapenv:Fault><faultcode>ServerFaultCode</faultcode><faultstring>" + escape(f.getMessage())
                    + "</faultstring><detail><" + f.type + "Fault xmlns=\"urn:vim25\" xsi:type=\"" + f.type + "\">"
                    + f.detail + "</" + f.type + "Fault></detail></soapenv:Fault>";
            }
        }
        byte[] bytes = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><soapenv:Envelope"
            + " xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\""
            + " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\""
            + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"><soapenv:Body>"
            + body + "</soapenv:Body></soapenv:Envelope>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    /**
     * @return the value of the session cookie in a Cookie header (also a whole Set-Cookie value, as
     * yavijava sends it back), or null
     */
    private static String cookie(String header)
    {
        if (header == null || !header.contains(COOKIE + "="))
        {
            return null;
        }
        String value = header.substring(header.indexOf(COOKIE + "=") + COOKIE.length() + 1);
        if (value.contains(";"))
        {
            value = value.substring(0, value.indexOf(';'));
        }
        return value.replace("\"", "").trim();
    }

    /**
     * @return the element of the called method, the first child of the SOAP body
     */
    private static Element call(InputStream in) throws Fault
    {
        try
        {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Element envelope = factory.newDocumentBuilder().parse(in).getDocumentElement();
            Element call = child(child(envelope, "Body"), null);
            if (call != null)
            {
                return call;
            }
        }
        catch (Exception e)
        {
            throw new Fault("InvalidRequest", "Unreadable request: " + e.getMessage(), "");
        }
        throw new Fault("InvalidRequest", "No method in the request body", "");
    }

    /**
     * @return the content of the method's response element
     */
    private String answer(Element call, String cookie, HttpExchange exchange) throws Fault
    {
        String method = call.getLocalName();
        if ("RetrieveServiceContent".equals(method))
        {
            return serviceContent();
        }
        if ("RetrieveProperties".equals(method))
        {
            return retrieveProperties(call, cookie, exchange);
        }
        if ("AcquireCloneTicket".equals(method))
        {
            String ticket = UUID.randomUUID().toString();
            tickets.put(ticket, token(cookie, true));
            return "<returnval>" + ticket + "</returnval>";
        }
        if ("CloneSession".equals(method))
        {
            String source = tickets.remove(text(call, "cloneTicket"));
            String token = source == null ? null : VCenterSingleSignOn.getInstance().cloneSession(source);
            if (token == null)
            {
                throw new Fault("InvalidLogin", "Cannot complete login due to an incorrect user name or password.", "");
            }
            clones.put(cookie, token);
            return userSession(cookie, exchange, "returnval", "");
        }
        if ("Logout".equals(method))
        {
            String token = token(cookie, true);
            if (clones.remove(cookie) != null)
            {
                VCenterSingleSignOn.getInstance().closeClonedSession(token);
            }
            else
            {
                VCenterSingleSignOn.getInstance().invalidateToken(token);
            }
            sessions.remove(cookie);
            return "";
        }
        throw new Fault("MethodNotFound", "Method " + method + " is not served by this stand-in", "<receiver type=\""
            + escape(call.getAttribute("type")) + "\"/><method>" + escape(method) + "</method>");
    }

    /**
     * @param required throw NotAuthenticated if the session is not signed on
     * @return the sign-on token of the session with the cookie, or null if it is not signed on
     */
    private String token(String cookie, boolean required) throws Fault
    {
        String token = clones.containsKey(cookie) ? clones.get(cookie) : cookie;
        if (VCenterSingleSignOn.getInstance().validateToken(token) != null)
        {
            return token;
        }
        if (required)
        {
            throw new Fault("NotAuthenticated", "The session is not authenticated.",
                "<object type=\"" + SESSION_MANAGER + "\">" + SESSION_MANAGER + "</object><privilegeId>System.View</privilegeId>");
        }
        return null;
    }

    /**
     * The fixed structure of the service content: the managed objects this stand-in serves.
     */
    private static String serviceContent()
    {
        return "<returnval><rootFolder type=\"Folder\">group-d1</rootFolder>"
            + "<propertyCollector type=\"PropertyCollector\">propertyCollector</propertyCollector>"
            + "<about><name>VMware vCenter Server</name><fullName>VMware vCenter Server " + API_VERSION + " stand-in</fullName>"
            + "<vendor>VMware, Inc.</vendor><version>" + API_VERSION + ".0</version><build>0</build>"
            + "<localeVersion>INTL</localeVersion><localeBuild>000</localeBuild><osType>linux-x64</osType>"
            + "<productLineId>vpx</productLineId><apiType>VirtualCenter</apiType><apiVersion>" + API_VERSION + "</apiVersion>"
            + "</about><sessionManager type=\"" + SESSION_MANAGER + "\">" + SESSION_MANAGER + "</sessionManager></returnval>";
    }

    /**
     * Reads properties of the session manager; its only property served is currentSession, unset when
     * the caller's session is not signed on.
     */
    private String retrieveProperties(Element call, String cookie, HttpExchange exchange) throws Fault
    {
        StringBuilder result = new StringBuilder();
        for (Element spec : children(call, "specSet"))
        {
            boolean current = false;
            for (Element propSet : children(spec, "propSet"))
            {
                current |= "true".equals(text(propSet, "all"));
                for (Element path : children(propSet, "pathSet"))
                {
                    if (!"currentSession".equals(path.getTextContent()))
                    {
                        throw new Fault("InvalidProperty", "Property " + path.getTextContent() + " is not served by this stand-in",
                            "<name>" + escape(path.getTextContent()) + "</name>");
                    }
                    current = true;
                }
            }
            for (Element objectSet : children(spec, "objectSet"))
            {
                Element obj = child(objectSet, "obj");
                if (obj == null || !SESSION_MANAGER.equals(obj.getTextContent()))
                {
                    throw new Fault("ManagedObjectNotFound", "The object has already been deleted or has not been completely created",
                        "<obj type=\"" + escape(obj == null ? "" : obj.getAttribute("type")) + "\">"
                        + escape(obj == null ? "" : obj.getTextContent()) + "</obj>");
                }
                result.append("<returnval><obj type=\"" + SESSION_MANAGER + "\">" + SESSION_MANAGER + "</obj>");
                if (current && token(cookie, false) != null)
                {
                    result.append("<propSet><name>currentSession</name>")
                        .append(userSession(cookie, exchange, "val", " xsi:type=\"UserSession\""))
                        .append("</propSet>");
                }
                result.append("</returnval>");
            }
        }
        return result.toString();
    }

    /**
     * @return the UserSession of the signed-on session with the cookie, in an element of the given name
     */
    private String userSession(String cookie, HttpExchange exchange, String element, String typeAttribute) throws Fault
    {
        Session session = sessions.get(cookie);
        String user = escape(VCenterSingleSignOn.getInstance().validateToken(token(cookie, true)));
        return "<" + element + typeAttribute + "><key>" + session.key + "</key><userName>" + user + "</userName>"
            + "<fullName>" + user + "</fullName><loginTime>" + session.loginTime + "</loginTime>"
            + "<lastActiveTime>" + session.lastActiveTime + "</lastActiveTime><locale>en</locale>"
            + "<messageLocale>en</messageLocale><extensionSession>false</extensionSession>"
            + "<ipAddress>" + exchange.getRemoteAddress().getAddress().getHostAddress() + "</ipAddress>"
            + "<userAgent>" + escape(String.valueOf(exchange.getRequestHeaders().getFirst("User-Agent"))) + "</userAgent>"
            + "<callCount>" + session.callCount + "</callCount></" + element + ">";
    }

    /**
     * @return the first child element with the local name, or the first child element if name is null
     */
    private static Element child(Element parent, String name)
    {
        for (Node n = parent == null ? null : parent.getFirstChild(); n != null; n = n.getNextSibling())
        {
            if (n instanceof Element && (name == null || name.equals(n.getLocalName())))
            {
                return (Element)n;
            }
        }
        return null;
    }

    private static List<Element> children(Element parent, String name)
    {
        List<Element> result = new ArrayList<Element>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
        {
            if (n instanceof Element && name.equals(n.getLocalName()))
            {
                result.add((Element)n);
            }
        }
        return result;
    }

    private static String text(Element parent, String name)
    {
        Element child = child(parent, name);
        return child == null ? null : child.getTextContent().trim();
    }

    private static String escape(String s)
    {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
