/*
 * Holds the answers of a search request as in-memory objects, one class per ResultType constant,
 * and each Result implementation reports its own fixed constant. The list-style results wrap an
 * ArrayList that is filled in arrival order through package-private add methods, while their
 * getters hand out that same list. Products, variants, ads and categories keep named string
 * attributes in a HashMap, where a later write under the same name replaces the earlier one. Ads
 * turn stored strings back into TimePoint and Filter values on every read, and CategoryNode links
 * nodes into a tree that can be searched breadth-first. The static mock methods build instances
 * from given values through the same setters.
 */
package com.velmeria.esales.connector;

import com.velmeria.esales.connector.time.TimePoint;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

public interface Result {
    /**
     * Each Result class returns exactly one of these constants from getType, so a caller can
     * switch on the constant before casting to the concrete class.
     */
    enum ResultType {
        COMPLETIONS,
        CORRECTIONS,
        COUNT,
        PRODUCTS,
        VALUES,
        PHRASES,
        ADS,
        CATEGORY_TREE,
        CATEGORY_LIST
    }

    ResultType getType();

    String toString();

    class Values implements Result, Iterable<Value> {
        /**
         * Copies each element of the given list into a new instance in list order. The given list
         * must not be null, because the for-each loop would throw; an empty list gives an empty
         * result.
         */
        public static Values mock(List<Value> values) {
            Values vals = new Values();
            for (Value value : values) {
                vals.addValue(value);
            }
            return vals;
        }

        /**
         * Elements stay in insertion order; duplicates are kept as separate entries.
         */
        private List<Value> values = new ArrayList<>();

        @Override
        public Iterator<Value> iterator() {
            return values.iterator();
        }

        public final int size() {
            return values.size();
        }

        public boolean isEmpty() {

            return size() == 0;
        }

        void addValue(Value current) {
            values.add(current);
        }

        /**
         * Returns the backing list itself, not a copy, so changes made through it show up in size,
         * isEmpty and iteration.
         */
        public List<Value> getValues() {
            return values;
        }

        public String toString() {
            return values.toString();
        }

        @Override
        public ResultType getType() {
            return ResultType.VALUES;
        }
    }

    /**
     * One entry of a VALUES result. Its fields are written only through package-private setters,
     * so code outside this package sees it read-only.
     */
    class Value {

        /**
         * Sets every field from the arguments in turn; no argument is checked, so a null text or
         * ticket is stored as null.
         */
        public static Value mock(String text, String ticket, int count, double relevance, boolean selected) {
            Value value = new Value();
            value.setText(text);
            value.setTicket(ticket);
            value.setCount(count);
            value.setRelevance(relevance);
            value.setSelected(selected);
            return value;
        }

        private String text;
        private String ticket;
        private int count;
        private double relevance;
        private boolean selected;

        void setText(String text) {
            this.text = text;
        }

        public String getText() {
            return text;
        }

        void setRelevance(double relevance) {
            this.relevance = relevance;
        }

        public double getRelevance() {
            return relevance;
        }

        void setSelected(boolean selected) {
            this.selected = selected;
        }

        public boolean isSelected() {
            return selected;
        }

        void setCount(int count) {
            this.count = count;
        }

        public int getCount() {
            return count;
        }

        /**
         * For text "red" and count 3 this gives "red (3)"; a null text prints as "null (3)".
         */
        public String toString() {
            return text + " (" + count + ")";
        }

        void setTicket(String ticket) {
            this.ticket = ticket;
        }

        public String getTicket() {
            return ticket;
        }
    }

    class Products implements Result, Iterable<Product> {
        /**
         * Adds each product of the given non-null list in list order; the products themselves are
         * stored, not copied.
         */
        public static Products mock(List<Product> products) {
            Products prods = new Products();
            for (Product product : products) {
                prods.addProduct(product);
            }
            return prods;
        }

        private final List<Product> products = new ArrayList<>();

        /**
         * Hands out the live backing list, so edits to it change size, isEmpty and iteration on
         * this instance.
         */
        public final List<Product> getProducts() {
            return products;
        }

        public final int size() {
            return products.size();
        }

        public final boolean isEmpty() {
            return size() == 0;
        }

        void addProduct(Product product) {
            products.add(product);
        }

        @Override
        public Iterator<Product> iterator() {
            return products.iterator();
        }

        public String toString() {
            return products.toString();
        }

        public ResultType getType() {
            return ResultType.PRODUCTS;
        }
    }


    /**
     * Product
     */
    class Product implements Iterable<Attribute> {
        /**
         * Attribute name under which a product's key is stored and read back by key() and
         * toString.
         */
        private static final String PRODUCT_KEY = "product_key";

        /**
         * The key is stored first and the extra attributes afterwards, so an extra attribute named
         * "product_key" replaces the key: with key "A1" and an attribute ("product_key", "B2"),
         * key() returns "B2". Null variant or attribute lists are skipped.
         */
        public static Product mock(String key, String ticket, List<Variant> variants, List<Attribute> attributes) {
            Product product = new Product();
            product.addAttribute(PRODUCT_KEY, key);
            product.setTicket(ticket);
            if (variants != null) {
                for (Variant variant : variants) {
                    product.addVariant(variant);
                }
            }
            if (attributes != null) {
                for (Attribute attribute : attributes) {
                    product.addAttribute(attribute.getName(), attribute.getValue());
                }
            }
            return product;
        }

        //Attribute
        private final Map<String, Attribute> attributes = new HashMap<>();
        //Variants
        private final List<Variant> variants = new ArrayList<>();

        //Ticket
        private String ticket;

        //Category reference attribute names
        private Map<String, List<CategoryData>> categoryReferenceAttributes;

        /**
         * Overwrites any earlier attribute of the same name, because the HashMap keeps one entry
         * per name. Attribute iteration order follows the HashMap and is not the order of
         * insertion.
         */
        void addAttribute(String name, String value) {
            Attribute a = new Attribute(name, value);
            attributes.put(name, a);
        }

        void addVariant(Variant variant) {
            variants.add(variant);
        }

        /**
         * The map is created only on first use, so a product with no category references keeps it
         * null. A LinkedHashMap keeps reference names in the order first added. The list is copied
         * on the way in, so later changes to the caller's list do not reach this product; a null
         * list makes the ArrayList copy throw.
         */
        void addCategoryReferenceAttribute(String categoryReference, List<CategoryData> categoryList) {
            if (categoryReferenceAttributes == null) {
                categoryReferenceAttributes = new LinkedHashMap<>();
            }
            categoryReferenceAttributes.put(categoryReference, new ArrayList<>(categoryList));
        }

        final void setTicket(String ticket) {
            this.ticket = ticket;
        }


        public final Attribute getAttribute(String name) {
            return attributes.get(name);
        }

        public final String key() {
            return getValue(PRODUCT_KEY);
        }

        /**
         * Returns null both when the attribute is missing and when it exists with a null value;
         * use the two-argument form to tell a missing attribute apart with a non-null default.
         */
        public final String getValue(String attributeName) {
            return getValue(attributeName, null);
        }

        /**
         * The default applies only when no attribute of that name exists, not when the stored
         * value is null.
         */
        public final String getValue(String attributeName, String defaultValue) {
            Attribute a = getAttribute(attributeName);
            return a == null ? defaultValue : a.getValue();
        }

        /**
         * Returns an immutable empty set while no reference was added; otherwise the map's live
         * key set, in insertion order.
         */
        public Set<String> getCategoryReferenceAttributes() {
            if (categoryReferenceAttributes == null) {
                return Collections.emptySet();
            }
            return categoryReferenceAttributes.keySet();
        }

        /**
         * Falls back to an immutable empty list both when no references exist at all and when this
         * name has none, so callers never get null here.
         */
        public List<CategoryData> getCategories(String categoryReferenceAttribute) {
            if (categoryReferenceAttributes == null) {
                return Collections.emptyList();
            }
            List<CategoryData> categories = categoryReferenceAttributes.get(categoryReferenceAttribute);
            return categories != null ? categories : Collections.emptyList();
        }

        @Override
        public Iterator<Attribute> iterator() {
            // Iterates the HashMap values, so attribute order is not defined and can differ from
            // insertion order.
            return attributes.values().iterator();
        }

        @Override
        public String toString() {
            // Prints just the key value when a "product_key" attribute exists; otherwise prints
            // the whole map in HashMap order.
            return attributes.containsKey(PRODUCT_KEY) ? attributes.get(PRODUCT_KEY).toString()
                    : attributes.toString();
        }

        public String getTicket() {
            return ticket;
        }

        /**
         * Returns the live variant list in the order variants were added.
         */
        public List<Variant> getVariants() {
            return variants;
        }
    }

    /**
     * Mirrors Product for a single variant: same attribute storage, ticket and category
     * references, but keyed by its own attribute name and without nested variants.
     */
    class Variant implements Iterable<Attribute> {
        private static final String VARIANT_KEY = "variant_key";

        /**
         * As in Product.mock, an extra attribute named "variant_key" overwrites the key passed in;
         * a null attribute list is skipped.
         */
        public static Variant mock(String key, String ticket, List<Attribute> attributes) {
            Variant variant = new Variant();
            variant.addAttribute(VARIANT_KEY, key);
            variant.setTicket(ticket);
            if (attributes != null) {
                for (Attribute attribute : attributes) {
                    variant.addAttribute(attribute.getName(), attribute.getValue());
                }
            }
            return variant;
        }

        //Attribute
        private final Map<String, Attribute> attributes = new HashMap<>();

        //Category reference attribute names
        private Map<String, List<CategoryData>> categoryReferenceAttributes;

        //Ticket
        private String ticket;

        void addAttribute(String name, String value) {
            Attribute a = new Attribute(name, value);
            attributes.put(name, a);
        }

        /**
         * Lazily creates an insertion-ordered map and stores a copy of the list, so the caller's
         * list can change afterwards without affecting this variant.
         */
        void addCategoryReferenceAttribute(String categoryReference, List<CategoryData> categoryList) {
            if (categoryReferenceAttributes == null) {
                categoryReferenceAttributes = new LinkedHashMap<>();
            }
            categoryReferenceAttributes.put(categoryReference, new ArrayList<>(categoryList));
        }

        public final Attribute getAttribute(String name) {
            return attributes.get(name);
        }

        final void setTicket(String ticket) {
            this.ticket = ticket;
        }

        public final String key() {
            return getValue(VARIANT_KEY);
        }

        public final String getValue(String attributeName) {
            return getValue(attributeName, null);
        }

        public final String getValue(String attributeName, String defaultValue) {
            Attribute a = getAttribute(attributeName);
            return a == null ? defaultValue : a.getValue();
        }

        public String getTicket() {
            return ticket;
        }

        public Set<String> getCategoryReferenceAttributes() {
            if (categoryReferenceAttributes == null) {
                return Collections.emptySet();
            }
            return categoryReferenceAttributes.keySet();
        }

        /**
         * Never returns null: an empty immutable list stands in for both a missing map and a
         * missing name.
         */
        public List<CategoryData> getCategories(String categoryReferenceAttribute) {
            if (categoryReferenceAttributes == null) {
                return Collections.emptyList();
            }
            List<CategoryData> categories = categoryReferenceAttributes.get(categoryReferenceAttribute);
            return categories != null ? categories : Collections.emptyList();
        }

        @Override
        public Iterator<Attribute> iterator() {
            return attributes.values().iterator();
        }

        @Override
        public String toString() {
            // Shows the key value if present, else the whole attribute map.
            return attributes.containsKey(VARIANT_KEY) ? attributes.get(VARIANT_KEY).toString()
                    : attributes.toString();
        }
    }


    /**
     * Immutable name/value pair; both fields are final and set only by the constructor.
     */
    class Attribute {
        public static Attribute mock(String name, String value) {
            return new Attribute(name, value);
        }

        private final String name;
        private final String value;

        public Attribute(String name, String value) {
            this.name = name;
            this.value = value;
        }

        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }

        @Override
        public String toString() {
            // Prints only the value, which is why products, variants and ads print their key text
            // through this method.
            return value;
        }
    }

    /**
     * COMPLETIONS result: an ordered list of Completion entries, filled through addCompletion.
     */
    class Completions implements Result, Iterable<Completion> {
        /**
         * The list must be non-null; entries are added one by one in list order.
         */
        public static Completions mock(List<Completion> completions) {
            Completions cs = new Completions();
            for (Completion completion : completions) {
                cs.addCompletion(completion);
            }
            return cs;
        }

        private List<Completion> completions = new ArrayList<>();

        public final int size() {
            return completions.size();
        }

        public final boolean isEmpty() {
            return size() == 0;
        }

        /**
         * Returns the backing list itself, so edits through it change this result.
         */
        public List<Completion> getCompletions() {
            return completions;
        }

        void addCompletion(Completion completion) {
            completions.add(completion);
        }

        @Override
        public Iterator<Completion> iterator() {
            return completions.iterator();
        }

        public String toString() {
            return completions.toString();
        }

        @Override
        public ResultType getType() {
            return ResultType.COMPLETIONS;
        }
    }

    /**
     * One completion entry; rank and relevance are stored as given, with no range check.
     */
    class Completion {

        public static Completion mock(String text, String ticket, int rank, double relevance) {
            Completion completion = new Completion();
            completion.setText(text);
            completion.setTicket(ticket);
            completion.setRank(rank);
            completion.setRelevance(relevance);
            return completion;
        }

        private String text;
        private String ticket;
        private int rank;
        private double relevance;

        void setText(String text) {
            this.text = text;
        }

        void setTicket(String ticket) {
            this.ticket = ticket;
        }

        void setRank(int rank) {
            this.rank = rank;
        }

        void setRelevance(double relevance) {
            this.relevance = relevance;
        }

        public String getText() {
            return text;
        }

        public String getTicket() {
            return ticket;
        }

        public int getRank() {
            return rank;
        }

        public double getRelevance() {
            return relevance;
        }

        public String toString() {
            return text;
        }

    }

    /**
     * CORRECTIONS result; same list behaviour as Completions.
     */
    class Corrections implements Result, Iterable<Correction> {
        public static Corrections mock(List<Correction> corrections) {
            Corrections cs = new Corrections();
            for (Correction correction : corrections) {
                cs.addCorrection(correction);
            }
            return cs;
        }

        private List<Correction> corrections = new ArrayList<>();

        public int size() {
            return corrections.size();
        }

        public boolean isEmpty() {
            return size() == 0;
        }

        void addCorrection(Correction correction) {
            corrections.add(correction);
        }

        public List<Correction> getCorrections() {
            return corrections;
        }

        @Override
        public Iterator<Correction> iterator() {
            return corrections.iterator();
        }

        public String toString() {
            return corrections.toString();
        }

        @Override
        public ResultType getType() {
            return ResultType.CORRECTIONS;
        }
    }

    /**
     * One correction entry holding text, ticket, rank and relevance set through package-private
     * setters.
     */
    class Correction {
        public static Correction mock(String text, String ticket, int rank, double relevance) {
            Correction correction = new Correction();
            correction.setText(text);
            correction.setTicket(ticket);
            correction.setRank(rank);
            correction.setRelevance(relevance);
            return correction;
        }

        private String text;
        private String ticket;

        private int rank;
        private double relevance;

        void setText(String text) {
            this.text = text;
        }

        void setRank(int rank) {
            this.rank = rank;
        }

        void setRelevance(double relevance) {
            this.relevance = relevance;
        }

        public String getText() {
            return text;
        }

        public int getRank() {
            return rank;
        }

        public double getRelevance() {
            return relevance;
        }

        public String toString() {
            return text;
        }

        void setTicket(String ticket) {
            this.ticket = ticket;
        }

        public String getTicket() {
            return ticket;
        }
    }

    /**
     * COUNT result carrying a single int; a new instance holds 0 until setCount is called.
     */
    class Count implements Result {

        public static Count mock(int count) {
            Count c = new Count();
            c.setCount(count);
            return c;
        }

        private int count;

        public int getCount() {
            return count;
        }

        void setCount(int count) {
            this.count = count;
        }

        public String toString() {
            // For a count of 42 this gives "42".
            return String.valueOf(count);
        }

        @Override
        public ResultType getType() {
            return ResultType.COUNT;
        }
    }

    /**
     * PHRASES result; entries keep insertion order and the getter returns the live list.
     */
    class Phrases implements Result, Iterable<Phrase> {
        public static Phrases mock(List<Phrase> phrases) {
            Phrases ps = new Phrases();
            for (Phrase phrase : phrases) {
                ps.addPhrase(phrase);
            }
            return ps;
        }

        private List<Phrase> phrases = new ArrayList<>();

        public int size() {
            return phrases.size();
        }

        public boolean isEmpty() {
            return size() == 0;
        }

        void addPhrase(Phrase phrase) {
            phrases.add(phrase);
        }

        public List<Phrase> getPhrases() {
            return phrases;
        }

        @Override
        public Iterator<Phrase> iterator() {
            return phrases.iterator();
        }

        @Override
        public String toString() {
            return phrases.toString();
        }

        @Override
        public ResultType getType() {
            return ResultType.PHRASES;
        }
    }

    class Phrase {

        /**
         * Rank and relevance are stored unchecked; a null text makes toString return null.
         */
        public static Phrase mock(String text, String ticket, int rank, double relevance) {
            Phrase phrase = new Phrase();
            phrase.setText(text);
            phrase.setTicket(ticket);
            phrase.setRank(rank);
            phrase.setRelevance(relevance);
            return phrase;
        }

        private String text;
        private String ticket;
        private int rank;
        private double relevance;

        void setText(String text) {
            this.text = text;
        }

        void setRank(int rank) {
            this.rank = rank;
        }

        void setRelevance(double relevance) {
            this.relevance = relevance;
        }

        public String getText() {
            return text;
        }

        public int getRank() {
            return rank;
        }

        public double getRelevance() {
            return relevance;
        }

        @Override
        public String toString() {
            return text;
        }

        void setTicket(String ticket) {
            this.ticket = ticket;
        }

        public String getTicket() {
            return ticket;
        }
    }


    /**
     * Ads
     */
    class Ads implements Result, Iterable<Ad>{
        /**
         * Adds each ad of the given non-null list in list order.
         */
        public static Ads mock(List<Ad> ads) {
            Ads a = new Ads();
            for( Ad ad : ads) {
                a.addAd(ad);
            }
            return a;
        }

        private final List<Ad> ads = new ArrayList<>();

        /**
         * Live backing list, so changes through it affect size and iteration.
         */
        public final List<Ad> getAds() {
            return ads;
        }

        public final int size() {
            return ads.size();
        }

        public final boolean isEmpty() {
            return size() == 0;
        }

        void addAd(Ad ad) {
            ads.add(ad);
        }

        @Override
        public Iterator<Ad> iterator() {
            return ads.iterator();
        }

        @Override
        public String toString() {
            return ads.toString();
        }

        @Override
        public ResultType getType() {
            return ResultType.ADS;
        }
    }

    /**
     * Ad entry whose key, times, filters and campaign key are all kept as string attributes in one
     * HashMap, next to a ticket and an optional Products result.
     */
    class Ad implements Iterable<Attribute> {
        /**
         * Attribute names under which the fixed ad fields are stored; the typed getters below read
         * them back by these names.
         */
        private static final String END_TIME = "end_time";
        private static final String AD_KEY = "ad_key";
        private static final String START_TIME = "start_time";
        private static final String INCLUDED = "included";
        private static final String RELATED = "related";
        private static final String CAMPAIGN_KEY = "campaign_key";

        /**
         * startTime, endTime, included and related must be non-null, since toString is called on
         * each and a null would throw. The fixed fields are written before the extra attributes,
         * so an extra attribute named "end_time" replaces the given end time and getEndTime parses
         * that text instead.
         */
        public static Ad mock(String key, String ticket, TimePoint startTime, TimePoint endTime, Filter included,
                       Filter related, String campaignKey, Products products, List<Attribute> attributes) {
            Ad ad = new Ad();
            ad.addAttribute(AD_KEY, key);
            ad.setTicket(ticket);
            ad.addAttribute(START_TIME, startTime.toString());
            ad.addAttribute(END_TIME, endTime.toString());
            ad.addAttribute(INCLUDED, included.toString());
            ad.addAttribute(RELATED, related.toString());
            ad.addAttribute(CAMPAIGN_KEY, campaignKey);

            ad.setProducts(products);
            if (attributes != null) {
                for (Attribute attribute : attributes) {
                    ad.addAttribute(attribute.getName(), attribute.getValue());
                }
            }
            return ad;
        }

        //Attribute
        private final Map<String, Attribute> attributes = new HashMap<>();

        //Ticket
        private String ticket;

        //Products
        private Products products;

        /**
         * Later writes under an existing name replace the stored attribute; this is also how the
         * fixed fields such as "start_time" are set.
         */
        void addAttribute(String name, String value) {
            Attribute a = new Attribute(name, value);
            attributes.put(name, a);
        }
        final void setTicket(String ticket) {
            this.ticket = ticket;
        }
        /**
         * The Products object is stored as given, not copied; it may be null.
         */
        final void setProducts(Products products) { this.products = products; }

        public final Attribute getAttribute(String name) {
            return attributes.get(name);
        }

        /**
         * Parses the stored text on every call, reading it in UTC, and returns null when no
         * "start_time" attribute exists; the result is whatever TimePoint.parse makes of that
         * text.
         */
        public final TimePoint getStartTime() {
            Attribute startTime = attributes.get(START_TIME);
            if( startTime != null) {
                return TimePoint.parse(startTime.value, TimePoint.UTC);
            }
            return null;
        }

        /**
         * Same as getStartTime for "end_time": a fresh parse in UTC on every call, or null when
         * absent.
         */
        public final TimePoint getEndTime() {
            Attribute endTime = attributes.get(END_TIME);
            if( endTime != null) {
                return TimePoint.parse(endTime.value, TimePoint.UTC);
            }
            return null;
        }
        /**
         * Rebuilds a Filter from the stored text through FilterBuilder.fromString each time; null
         * when no "included" attribute exists.
         */
        public final Filter getIncluded() {
            Attribute included = attributes.get(INCLUDED);
            if( included != null) {
                return FilterBuilder.fromString(included.getValue());
            }
            return null;
        }
        /**
         * Same as getIncluded but for the "related" attribute.
         */
        public final Filter getRelated() {
            Attribute related = attributes.get(RELATED);
            if( related != null) {
                return FilterBuilder.fromString(related.getValue());
            }
            return null;
        }

        /**
         * Plain attribute lookup, so it returns null when no campaign key was stored.
         */
        public final String campaignKey() {
            return getValue(CAMPAIGN_KEY);
        }

        public final String key() {
            return getValue(AD_KEY);
        }

        public final String getValue(String attributeName) {
            return getValue(attributeName, null);
        }

        /**
         * The default is used only for a missing attribute, not for one stored with a null value.
         */
        public final String getValue(String attributeName, String defaultValue) {
            Attribute a = getAttribute(attributeName);
            return a == null ? defaultValue : a.getValue();
        }

        @Override
        public Iterator<Attribute> iterator() {
            return attributes.values().iterator();
        }

        @Override
        public String toString() {
            // Prints the ad key value when "ad_key" exists, otherwise the full attribute map.
            return attributes.containsKey(AD_KEY) ? attributes.get(AD_KEY).toString()
                    : attributes.toString();
        }

        public String getTicket() {
            return ticket;
        }
        /**
         * May return null when no Products object was set.
         */
        public Products getProducts() {
            return products;
        }

    }


    /**
     * The result type for a list of categories.
     */
    class CategoryList extends ArrayList<CategoryData> implements Result {

        /**
         * CategoryList is itself an ArrayList, so callers add, read and iterate categories
         * directly on the result object.
         */
        @Override
        public final ResultType getType() {
            return ResultType.CATEGORY_LIST;
        }
    }

    /**
     *  This class represents the category information/data
     */
    abstract class Category implements Iterable<Attribute> {
        /**
         * Key, ticket and parent key are fixed at construction; equals and hashCode use only the
         * key, so it must be non-null for either to work.
         */
        private final String key;
        private final String ticket;
        private final String parentKey;

        /**
         * General attributes; display name and locale are kept in separate fields, not in this
         * map.
         */
        private final Map<String, Attribute> attributes = new HashMap<>();

        Category(String key, String ticket, String parentKey) {
            this.key = key;
            this.ticket = ticket;
            this.parentKey = parentKey;
        }

        /**
         * Replaces any earlier attribute of the same name.
         */
        void addAttribute(String name, String value) {
            Attribute a = new Attribute(name, value);
            attributes.put(name, a);
        }

        /**
         * Only "display_name" and "locale" are recognised; any other name is silently ignored and
         * is not added to the attribute map either. Subclasses extend the recognised names by
         * overriding and calling this first.
         */
        void addSpecialAttribute(String name, String value) {
            switch (name) {
                case "display_name":

                    displayName = value;
                    break;
                case "locale":

                    locale = value;
                    break;

            }
        }
        public final Attribute getAttribute(String name) {
            return attributes.get(name);
        }

        public final String key() {
            return key;
        }

        public final String getValue(String attributeName) {
            return getValue(attributeName, null);
        }

        public final String getValue(String attributeName, String defaultValue) {
            Attribute a = getAttribute(attributeName);
            return a == null ? defaultValue : a.getValue();
        }

        @Override
        public String toString() {
            // Prints only the key, so two different categories with the same key print alike.
            return key();
        }

        public String getTicket() {
            return ticket;
        }

        /**
         * Stays null until a "display_name" special attribute is given.
         */
        private String displayName;

        public String getDisplayName() {
            return displayName;
        }
        public String getParentKey() {
            return parentKey;
        }
        /**
         * Stays null until a "locale" special attribute is given.
         */
        private String locale;

        public String getLocale() {
            return locale;
        }

        @Override
        public Iterator<Attribute> iterator() {
            return attributes.values().iterator();
        }

        /**
         * Two categories are equal only when they have the same concrete class and equal keys, so
         * a CategoryData and a CategoryNode with the same key are not equal. Ticket, parent and
         * attributes are ignored.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            Category category = (Category) o;
            return key.equals(category.key);
        }

        @Override
        public int hashCode() {
            // Matches equals by hashing only the key; a null key throws here.
            return key.hashCode();
        }
    }

    /**
     * The CategoryData represents the information/data of
     * a Category.
     */
    class CategoryData extends Category {
        /**
         * Tree name given at construction and never changed.
         */
        private final String tree;

        CategoryData(String key, String ticket, String parentKey, String tree) {
            super(key, ticket, parentKey);
            this.tree = tree;
        }

        public String getTree() {
            return tree;
        }

        /**
         * Special attributes are applied before plain ones, but they land in separate stores, so
         * neither list can overwrite the other. Null lists are skipped; names outside
         * "display_name" and "locale" in the special list are dropped.
         */
        public static CategoryData mock(String key, String ticket, String parentKey, String tree,
                                               List<Attribute> attributes, List<Attribute> specialAttributes) {
            CategoryData category = new CategoryData(key, ticket, parentKey, tree);
            if (specialAttributes != null) {
                for (Attribute attribute : specialAttributes) {
                    category.addSpecialAttribute(attribute.getName(), attribute.getValue());
                }
            }
            if (attributes != null) {
                for (Attribute attribute : attributes) {
                    category.addAttribute(attribute.getName(), attribute.getValue());
                }
            }
            return category;
        }
    }

    /**
     * A node in a category tree.
     */
    class CategoryNode extends Category implements Result {
        /**
         * Builds a node with the given parent link and parent key, which are stored separately and
         * not checked against each other. The new node is not added to the parent's subcategories;
         * a null list of attributes or special attributes is skipped.
         */
        public static CategoryNode mock(String key, String ticket, CategoryNode parent, String parentKey,
                                               List<Attribute> attributes, List<Attribute> specialAttributes) {
            CategoryNode category = new CategoryNode(key, ticket, parent, parentKey);
            if (specialAttributes != null) {
                for (Attribute attribute : specialAttributes) {
                    category.addSpecialAttribute(attribute.getName(), attribute.getValue());
                }
            }
            if (attributes != null) {
                for (Attribute attribute : attributes) {
                    category.addAttribute(attribute.getName(), attribute.getValue());
                }
            }
            return category;
        }

        /**
         * Direct link to the parent node; null for a node given no parent.
         */
        private final CategoryNode parent;

        /**
         * Direct children in the order added; the getter returns this live list.
         */
        private final List<CategoryNode> subcategories = new ArrayList<>();

        private boolean selected;

        /**
         * Holds -1 until a "product_count" special attribute sets it, so -1 means no count was
         * given.
         */
        private int productCount = -1;

        CategoryNode(String key, String ticket, CategoryNode parent, String parentKey) {
            super(key, ticket, parentKey);
            this.parent = parent;
        }

        @Override
        public ResultType getType() {
            return ResultType.CATEGORY_TREE;
        }

        void addSubcategory(CategoryNode subcategory) {
            subcategories.add(subcategory);
        }

        /**
         * Calls the base version first so "display_name" and "locale" still work, then also reads
         * "product_count" and "selected". A non-numeric product count makes Integer.parseInt throw
         * NumberFormatException. Boolean.parseBoolean gives true only for "true" in any letter
         * case, so "yes" or "1" gives false.
         */
        @Override
        void addSpecialAttribute(String name, String value) {
            super.addSpecialAttribute(name, value);
            switch (name) {
                case "product_count":

                    productCount = Integer.parseInt(value);
                    break;
                case "selected":

                    selected = Boolean.parseBoolean(value);
                    break;

            }
        }

        public List<CategoryNode> getSubcategories() {
            return subcategories;
        }

        /**
         * Looks only at direct children and returns the first one flagged selected, in child
         * order; null when none is selected.
         */
        public CategoryNode getSelectedSubcategory() {
            for (CategoryNode category : subcategories) {
                if (category.isSelected()) {
                    return category;
                }
            }
            return null;
        }

        /**
         * Breadth-first search that starts with this node itself, so asking for this node's own
         * key returns this node. The shallowest match is found first; among equals at one depth,
         * the one added earlier wins. For a tree root A with children B then C, each having a
         * child keyed "X", the one under B is returned. A null categoryKey matches nothing and
         * gives null. Subcategory links must not form a cycle, or the queue never empties.
         */
        public CategoryNode findDescendant(String categoryKey) {
            Queue<CategoryNode> queue = new ArrayDeque<>();
            queue.add(this);
            while (!queue.isEmpty()) {
                CategoryNode category = queue.poll();
                if (category.key().equals(categoryKey)) {
                    return category;
                }
                // Queues every child so each level is fully checked before the next one.
                queue.addAll(category.subcategories);
            }
            return null;
        }

        public CategoryNode getParent() {
            return parent;
        }

        public boolean isSelected() {
            return selected;
        }

        /**
         * Returns -1 when no product count was supplied.
         */
        public int getProductCount() {
            return productCount;
        }

    }
}
