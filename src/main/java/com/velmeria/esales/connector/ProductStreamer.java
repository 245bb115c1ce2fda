/*
 * Streams products from a GET on the products selection endpoint, one product at a time.
 * iterator() closes any earlier iterator, sends the request through the cluster's load balancer,
 * and wraps the response body in a ProductStreamIterator. The iterator parses with an XmlScanner
 * and keeps one product ahead: nextProduct holds an already parsed product, and next() returns it
 * and parses the following one. When the products element ends, the iterator closes its scanner
 * and stream on its own. toList drains one iteration and closes the streamer.
 */
package com.velmeria.esales.connector;

import com.velmeria.util.http.Method;
import com.velmeria.util.http.Request;
import com.velmeria.util.http.Response;
import com.velmeria.util.io.IOUtils;
import com.velmeria.util.xml.Attribute;
import com.velmeria.util.xml.FormatException;
import com.velmeria.util.xml.SourceException;
import com.velmeria.util.xml.XmlScanner;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * Acts as a streaming parser for products retrieved from the ESales server.
 * When iterating over the object it will return an iterator that streams
 * products from the server one by one. The streamer is AutoCloseable so make
 * sure to close it when done iterating.
 * This class can also generate a list directly. In this case the export will
 * do the iteration for you.
 *
 */
public class ProductStreamer implements Iterable<Result.Product>, AutoCloseable {
    // The cluster to export from
    private final AbstractCluster cluster;

    // The filter to use
    private final String filter;

    // The presentation attributes that will be exported for each product
    private final String presentationAttributes;

    // The last iterator that was created.
    private ProductStreamIterator lastIterator = null;

    /**
     * Creates the product streamer with the arguments for the selection
     * @param cluster The cluster that this should export from
     * @param filter The filter that selects the products.
     * @param presentationAttributes The attributes to include in the presentation.
     */
    ProductStreamer(AbstractCluster cluster, String filter, String presentationAttributes) {
        this.cluster = cluster;
        this.filter  = filter;
        this.presentationAttributes = presentationAttributes;
    }

    /**
     * Starts a new run from the server and returns the response body closing input stream.
     * @return input stream for the xml data
     */
    InputStream getProductsAsXml() throws IOException {
        // Only non-null selection values are sent, so a null filter or attribute list leaves that
        // argument out of the request.
        Map<String, String> args = new HashMap<>();

        if (filter != null)
            args.put("filter", filter);

        if (presentationAttributes != null)
            args.put("presentation_attributes", presentationAttributes);

        // The connect timeout and the export timeout both come from the cluster's timeout
        // settings.
        Request req = Request.requestWithArguments(
                Method.GET,
                "/esales/products/selection",
                args,
                cluster.timeouts().connect,
                cluster.timeouts().export);

        Response res = cluster.loadBalancer().send("", req);
        // The returned stream is owned by the caller; here the iterator closes it.
        return res.bodyAsResponseClosingStream();
    }

    /**
     * Starts an export session and return an iterator
     * @return An iterator
     */
    @Override
    public Iterator<Result.Product> iterator() {
        try {
            // Only the latest iterator is tracked, so it is closed before a new one replaces it;
            // starting a new iteration ends the previous one and sends a fresh request. An
            // IOException is rethrown unchecked because iterator() cannot declare checked
            // exceptions.
            close();
            lastIterator = new ProductStreamIterator(getProductsAsXml());
            return lastIterator;
        } catch (IOException e) {
            throw new InterruptedIterationException("Could not create iterator", e);
        }
    }

    public List<Result.Product> toList() {
        // We want to generate a list so we create a new array and add elements to it.
        ArrayList<Result.Product> list = new ArrayList<>();
        // try-with-resources on this closes the streamer's latest iterator after the loop, even if
        // iteration throws.
        try (ProductStreamer productStreamer = this) {
            for (Result.Product product : productStreamer) {
                list.add(product);
            }
            return list;
        }
    }

    /**
     * This will close the stream
     */
    @Override
    public void close() {
        // Does nothing before the first iteration; calling it again is harmless because the
        // iterator's close returns early once closed.
        if (lastIterator != null) {
            lastIterator.close();
        }
    }

    /**
     * This class is a streaming parser for the products endpoint.
     * This will stream the products one by one as they are parsed.
     */
    private static class ProductStreamIterator implements Iterator<Result.Product>, AutoCloseable {
        // Keeps track of whether the iterator has been closed
        private       boolean closed = false;

        // The underlying scanner for the parser
        private final XmlScanner xmlScanner;

        // The input stream that we can close.
        private final Closeable inputStreamCloser;

        // The next product to be returned when calling next()
        private Result.Product nextProduct = null;

        /**
         * Constructs a new streaming iterator that will start parsing from the
         * given inputStream
         * @param inputStream The stream to parse
         */
        ProductStreamIterator(InputStream inputStream) {
            // Reads past the opening products tag and parses the first product ahead of time, so
            // hasNext() is correct before the first next(); a document that does not start with
            // products fails here, and the stream is then closed, since no iterator holds it.
            try {
                xmlScanner = new XmlScanner(inputStream);
                inputStreamCloser = inputStream;
                // Initialize the iterator by finding the first product; the returned null is discarded
                if (xmlScanner.startTag("products")) {
                    parseNextReturnCurrent();
                } else {
                    throw new InterruptedIterationException("Expected products tag at the beginning of the document.");
                }
            } catch (SourceException e) {
                IOUtils.closeQuietly(inputStream);
                throw new InterruptedIterationException("Could not create iterator.", e);
            } catch (RuntimeException e) {
                IOUtils.closeQuietly(inputStream);
                throw e;
            }
        }

        @Override
        public boolean hasNext() {
            // If the iterator is closed there is nothing to iterate here
            return nextProduct != null;
        }

        @Override
        public Result.Product next() {
            // Per the Iterator contract, next() past the end throws NoSuchElementException instead
            // of returning null.
            if (!hasNext()) throw new NoSuchElementException();
            try {
                return parseNextReturnCurrent();
            } catch (FormatException|SourceException e) {
                // A parse error closes the scanner and stream first, so a failed iteration does
                // not keep the connection open.
                close();
                // Wrap the original exception and throw so that the user can catch it.
                throw new InterruptedIterationException(e);
            }
        }

        /**
         * Parses the next product in the stream and returns the current
         * associated product.
         * When this method returns, the @link XmlScanner will be right
         * after the &lt;/product&gt; closing tag.
         */
        private Result.Product parseNextReturnCurrent() throws SourceException {
            // One-ahead example with products A and B: the constructor parses A and discards the
            // returned null; the first next() returns A and parses B; the second returns B, finds
            // no further product, consumes the closing products tag, sets nextProduct to null and
            // closes, so hasNext() becomes false.
            Result.Product currProduct = nextProduct;
            if (xmlScanner.startTag("product")) {
                nextProduct = parseProduct();
            } else {
                xmlScanner.endTag("products");
                nextProduct = null;
                close();
            }
            return currProduct;

        }

        /**
         * Parses a single product.
         * @return The parsed product
         */
        private Result.Product parseProduct() throws SourceException {
            Result.Product product = new Result.Product();

            // Each child element of product becomes one attribute, until startTag() returns null.
            String name = xmlScanner.startTag();
            while (name != null) {
                // The category flag is checked before the name, so an element marked as a category
                // is parsed as a category list even if it is named variants.
                if (scanForCategoryAttribute()) {
                    List<Result.CategoryData> list = parseCategoryList();
                    product.addCategoryReferenceAttribute(name, list);
                } else if (name.equals("variants")) {
                    while (xmlScanner.startTag("variant")) {
                        product.addVariant(parseVariant());
                        xmlScanner.endTag("variant");
                    }
                } else { // Not a category
                    // A plain attribute keeps the element's text content as its value.
                    product.addAttribute(name, xmlScanner.characters().toString());
                }
                xmlScanner.endTag(name);
                name = xmlScanner.startTag();
            }
            xmlScanner.endTag("product");
            return product;
        }

        /**
         * Parses a list of categories. When returning, the scanner will be
         * after the last &lt;/category&gt; tag. If the list is empty,
         * the scanner will be where it was on calling.
         * @return The list of parsed categories
         */
        private List<Result.CategoryData> parseCategoryList() throws SourceException {
            ArrayList<Result.CategoryData> list = new ArrayList<>();
            while (xmlScanner.startTag("category")) {
                list.add(parseCategory());
                xmlScanner.endTag("category");
            }
            return list;
        }

        /**
         * Parses a single category. When returning, the scanner will be
         * before the &lt;/category&gt; tag.
         * @return The category
         */
        private Result.CategoryData parseCategory() throws SourceException {
            // The category element's own attributes are read first; unknown names are skipped and
            // missing ones stay null.
            Attribute attribute = xmlScanner.attribute();
            String key = null, parentKey = null, tree = null;
            while (attribute != null) {
                if ("key".equals(attribute.name())) {
                    key = attribute.value().toString();
                } else if ("parent".equals(attribute.name())) {
                    parentKey = attribute.value().toString();
                } else if ("tree".equals(attribute.name())) {
                    tree = attribute.value().toString();
                }
                attribute = xmlScanner.attribute();
            }

            // The second constructor argument is always null here.
            Result.CategoryData category = new Result.CategoryData(key, null, parentKey, tree);
            String name = xmlScanner.startTag();
            while (name != null) {
                // An attributes child holds nested named attributes, each taken from its text; any
                // other child becomes a special attribute.
                if ("attributes".equals(name)) {
                    String attrName = xmlScanner.startTag();
                    while (attrName != null) {
                        category.addAttribute(attrName, xmlScanner.characters().toString());
                        xmlScanner.endTag(attrName);
                        attrName = xmlScanner.startTag();
                    }
                } else {
                    category.addSpecialAttribute(name, xmlScanner.characters().toString());
                }
                xmlScanner.endTag(name);
                name = xmlScanner.startTag();
            }
            return category;
        }

        /**
         * Checks whether the current element contains a category attribute.
         * @return If the element contains a category attribute
         */
        private boolean scanForCategoryAttribute() {
            // Reading attributes consumes them from the current element and stops at the first
            // category flag. Only the exact value "true" counts, so any other value is treated as
            // a plain attribute.
            Attribute attribute = xmlScanner.attribute();
            while (attribute != null) {
                // If the attribute declares that it is a category we should parse it as a category.
                if ("category".equals(attribute.name()) && "true".equals(attribute.value())) {
                    return true;
                }
                attribute = xmlScanner.attribute();
            }
            return false;
        }

        /**
         * Parses a single variant. This will leave the scanner before the closing
         * &lt;/variant&gt; tag on return.
         * @return The parsed variant
         */
        private Result.Variant parseVariant() throws SourceException {
            // Parsed like a product, except that a variant has no nested variants element.
            Result.Variant variant = new Result.Variant();

            String name = xmlScanner.startTag();
            while (name != null) {
                if (scanForCategoryAttribute()) {
                    List<Result.CategoryData> list = parseCategoryList();
                    variant.addCategoryReferenceAttribute(name, list);
                } else {
                    // Not a category, just add the attribute
                    variant.addAttribute(name, xmlScanner.characters().toString());
                }
                xmlScanner.endTag(name);
                name = xmlScanner.startTag();
            }
            return variant;
        }


        @Override
        public void remove() { throw new UnsupportedOperationException(); }

        @Override
        public void close() {
            // close runs at the end of the stream, after parse errors, and from the streamer's
            // close, so the flag keeps the second and later calls from doing anything.
            if (closed) return;
            closed = true;
            // The scanner and the stream are closed in separate try blocks, so a failure on the
            // first does not stop the second.
            try {
                xmlScanner.close();
            } catch (SourceException ignored) { }
            try {
                inputStreamCloser.close();
            } catch (IOException ignored) { }

        }

    }
}
