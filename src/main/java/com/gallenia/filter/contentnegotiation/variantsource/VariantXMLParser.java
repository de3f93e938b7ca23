/*
 * SAX handler that builds Variant objects, with their Output, Header, Redirect and HeaderPart
 * children, from a variants document. startElement creates the object for each opening tag and
 * pushes a fresh text buffer. characters appends text to the current buffer. endElement stores
 * that text, or the finished child object, on its parent and then pops the buffer. The
 * current-object fields are shared across these callbacks, so elements must nest as variants,
 * variant, output, then header or redirect, then part.
 */
package com.gallenia.filter.contentnegotiation.variantsource;

import com.gallenia.filter.contentnegotiation.parser.Header;
import com.gallenia.filter.contentnegotiation.parser.HeaderPart;
import com.gallenia.filter.contentnegotiation.parser.Output;
import com.gallenia.filter.contentnegotiation.parser.Redirect;
import com.gallenia.filter.contentnegotiation.parser.Variant;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import javax.xml.XMLConstants;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class VariantXMLParser extends VariantSAXHandler {

    /*
     * SAX variables
     */
    private Stack<StringBuilder> elementCharacterData = new Stack<StringBuilder>();
    /**
     * This stays null until a variants element opens.
     */
    private List<Variant> variants;

    /*
     * Build variables
     */
    private Variant currentVariant;
    private Output currentOutput;
    private Header currentHeader;
    private Redirect currentRedirect;
    private HeaderPart currentHeaderPart;
    /**
     * Holds the buffer of the innermost open element. After an end tag it switches back to the
     * parent's buffer.
     */
    private StringBuilder tempString;
    private List<HeaderPart> currentHeaderParts;

    /**
     * Matching is done on the qualified name, so prefixed element names are ignored.
     */
    @Override
    public void startElement(final String uri, final String localName, final String elementName,
            final Attributes attributes) throws SAXException {
        // Giving each element its own buffer keeps a child's text out of its parent's text.
        tempString = new StringBuilder(50);
        elementCharacterData.push(tempString);
        if ("variants".equals(elementName)) {
            variants = new ArrayList<Variant>();
        } else if ("variant".equals(elementName)) {
            currentVariant = new Variant();
        } else if ("output".equals(elementName)) {
            currentOutput = new Output();
        } else if ("header".equals(elementName)) {
            currentHeader = new Header();
            currentHeaderParts = new ArrayList<HeaderPart>();
        } else if ("redirect".equals(elementName)) {
            currentRedirect = new Redirect();
        } else if ("fail".equals(elementName)) {
            // An output element must already be open, or currentOutput is null or belongs to an
            // earlier output.
            currentOutput.setFail(true);
        } else if ("part".equals(elementName)) {
            currentHeaderPart = new HeaderPart();
        }
    }

    @Override
    public void endElement(final String uri, final String localName,
            final String qualifiedName) throws SAXException {
        if ("variant".equals(qualifiedName)) {
            // A variant only lands in the list if it sits inside a variants element.
            variants.add(currentVariant);
        } else if ("urlPattern".equals(qualifiedName)) {
            currentVariant.setUrlPattern(tempString.toString());
        } else if ("content-type".equals(qualifiedName)) {
            currentVariant.setContentType(tempString.toString());
        } else if ("language".equals(qualifiedName)) {
            currentVariant.setLanguage(tempString.toString());
        } else if ("output".equals(qualifiedName)) {
            currentVariant.setOutput(currentOutput);
        } else if ("forward".equals(qualifiedName)) {
            currentOutput.setForward(tempString.toString());
        } else if ("redirect".equals(qualifiedName)) {
            currentOutput.setRedirect(currentRedirect);
            // Clearing the redirect sends later code elements to the header instead.
            currentRedirect = null;
        } else if ("header".equals(qualifiedName)) {
            // The parts list is replaced at each header start, so each header holds only its own
            // parts.
            currentHeader.setPart(currentHeaderParts);
            currentOutput.setHeader(currentHeader);
        } else if ("fail".equals(qualifiedName)) {
            currentOutput.setFail(true);
        } else if ("part".equals(qualifiedName)) {
            currentHeaderParts.add(currentHeaderPart);
        } else if ("code".equals(qualifiedName)) {
            // Integer.parseInt rejects text with surrounding whitespace, so a code such as " 302"
            // fails the whole parse.
            final int code = Integer.parseInt(tempString.toString());
            // For example, a code of 302 inside redirect sets the redirect code. After the
            // redirect closes, a code of 406 inside header sets the header code, because
            // currentHeader is never cleared.
            if (currentRedirect != null) {
                currentRedirect.setCode(code);
            } else if (currentHeader != null) {
                currentHeader.setCode(code);
            }
        } else if ("location".equals(qualifiedName)) {
            currentRedirect.setLocation(tempString.toString());
        } else if ("name".equals(qualifiedName)) {
            currentHeaderPart.setName(tempString.toString());
        } else if ("value".equals(qualifiedName)) {
            currentHeaderPart.setValue(tempString.toString());
        }

        // Popping and then peeking restores the parent's buffer. After the root element closes,
        // the stack is empty and tempString keeps the root's buffer.
        elementCharacterData.pop();
        if (!elementCharacterData.isEmpty()) {
            tempString = elementCharacterData.peek();
        }
    }

    @Override
    public void characters(final char characters[], final int start, final int length) {
        // The parser may split one run of text across several calls, so text is appended rather
        // than replaced.
        tempString.append(new String(characters, start, length));
    }

    @Override
    public List<Variant> getVariants() {
        return variants;
    }

    /**
     * These three handlers rethrow, so even a warning stops the parse.
     */
    @Override
    public void error(final SAXParseException exception) throws SAXParseException {
        throw exception;
    }

    @Override
    public void fatalError(final SAXParseException exception) throws SAXParseException {
        throw exception;
    }

    @Override
    public void warning(final SAXParseException exception) throws SAXParseException {
        throw exception;
    }

    @Override
    public Schema getSchema() throws NoSchemaException {
        try {
            // The schema is loaded from the root of the classpath.
            final InputStream inputStream = VariantXMLParser.class.getResourceAsStream("/negotiation.xsd");
            final StreamSource source = new StreamSource(inputStream);
            final SchemaFactory schemaFactory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
            // If the schema cannot be read or parsed, the resulting SAXException becomes
            // NoSchemaException, and the document is then parsed without validation.
            return schemaFactory.newSchema(source);
        } catch (SAXException exception) {
            throw new NoSchemaException(exception);
        }
    }

}
