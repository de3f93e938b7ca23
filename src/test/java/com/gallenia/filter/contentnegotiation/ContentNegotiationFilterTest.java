/*
 * Runs the content negotiation filter end to end in an embedded Jetty server with a context at
 * /ctx. Each test installs the filter on every path with init parameters, as a web.xml would, and
 * puts behind it a servlet that prints "served " plus the servlet path, so a response body shows
 * where the filter forwarded or, on pass-through, the original path. Requests are raw HTTP/1.0
 * text sent through an in-memory connector, and small helpers pull the status, headers and body
 * out of the raw reply. WARNING records logged under "com.gallenia" are collected for each test to
 * count or inspect. Every test calls start, since the @After method stops the server that start
 * creates.
 */
package com.gallenia.filter.contentnegotiation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.gallenia.filter.contentnegotiation.parser.Variant;
import com.gallenia.filter.contentnegotiation.variantsource.BaseVariantXMLSource;
import com.gallenia.filter.contentnegotiation.variantsource.ConfigurableVariantSource;
import com.gallenia.filter.contentnegotiation.variantsource.VariantSourceException;
import com.gallenia.filter.contentnegotiation.variantsource.VariantXMLParser;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.DispatcherType;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.LocalConnector;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.xml.sax.SAXParseException;

/**
 * Sends requests to the filter in an embedded Jetty, configured by init parameters as a
 * webapp's web.xml configures it, in front of a servlet that answers with its servlet path.
 */
public class ContentNegotiationFilterTest {

    /**
     * Records from loggers named beneath "com.gallenia" also reach this logger's handlers, as
     * java.util.logging passes records to parent handlers by default.
     */
    private static final Logger LOG = Logger.getLogger("com.gallenia");

    /**
     * JUnit 4 creates a new instance for each test method, so the list starts empty in every test.
     */
    private final List<LogRecord> warnings = new ArrayList<LogRecord>();
    private final Handler warningCollector = new Handler() {
        @Override
        public void publish(LogRecord record) {
            // The identity check with Level.WARNING keeps only WARNING records; SEVERE and lower
            // levels are dropped.
            if (record.getLevel() == Level.WARNING) {
                warnings.add(record);
            }
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    };
    private Server server;
    private LocalConnector connector;

    @Before
    public void collectWarnings() {
        // Removing the handler again in stop keeps handlers from piling up on the shared static
        // logger across tests.
        LOG.addHandler(this.warningCollector);
    }

    @After
    public void stop() throws Exception {
        LOG.removeHandler(this.warningCollector);
        this.server.stop();
    }

    /**
     * Takes the parameters as name/value pairs, two at a time; an odd count throws
     * ArrayIndexOutOfBoundsException at i + 1. For example, start("xmlInputString", "<variants/>")
     * sets one parameter.
     */
    private void start(String... initParameters) throws Exception {
        this.server = new Server();
        // A LocalConnector serves requests from strings in memory, without opening a network port.
        this.connector = new LocalConnector(this.server);
        this.server.addConnector(this.connector);
        // Every request path and every Location or header value the tests expect carries this /ctx
        // prefix.
        ServletContextHandler context = new ServletContextHandler(this.server, "/ctx");
        // Context resources such as /WEB-INF/variants.xml, used in
        // readsVariantsFromTheConfiguredSource, resolve under this directory.
        context.setResourceBase("src/main/webapp");
        // With only the REQUEST dispatcher type, a forward made by the filter reaches the servlet
        // without passing through the filter again.
        FilterHolder filter = context.addFilter(ContentNegotiationFilter.class, "/*",
                EnumSet.of(DispatcherType.REQUEST));
        for (int i = 0; i < initParameters.length; i += 2) {
            filter.setInitParameter(initParameters[i], initParameters[i + 1]);
        }
        // Mapped at "/", the default servlet, so getServletPath returns the whole path within the
        // context, such as /doc.json after a forward.
        context.addServlet(new ServletHolder(new HttpServlet() {
            @Override
            protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
                response.getWriter().print("served " + request.getServletPath());
            }
        }), "/");
        this.server.start();
    }

    private void startWith(String... variants) throws Exception {
        this.start("xmlInputString", variants(variants));
    }

    private static String variants(String... variants) {
        return "<variants>" + String.join("", variants) + "</variants>";
    }

    /**
     * A null content type or language leaves out its element, which is what
     * variesOnTheFieldsTheVariantSets relies on.
     */
    private static String variant(String urlPattern, String contentType, String language, String output) {
        return "<variant><urlPattern>" + urlPattern + "</urlPattern>"
                + (contentType == null ? "" : "<content-type>" + contentType + "</content-type>")
                + (language == null ? "" : "<language>" + language + "</language>")
                + "<output>" + output + "</output></variant>";
    }

    private static String forward(String path) {
        return "<forward>" + path + "</forward>";
    }

    private String get(String path, String... headers) throws Exception {
        // HTTP/1.0 needs no Host header; the empty line appended below ends the header block.
        StringBuilder request = new StringBuilder("GET /ctx" + path + " HTTP/1.0\r\n");
        for (String header : headers) {
            request.append(header).append("\r\n");
        }
        // The returned text is the whole raw reply: status line, headers, a blank line, then the
        // body.
        return this.connector.getResponse(request.append("\r\n").toString());
    }

    private static int status(String response) {
        // For a status line such as "HTTP/1.1 301 Moved Permanently", the second space-separated
        // token is the code, here 301.
        return Integer.parseInt(response.split(" ")[1]);
    }

    private static List<String> headers(String response, String name) {
        List<String> values = new ArrayList<String>();
        // The i and m flags make the header name case-insensitive and let ^ and $ match at each
        // line; the optional \r drops the CR of CRLF. Every occurrence is returned in order, and
        // an empty list when there is none.
        Matcher matcher = Pattern.compile("(?im)^" + name + ": (.*?)\r?$").matcher(response);
        while (matcher.find()) {
            values.add(matcher.group(1));
        }
        return values;
    }

    private static String body(String response) {
        return response.substring(response.indexOf("\r\n\r\n") + 4);
    }

    @Test
    public void negotiatesByAccept() throws Exception {
        // Variant qualities are 0.5 for HTML, 1 for JSON and 0 for XML. The expected results match
        // weighting each variant's q by the request's q: 0.5 against 0.6 picks JSON, 0.5 against
        // 0.4 picks HTML, and no Accept (any type at 1) picks JSON. The only match for text/xml
        // has q 0, so that request passes through to /doc.
        this.startWith(variant("/doc", "text/html;q=0.5", null, forward("/doc.html")),
                variant("/doc", "application/json", null, forward("/doc.json")),
                variant("/doc", "text/xml;q=0", null, forward("/doc.xml")));
        assertEquals("served /doc.json", body(this.get("/doc", "Accept: text/html, application/json;q=0.6")));
        assertEquals("served /doc.html", body(this.get("/doc", "Accept: text/*, application/json;q=0.4")));
        assertEquals("served /doc.json", body(this.get("/doc")));
        assertEquals("served /doc", body(this.get("/doc", "Accept: text/xml")));
    }

    @Test
    public void breaksTypeTiesByAcceptLanguage() throws Exception {
        // "EN" matches en-GB at q 1, above fr at 0.5; "de" or no Accept-Language matches neither,
        // and the first variant, fr, is expected.
        this.startWith(variant("/doc", "text/html", "fr", forward("/doc.fr")),
                variant("/doc", "text/html", "en-GB", forward("/doc.en")));
        assertEquals("served /doc.en", body(this.get("/doc", "Accept: text/html", "Accept-Language: fr;q=0.5, EN")));
        assertEquals("served /doc.fr", body(this.get("/doc", "Accept: text/html", "Accept-Language: de")));
        assertEquals("served /doc.fr", body(this.get("/doc", "Accept: text/html")));
    }

    @Test
    public void variesOnTheFieldsTheVariantSets() throws Exception {
        // One Vary header is expected, listing Accept when the variant sets a content type and
        // Accept-Language when it sets a language, joined by a comma with no space; with neither
        // there is no Vary header.
        this.startWith(variant("/both", "text/html", "en", forward("/a")),
                variant("/type", "text/html", null, forward("/a")),
                variant("/language", null, "en", forward("/a")),
                variant("/none", null, null, forward("/a")));
        assertEquals(Arrays.asList("Accept,Accept-Language"), headers(this.get("/both"), "Vary"));
        assertEquals(Arrays.asList("Accept"), headers(this.get("/type"), "Vary"));
        assertEquals(Arrays.asList("Accept-Language"), headers(this.get("/language"), "Vary"));
        assertEquals(Arrays.asList(), headers(this.get("/none"), "Vary"));
    }

    @Test
    public void forwardsInsideTheWebapp() throws Exception {
        // A forward keeps status 200 and returns the target's body, so it is dispatched inside the
        // server, not redirected.
        this.startWith(variant("/doc", "text/html", null, forward("/target")));
        String response = this.get("/doc", "Accept: text/html");
        assertEquals(200, status(response));
        assertEquals("served /target", body(response));
    }

    @Test
    public void redirectsWithGroupsOfTheUrlPattern() throws Exception {
        // The urlPattern is a regular expression; for /old/a/b, $1 is "a" and $2 is "b", so the
        // location becomes /new/b/a, expected with the /ctx prefix.
        this.startWith(variant("/old/(\\w+)/(\\w+)", "text/html", null,
                "<redirect><code>301</code><location>/new/$2/$1</location></redirect>"));
        String response = this.get("/old/a/b", "Accept: text/html");
        assertEquals(301, status(response));
        assertEquals(Arrays.asList("/ctx/new/b/a"), headers(response, "Location"));
    }

    @Test
    public void answersWithACustomHeader() throws Exception {
        // Each part becomes a response header under the given code, with its value expected under
        // the /ctx prefix.
        this.startWith(variant("/doc", null, null, "<header><code>300</code>"
                + "<part><name>Link</name><value>/a</value></part>"
                + "<part><name>Alternate</name><value>/b</value></part></header>"));
        String response = this.get("/doc");
        assertEquals(300, status(response));
        assertEquals(Arrays.asList("/ctx/a"), headers(response, "Link"));
        assertEquals(Arrays.asList("/ctx/b"), headers(response, "Alternate"));
    }

    @Test
    public void redirectAndLaterHeaderKeepTheirOwnCodes() throws Exception {
        // Both requests go to one server in turn, and each reply must carry its own variant's code
        // whatever was answered before.
        this.startWith(variant("/r", null, null, "<redirect><code>301</code><location>/x</location></redirect>"),
                variant("/h", null, null, "<header><code>300</code></header>"));
        assertEquals(301, status(this.get("/r")));
        assertEquals(300, status(this.get("/h")));
    }

    @Test
    public void failsWith406() throws Exception {
        this.startWith(variant("/doc", "*/*", null, "<fail/>"));
        assertEquals(406, status(this.get("/doc", "Accept: image/png")));
    }

    @Test
    public void passesThroughWithAWarning() throws Exception {
        // Four requests pass through untouched: no urlPattern matches /other, no variant type
        // matches image/png, "garbage" has no slash, and q=abc cannot be read. Four warnings are
        // expected in all.
        this.startWith(variant("/doc", "text/html", "en", forward("/en")),
                variant("/doc", "text/html", "fr", forward("/fr")));
        assertEquals("served /other", body(this.get("/other", "Accept: text/html")));
        assertEquals("served /doc", body(this.get("/doc", "Accept: image/png")));
        assertEquals("served /doc", body(this.get("/doc", "Accept: garbage")));
        assertEquals("served /doc", body(this.get("/doc", "Accept: text/html", "Accept-Language: en;q=abc")));
        assertEquals(4, this.warnings.size());
    }

    /**
     * A source that reads the variants from the <code>variants</code> init parameter.
     */
    public static class ParameterVariantSource implements ConfigurableVariantSource {

        /**
         * Delegates parsing to a BaseVariantXMLSource that is fed the XML text from the
         * configuration map.
         */
        private final BaseVariantXMLSource source = new BaseVariantXMLSource();

        @Override
        public void configureSource(Map<String, String> configuration) {
            // The "variants" init parameter given in readsVariantsFromTheConfiguredSource is read
            // here under the same key; getBytes uses the platform's default charset.
            this.source.setInputStream(new ByteArrayInputStream(configuration.get("variants").getBytes()));
        }

        @Override
        public List<Variant> getVariants() throws VariantSourceException {
            return this.source.getVariants();
        }
    }

    @Test
    public void readsVariantsFromTheConfiguredSource() throws Exception {
        // Tries three configurations in turn: a webapp resource with a named SAX handler class, a
        // file path, and a custom source class. The server is stopped each time before start
        // replaces it.
        this.start("xmlInputResource", "/WEB-INF/variants.xml",
                "saxHandlerClass", VariantXMLParser.class.getName());
        assertEquals(Arrays.asList("/ctx/page"), headers(this.get("/old/page"), "Location"));
        this.server.stop();

        // The temporary file is deleted when the JVM exits.
        File file = File.createTempFile("variants", ".xml");
        file.deleteOnExit();
        Files.write(file.toPath(), variants(variant("/doc", null, null, forward("/file"))).getBytes());
        this.start("xmlInputFile", file.getPath());
        assertEquals("served /file", body(this.get("/doc")));
        this.server.stop();

        this.start("variantSource", ParameterVariantSource.class.getName(),
                "variants", variants(variant("/doc", null, null, forward("/map"))));
        assertEquals("served /map", body(this.get("/doc")));
        // A repeat request must give the same forward, so the variants have to outlast the first
        // request.
        assertEquals("served /map", body(this.get("/doc")));
    }

    @Test
    public void unconfiguredFilterFailsEveryRequest() throws Exception {
        // With no init parameters at all, each request gets a 500 whose body names the
        // misconfiguration.
        this.start();
        String response = this.get("/doc");
        assertEquals(500, status(response));
        assertTrue(response.contains("Filter not correctly configured"));
        this.server.stop();

        // Naming a class that is not a variant source gives a 500 even though valid inline XML is
        // also set.
        this.start("variantSource", String.class.getName(), "xmlInputString", variants());
        assertEquals(500, status(this.get("/doc")));
    }

    @Test
    public void rejectsAVariantsFileThatDoesNotFitTheSchema() throws Exception {
        // The variant has no urlPattern; the request fails with 500, and a warning carries a
        // SAXParseException as the cause of its thrown exception.
        this.start("xmlInputString", variants("<variant><output><fail/></output></variant>"));
        assertEquals(500, status(this.get("/doc")));
        boolean parseErrorLogged = false;
        for (LogRecord record : this.warnings) {
            // Records logged without a throwable have getThrown() null; the |= keeps the flag true
            // once any record matches.
            parseErrorLogged |= record.getThrown() != null && record.getThrown().getCause() instanceof SAXParseException;
        }
        assertTrue(parseErrorLogged);
    }
}
