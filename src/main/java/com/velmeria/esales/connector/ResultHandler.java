/*
 * SAX content handlers that turn a search-response XML document into typed Result objects, with
 * one handler class per response function, chosen by getResultHandler. Each handler receives
 * start, characters and end events and tracks its position with nullable "current" fields. It
 * opens a StringBuilder only for elements whose text it keeps. When such an element ends, the
 * buffered text becomes a field or attribute of the open item, and the item joins the result when
 * its own element closes. getResult returns what was built, and stays null if the element that
 * creates the result never appeared. ProductHandler and CategoryListHandler pass category elements
 * to a CategoryDataHandler, and AdHandler passes each nested product list to a ProductHandler.
 */
package com.velmeria.esales.connector;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Subclasses override only the SAX callbacks they need, and DefaultHandler's no-op defaults cover
 * the rest. getResult is meant to be read once the parser has delivered the whole document.
 */
abstract class ResultHandler<T extends Result> extends DefaultHandler {
    /**
     * Attribute name read from product, variant, completion, correction, value, phrase, ad and
     * category elements. Attributes.getValue gives null when the attribute is absent, so a missing
     * ticket is stored as null.
     */
    private static final String TICKET = "ticket";
    abstract T getResult();
    
    /**
     * Returns a new handler on every call, because each handler keeps per-document parse state in
     * its fields. An unknown name such as "foo" throws IllegalArgumentException, and a null name
     * makes the string switch throw NullPointerException.
     */
    static ResultHandler<?> getResultHandler(String function) throws IllegalArgumentException {
        switch (function) {
            case "count":           return new CountHandler();
            case "products":        return new ProductHandler();
            case "completions":     return new CompletionHandler();
            case "corrections":     return new CorrectionHandler();
            case "values":          return new ValuesHandler();
            case "phrases":         return new PhrasesHandler();
            case "ads":             return new AdHandler();
            case "category_tree":   return new CategoryTreeHandler();
            case "category_list":   return new CategoryListHandler();
            default:                throw new IllegalArgumentException("No result definition exists for function: " + function);
        }
    }

    /**
     * Keeps the integer text of a no_of_products or no_of_values element. If several appear, the
     * last one wins, because each end creates a fresh Count.
     */
    private static class CountHandler extends ResultHandler<Result.Count> {
        private static final String NO_OF_PRODUCTS = "no_of_products";
        private static final String NO_OF_VALUES = "no_of_values";

        private Result.Count result;
        private StringBuilder buffer;

        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
            if (qName.equals(NO_OF_PRODUCTS) || qName.equals(NO_OF_VALUES)) {
                // Opening the buffer here is what enables text capture; characters outside these
                // elements are dropped while buffer is null.
                buffer = new StringBuilder();
            }
        }

        public void endElement(String uri, String localName, String qName)  throws SAXException {
            if (qName.equals(NO_OF_PRODUCTS) || qName.equals(NO_OF_VALUES)) {
                // For example, <no_of_products>42</no_of_products> gives count 42, while
                // surrounding whitespace such as " 42 " makes Integer.parseInt fail and aborts the
                // parse.
                result = new Result.Count();
                result.setCount(parseCount(buffer.toString()));
                buffer = null;
            }
        }

        /**
         * Wraps NumberFormatException in SAXException, so a bad count surfaces through the parser
         * along with the offending text.
         */
        private int parseCount(String cnt) throws SAXException {
            try {
                return Integer.parseInt(cnt);
            } catch (NumberFormatException e) {
                throw new SAXException("Unable to parse count, not a number: " + cnt, e);
            }
        }

        public void characters(char[] ch, int start, int length) throws SAXException {
            if (buffer != null) {
                buffer.append(ch, start, length);
            }
        }

        Result.Count getResult() {
            return result;
        }
    }

    /**
     * Builds Products from <products>/<product> elements, including nested variants and
     * category-reference attributes, as a state machine driven by which "current" fields are
     * non-null.
     */
    private static class ProductHandler extends ResultHandler<Result.Products> {
        private static final String PRODUCTS = "products";
        private static final String PRODUCT = "product";
        private static final String VARIANTS = "variants";
        private static final String VARIANT = "variant";

        /**
         * A single delegate reused for every category-reference element in the document; its state
         * returns to "between categories" after each </category>.
         */
        private final CategoryDataHandler categoryHandler = new CategoryDataHandler();
        private Result.Products products;
        private Result.Product currentProduct;
        /**
         * Set between <variants> and </variants>; <variant> only opens a variant while this is
         * true.
         */
        private boolean inVariants = false;
        private Result.Variant currentVariant;
        /**
         * Name of the element inside a product or variant that carries category="true". While it
         * is set, every nested event goes to categoryHandler, and currentCategoryList collects the
         * finished categories.
         */
        private String currentCategoryReference  = null;
        private List<Result.CategoryData> currentCategoryList = new ArrayList<>();

        private StringBuilder buffer;

        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
            // Elements before <products> are ignored, so the result stays null until that element
            // is seen.
            if (products == null) {
                if (qName.equals(PRODUCTS)) {
                    products = new Result.Products();
                }
            }
            else {
                // Between products, only <product> starts one; any other element is skipped.
                if (currentProduct == null) {
                    if (qName.equals(PRODUCT)) {
                        currentProduct = new Result.Product();
                        currentProduct.setTicket(attributes.getValue(TICKET));
                    }
                }
                else {
                    // The order of these tests matters: delegation comes first, so tags inside a
                    // category-reference element are never taken as variants or plain attributes.
                    if (currentCategoryReference != null) {                        
                        categoryHandler.startElement(qName, attributes, currentCategoryReference);                        
                    }
                    else if (qName.equals(VARIANTS)) {
                        inVariants = true;
                    }
                    else if ("true".equals(attributes.getValue("category"))) {
                        currentCategoryReference = qName;
                    }
                    else if (inVariants && qName.equals(VARIANT)) {
                        currentVariant = new Result.Variant();
                        currentVariant.setTicket(attributes.getValue(TICKET));
                    }
                    else {
                        // Any other child is treated as a plain attribute, named by its tag, whose
                        // text is gathered until it ends.
                        buffer = new StringBuilder();
                    }
                }
            }
        }

        public void endElement(String uri, String localName, String qName) throws SAXException {
            if (currentProduct != null) {
                if (currentCategoryReference != null) {
                    // If the delegate is already between categories when an end arrives, this end
                    // closes the reference element itself. The collected categories then go to the
                    // open variant if there is one, otherwise to the product.
                    if (categoryHandler.betweenCategories()) {
                        if (currentVariant != null) {
                            currentVariant.addCategoryReferenceAttribute(currentCategoryReference, currentCategoryList);
                        }
                        else {
                            currentProduct.addCategoryReferenceAttribute(currentCategoryReference, currentCategoryList);
                        }
                        currentCategoryReference = null;
                        // Emptied so the next reference element starts with no categories.
                        currentCategoryList.clear();
                    }
                    else {
                        // Forwarded first; after a </category> the delegate is back between
                        // categories and its result holds that finished category.
                        categoryHandler.endElement(qName);                       
                        if (categoryHandler.betweenCategories() && categoryHandler.getResult() != null) {
                            currentCategoryList.add(categoryHandler.getResult());
                        }
                    }                    
                }
                else if (buffer != null) {
                    // Text read inside an open variant belongs to the variant, not to the
                    // enclosing product.
                    if (currentVariant != null) {
                        currentVariant.addAttribute(qName, buffer.toString());
                    }
                    else {
                        currentProduct.addAttribute(qName, buffer.toString());
                    }
                    buffer = null;
                }
                else if (inVariants && qName.equals(VARIANT)) {
                    // currentVariant is cleared so that later attribute text goes to the product
                    // again.
                    currentProduct.addVariant(currentVariant);
                    currentVariant = null;
                }
                else if (inVariants && qName.equals(VARIANTS)) {
                    inVariants = false; 
                }
                else if (qName.equals(PRODUCT)) {
                    // The product is only added to the result when </product> arrives, after all
                    // its attributes and variants are attached.
                    products.addProduct(currentProduct);
                    currentProduct = null;
                }
            }
        }

        public void characters(char[] ch, int start, int length) throws SAXException {
            // While inside a reference element, text goes to the delegate and never to this
            // handler's own buffer.
            if (currentCategoryReference != null) {
                categoryHandler.characters(ch, start, length);
            }
            else if (buffer != null) {
                buffer.append(ch, start, length);
            }
        }

        Result.Products getResult() {
            return products;
        }

    }

    
    
    /**
     * Collects a flat list of <category> elements inside <category_list>. Each one is parsed by
     * CategoryDataHandler with no reference name, so its tree comes only from its tree attribute.
     */
    static class CategoryListHandler extends ResultHandler < Result.CategoryList> {
        private static final String CATEGORY_LIST = "category_list";
        /**
         * Also read by CategoryDataHandler to recognise where a category starts and ends.
         */
        protected static final String CATEGORY = "category";

        private final CategoryDataHandler categoryHandler = new CategoryDataHandler();
        private Result.CategoryList categoryList;

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
            // Once the list exists, every start is forwarded, including each <category>; any other
            // top-level element makes the delegate throw.
            if (categoryList != null){
                categoryHandler.startElement(qName, attributes, null);                
            }
            else if (qName.equals(CATEGORY_LIST)) {
                categoryList = new Result.CategoryList();
            }
        }
            
        @Override 
        public void endElement(String uri, String localName, String qName) throws SAXException{
            if (categoryList != null) {
                categoryHandler.endElement(qName);                    
                // A category is complete when the delegate is between categories and the closing
                // tag is category. The closing </category_list> is forwarded as well, but the
                // delegate ignores it while no category is open.
                if (categoryHandler.betweenCategories() && (qName.equals(CATEGORY))) {
                    if (categoryHandler.getResult() != null) {
                        categoryList.add(categoryHandler.getResult());
                    }
                }    
            }                
        }

        public void characters(char[] ch, int start, int length) throws SAXException {
            // Forwarded unconditionally, because the delegate drops text whenever it has no buffer
            // open.
            categoryHandler.characters(ch, start, length);
        }

        Result.CategoryList getResult() {
            return categoryList;
        }
    }
    
    
    
    
    /**
     * Not a SAX handler itself; its owner calls it with tag names and attributes. currentCategory
     * is non-null while a category is open, and result keeps the last completed category until the
     * next one closes.
     */
    static class CategoryDataHandler  {
        private  Result.CategoryData currentCategory;
        private  Result.CategoryData result;
        private StringBuilder buffer;
        private  boolean inAttributes;        
        
        
        public void startElement(String qName, Attributes attributes, String categoryReference) throws SAXException{
            if (currentCategory == null){
                // The first element it sees must be <category>; anything else raises
                // SAXParseException with no locator.
                if (!qName.equals(CategoryListHandler.CATEGORY)) {
                    throw new SAXParseException("Malformed xml for Category: only <category> element is allowed inside a <subcategories> element, or as the first element of the xml.", null);
                }                    
                // The tree attribute takes precedence, and the reference element's name is the
                // fallback. For example, <brand category="true"><category key="k"> with no tree
                // attribute gives tree "brand".
                String tree = attributes.getValue(CategoryTreeHandler.TREE);
                if (tree == null) {
                    tree = categoryReference;
                }
                currentCategory = new Result.CategoryData(attributes.getValue(CategoryTreeHandler.KEY),
                                                            attributes.getValue(TICKET), 
                                                            attributes.getValue(CategoryTreeHandler.PARENT), tree);
            }
            else if (qName.equals(CategoryTreeHandler.ATTRIBUTES)) {
                // Leaf elements read between <attributes> and </attributes> become ordinary
                // attributes rather than special ones.
                inAttributes = true;
            }
            else {
                // Any other child element of the open category is a leaf whose text is buffered
                // until it ends.
                buffer = new StringBuilder();
            }
        }
        
        public void endElement(String qName) throws SAXException{
            if (currentCategory != null) {
                // A leaf closes: its text becomes an attribute inside <attributes>, otherwise a
                // special attribute; the buffer is then reset so the next end is not taken as a
                // leaf.
                if (buffer != null) {
                    if (inAttributes) {
                        currentCategory.addAttribute(qName, buffer.toString());
                    }
                    else {
                        currentCategory.addSpecialAttribute(qName, buffer.toString());
                    }
                    buffer = null;
                }
                else if (qName.equals(CategoryTreeHandler.ATTRIBUTES)) {
                    inAttributes = false;
                }
                else if (qName.equals(CategoryListHandler.CATEGORY)) {
                    // Moving the category to result and nulling currentCategory is what makes
                    // betweenCategories report true to the owner.
                    result = currentCategory;
                    currentCategory = null;
                }
            }
        }

        public void characters (char[] ch, int start, int length) throws SAXException{
            if (buffer != null) {
                buffer.append(ch, start, length);
            }
        }

        Result.CategoryData getResult() {
            return result;
        }

        public boolean betweenCategories() {
            return currentCategory == null;
        }
    }

    
    /**
     * Builds a tree of CategoryNode objects from nested <category> and <subcategories> elements
     * and returns its root.
     */
    static class CategoryTreeHandler extends ResultHandler< Result.CategoryNode> {
        static final String CATEGORY = "category";
        static final String ATTRIBUTES = "attributes";
        static final String KEY = "key";
        static final String PARENT = "parent";
        static final String TREE = "tree";
        static final String SUBCATEGORIES = "subcategories";
        

        /**
         * The first top-level category; getResult returns it, or null if none was seen.
         */
        private  Result.CategoryNode currentRootCategory;
        private  Result.CategoryNode currentCategory;
        private StringBuilder buffer;
        private  boolean inAttributes;
        // true = inside subcategory
        private Stack<Boolean> inSubcategories = new Stack<>();
        
                
        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException{
            
            // inSubcategories holds one false per open category and one true per open
            // <subcategories>, so a true on top means only <category> may follow. The null test
            // comes first, so peek never runs on the empty stack. For example, <category
            // a><subcategories><category b> pushes false, true, false, and b becomes a child of a.
            if (currentCategory == null || inSubcategories.peek()) {
                if (!qName.equals(CATEGORY)) {
                    throw new SAXParseException("Malformed xml for Category: only <category> element is allowed inside a <subcategories> element, or as the first element of the xml.", null);
                }
                // The node is given the enclosing node as its parent object, alongside the raw
                // parent attribute.
                Result.CategoryNode newCategory = new Result.CategoryNode(attributes.getValue(KEY), 
                                                                          attributes.getValue(TICKET), 
                                                                          currentCategory, attributes.getValue(PARENT));
                if (currentCategory == null) {
                    currentRootCategory = newCategory;
                }
                else {
                    currentCategory.addSubcategory(newCategory);
                }
                // Children directly under a category are leaves or <attributes>, not categories,
                // until a <subcategories> pushes true.
                inSubcategories.push(false);
                currentCategory = newCategory;                
            }
            else if (qName.equals(ATTRIBUTES)) {
                inAttributes = true;
            }
            else if (qName.equals(SUBCATEGORIES)) {
                // Makes the next start event require <category>; any other tag there raises
                // SAXParseException.
                inSubcategories.push(true);
            }
            else if (currentCategory != null) {
                // Any remaining child of a category is a leaf whose text is buffered.
                buffer = new StringBuilder();
            }
        }
        
        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException{
            if (currentCategory != null) {
                if (buffer != null) {                    
                    if (inAttributes) {
                        currentCategory.addAttribute(qName, buffer.toString());
                    }
                    else {
                        currentCategory.addSpecialAttribute(qName, buffer.toString());
                    }
                    buffer = null;
                }
                else if (qName.equals(CATEGORY)) {                                                   
                    // Steps up through getParent and pops the flag pushed when this category
                    // started. In the a/b example, after </category> for b the stack is back to
                    // false, true.
                    currentCategory = currentCategory.getParent();
                    inSubcategories.pop();
                }
                else if (qName.equals(ATTRIBUTES)) {
                    inAttributes = false;
                }
                else if (qName.equals(SUBCATEGORIES)) {
                    // Removes the true pushed by <subcategories>, leaving the enclosing category's
                    // false on top.
                    inSubcategories.pop();
                }                 
            }
        }

        @Override
        public void characters(char[] ch, int start, int length) throws SAXException{
            if (buffer != null) {
                buffer.append(ch, start, length);
            }
        }

        @Override
        Result.CategoryNode getResult() {
            return currentRootCategory;
        }
    }
    
    /**
     * Builds Completions from <values>/<value> elements, reading the text, rank and relevance of
     * each value.
     */
    private static class CompletionHandler extends ResultHandler<Result.Completions> {
        private static final String VALUE = "value";
        private static final String VALUES = "values";
        private static final String TEXT = "text";
        private static final String RANK = "rank";
        private static final String RELEVANCE = "relevance";

        private Result.Completions result;
        private Result.Completion current;
        private StringBuilder buffer;

        Result.Completions getResult() {
            return result;
        }

        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
            if (result == null) {
                // Elements before <values> are ignored, and the result stays null until it
                // appears.
                if (qName.equals(VALUES)) {
                    result = new Result.Completions();
                }
            }
            else {
                if (current == null) {
                    if (qName.equals(VALUE)) {
                        current = new Result.Completion();
                        current.setTicket(attributes.getValue(TICKET));
                    }
                }
                else if (qName.equals(TEXT) || qName.equals(RANK) || qName.equals(RELEVANCE)) {
                    buffer = new StringBuilder();
                }
            }
        }

        public void endElement(String uri, String localName, String qName) throws SAXException {
            if (current != null) {
                if (buffer != null) {
                    switch (qName) {
                        case TEXT:
                            current.setText(buffer.toString());
                            break;
                        case RANK:
                            // A rank such as "3" becomes 3, but "3.5" aborts the parse; a
                            // relevance that cannot be parsed becomes 0.0 instead of failing.
                            current.setRank(parseInt(buffer.toString()));
                            break;
                        case RELEVANCE:
                            current.setRelevance(parseDouble(buffer.toString()));
                            break;
                        default:
                            break;
                    }
                    buffer = null;
                }
                else if (qName.equals(VALUE)) {
                    result.addCompletion(current);
                    current = null;
                }
            }
        }

        public void characters(char[] ch, int start, int length) throws SAXException {
            if (buffer != null) {
                buffer.append(ch, start, length);
            }
        }
    }
    
    /**
     * Builds Corrections using the same element names and parsing rules as CompletionHandler,
     * adding each finished value through addCorrection.
     */
    private static class CorrectionHandler extends ResultHandler<Result.Corrections> {
        private static final String VALUES = "values";
        private static final String VALUE = "value";
        private static final String TEXT = "text";
        private static final String RANK = "rank";
        private static final String RELEVANCE = "relevance";

        private Result.Corrections result;
        private Result.Correction current;
        private StringBuilder buffer;

        Result.Corrections getResult() {
            return result;
        }

        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
            if (result == null) {
                if (qName.equals(VALUES)) {
                    result = new Result.Corrections();
                }
            }
            else {
                if (current == null) {
                    if (qName.equals(VALUE)) {
                        current = new Result.Correction();
                        current.setTicket(attributes.getValue(TICKET));
                    }
                }
                else if (qName.equals(TEXT) || qName.equals(RANK) || qName.equals(RELEVANCE)) {
                    buffer = new StringBuilder();
                }
            }
        }

        public void endElement(String uri, String localName, String qName) throws SAXException {
            if (current != null) {
                if (buffer != null) {
                    switch (qName) {
                        case TEXT:
                            current.setText(buffer.toString());
                            break;
                        case RANK:
                            current.setRank(parseInt(buffer.toString()));
                            break;
                        case RELEVANCE:
                            current.setRelevance(parseDouble(buffer.toString()));
                            break;
                        default:
                            break;
                    }
                    buffer = null;
                }
                else if (qName.equals(VALUE)) {
                    result.addCorrection(current);
                    current = null;
                }
            }
        }

        public void characters(char[] ch, int start, int length) throws SAXException {
            if (buffer != null) {
                buffer.append(ch, start, length);
            }
        }
    }  
      
    /**
     * Builds Values from <values>/<value> elements, reading text, count and relevance plus a
     * selected flag.
     */
    private static class ValuesHandler extends ResultHandler<Result.Values> {
        private static final String VALUE = "value";
        private static final String TEXT = "text";
        private static final String COUNT = "count";
        private static final String RELEVANCE = "relevance";
        private static final String VALUES = "values";

        private Result.Values result;
        private Result.Value current;
        private StringBuilder buffer;

        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
            if (result == null) {
                if (qName.equals(VALUES)) {
                    result = new Result.Values();
                }
            }
            else {
                if (current == null) {
                    if(qName.equals(VALUE)){
                        current = new Result.Value();
                        current.setTicket(attributes.getValue(TICKET));
                        String selected = attributes.getValue("selected");
                        // Selected is true only for the exact attribute text "yes"; "YES", "true"
                        // or a missing attribute give false.
                        current.setSelected(selected != null && selected.equals("yes"));

                    }
                }
                else if(qName.equals(TEXT) || qName.equals(COUNT) || qName.equals(RELEVANCE)){
                    buffer = new StringBuilder();
                }
            }
        }

        public void endElement(String uri, String localName, String qName) throws SAXException {
            if(current != null){
                if(buffer != null){
                    switch (qName) {
                        case TEXT:
                            current.setText(buffer.toString());
                            break;
                        case COUNT:
                            current.setCount(parseCount(buffer.toString()));
                            break;
                        case RELEVANCE:
                            // Unlike the shared parseDouble, a relevance that cannot be parsed
                            // here aborts the parse.
                            current.setRelevance(parseRelevance(buffer.toString()));
                            break;
                        default:
                            break;
                    }
                    buffer = null;
                }
                else if(qName.equals(VALUE)){
                    result.addValue(current);
                    current = null;
                }
            }
        }

        private int parseCount(String s) throws SAXException {
            try {
                return Integer.parseInt(s);
            }
            catch (NumberFormatException e) {
                throw new SAXException(s + " is not a valid integer", e);
            }
        }

        private double parseRelevance(String s) throws SAXException {
            try {
                return Double.parseDouble(s);
            }
            catch (NumberFormatException e) {
                throw new SAXException(s + " is not a valid double", e);
            }
        }

        public void characters(char[] ch, int start, int length) throws SAXException {
            if(buffer != null){
                buffer.append(ch, start, length);
            }
        }

        Result.Values getResult() {
            return result;
        }

    }
    
    /**
     * Builds Phrases with the same element names and parsing rules as CompletionHandler, adding
     * each value through addPhrase.
     */
    private static class PhrasesHandler extends ResultHandler<Result.Phrases> {
        private static final String VALUE = "value";
        private static final String VALUES = "values";
        private static final String TEXT = "text";
        private static final String RANK = "rank";
        private static final String RELEVANCE = "relevance";

        private Result.Phrases result;
        private Result.Phrase current;
        private StringBuilder buffer;

        Result.Phrases getResult() {
            return result;
        }

        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
            if (result == null) {
                if (qName.equals(VALUES)) {
                    result = new Result.Phrases();
                }
            }
            else {
                if (current == null) {
                    if (qName.equals(VALUE)) {
                        current = new Result.Phrase();
                        current.setTicket(attributes.getValue(TICKET));
                    }
                }
                else if (qName.equals(TEXT) || qName.equals(RANK) || qName.equals(RELEVANCE)) {
                    buffer = new StringBuilder();
                }
            }
        }

        public void endElement(String uri, String localName, String qName) throws SAXException {
            if (current != null) {
                if (buffer != null) {
                    switch (qName) {
                        case TEXT:
                            current.setText(buffer.toString());
                            break;
                        case RANK:
                            current.setRank(parseInt(buffer.toString()));
                            break;
                        case RELEVANCE:
                            current.setRelevance(parseDouble(buffer.toString()));
                            break;
                        default:
                            break;
                    }
                    buffer = null;
                }
                else if (qName.equals(VALUE)) {
                    result.addPhrase(current);
                    current = null;
                }
            }
        }

        public void characters(char[] ch, int start, int length) throws SAXException {
            if (buffer != null) {
                buffer.append(ch, start, length);
            }
        }
    }
    
    /**
     * Builds Ads from <ads>/<ad> elements. An ad's plain children become attributes, and its
     * <products> block is parsed by a nested ProductHandler.
     */
    private static class AdHandler extends ResultHandler<Result.Ads> {
        private static final String ADS = "ads";
        private static final String AD = "ad";
        private static final String PRODUCTS = "products";
                
        /**
         * Replaced for each <products> block, so every ad gets product state of its own.
         */
        private ProductHandler productHandler;
        private Result.Ads ads;
        private Result.Ad currentAd;
        private StringBuilder buffer;

        private boolean inProducts = false;

        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
            if (ads == null) {
                if (qName.equals(ADS)) {
                    ads = new Result.Ads();
                }
            }
            else {
                if (currentAd == null) {
                    if (qName.equals(AD)) {
                        currentAd = new Result.Ad();
                        currentAd.setTicket(attributes.getValue(TICKET));
                    }
                }
                else {
                    if(qName.equals(PRODUCTS)){
                        productHandler = new ProductHandler();
                        // The <products> start is itself forwarded, because ProductHandler only
                        // starts its result when it sees that element.
                        inProducts = true;
                    }
                    if (inProducts) {
                        productHandler.startElement(uri, localName, qName, attributes);
                    }
                    else {
                        buffer = new StringBuilder();
                    }
                }
            }
        }

        public void endElement(String uri, String localName, String qName) throws SAXException {
            if(currentAd != null){
                // The closing tag is forwarded as well, so the nested handler sees a balanced
                // block, and its result then becomes the ad's products.
                if(qName.equals(PRODUCTS)){
                    inProducts = false;
                    productHandler.endElement(uri, localName, qName);
                    currentAd.setProducts(productHandler.getResult());
                }
                else if (inProducts) {
                    productHandler.endElement(uri, localName, qName);
                }
                else if (buffer != null) {
                    currentAd.addAttribute(qName, buffer.toString());
                    buffer = null;
                }
                else if(qName.equals(AD)){
                    ads.addAd(currentAd);
                    currentAd = null;
                }
            }
        }


        public void characters(char[] ch, int start, int length) throws SAXException {
            // Text inside <products> goes only to the nested handler.
            if(inProducts)
                productHandler.characters(ch, start, length);
            else if (buffer != null) {
                buffer.append(ch, start, length);
            }
        }

        Result.Ads getResult() {
            return ads;
        }

    }
    
    /**
     * Shared integer parser: a NumberFormatException becomes a SAXException that names the bad
     * text.
     */
    private static int parseInt(String s) throws SAXException {
        try {
            return Integer.parseInt(s);
        }
        catch (NumberFormatException e) {
            throw new SAXException(s + " is not a valid integer", e);
        }
    }

    /**
     * Lenient parser: for example "1.5e2" gives 150.0, while "n/a" gives 0.0 instead of failing.
     */
    private static double parseDouble(String s) {
        try {
            return Double.parseDouble(s);
        }
        catch (NumberFormatException e) {
            return 0.;
        }
    }
}
