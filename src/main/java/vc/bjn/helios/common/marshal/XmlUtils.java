package vc.bjn.helios.common.marshal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * XML helpers.
 */
public final class XmlUtils {

    /**
     * The prefix that stands for the document's own namespace in namespace-aware queries.
     */
    public static final String DOCUMENT_NAMESPACE_PREFIX = "t";

    private XmlUtils() {
    }

    /**
     * Evaluates an XPath query against a document and returns the matching nodes in document
     * order.
     *
     * @param document       the document to query
     * @param xpathQuery     the query
     * @param namespaceAware when true, the prefix {@code t:} in the query stands for the namespace of
     *                       the document element (paths without a prefix still match elements in no
     *                       namespace); when false, the query is evaluated with no prefixes bound
     * @return the matching nodes, empty when there are none
     * @throws IllegalArgumentException when the query is not valid XPath
     */
    public static List<Node> findNodesByXPath(Document document, String xpathQuery, boolean namespaceAware) {
        // XPath objects are not thread-safe, so each call creates its own.
        XPath xpath = XPathFactory.newInstance().newXPath();
        if (namespaceAware) {
            Element root = document.getDocumentElement();
            // An empty document or a root without a namespace yields the null namespace URI, never
            // null, which getPrefix relies on.
            String namespace = root == null ? null : root.getNamespaceURI();
            xpath.setNamespaceContext(new DocumentNamespaceContext(
                    namespace == null ? XMLConstants.NULL_NS_URI : namespace));
        }
        NodeList nodeList;
        try {
            // Relative queries start at the document node, so their first step names the root
            // element.
            nodeList = (NodeList) xpath.evaluate(xpathQuery, document, XPathConstants.NODESET);
        } catch (XPathExpressionException e) {
            throw new IllegalArgumentException("Invalid XPath query " + xpathQuery, e);
        }
        List<Node> nodes = new ArrayList<>(nodeList.getLength());
        for (int i = 0; i < nodeList.getLength(); i++) {
            nodes.add(nodeList.item(i));
        }
        return nodes;
    }

    /**
     * Binds the one prefix {@link #DOCUMENT_NAMESPACE_PREFIX} to the given namespace.
     */
    private static final class DocumentNamespaceContext implements NamespaceContext {
        private final String namespace;

        private DocumentNamespaceContext(String namespace) {
            this.namespace = namespace;
        }

        @Override
        public String getNamespaceURI(String prefix) {
            // Every other prefix, including the empty one, maps to no namespace.
            return DOCUMENT_NAMESPACE_PREFIX.equals(prefix) ? namespace : XMLConstants.NULL_NS_URI;
        }

        @Override
        public String getPrefix(String namespaceURI) {
            // The namespace is never null here, because the caller replaces null with the null
            // namespace URI.
            return namespace.equals(namespaceURI) ? DOCUMENT_NAMESPACE_PREFIX : null;
        }

        @Override
        public Iterator<String> getPrefixes(String namespaceURI) {
            String prefix = getPrefix(namespaceURI);
            // A namespace has at most one prefix: t, or none.
            return prefix == null ? Collections.<String>emptyIterator()
                    : Collections.singletonList(prefix).iterator();
        }
    }
}
