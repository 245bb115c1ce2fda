/*
 * Holds one node of a panel tree: its absolute path, its declared attributes, named subpanels, and
 * either a result or a remote error message, plus a ticket string. The package-private setters are
 * called while a response is being parsed, and the public accessors serve callers afterwards.
 * Subpanel lookups take a relative path and resolve it one level at a time by recursing on the
 * path's parent. result() rethrows a stored error as PanelException, and each resultAs method
 * reuses it before checking the result type and casting.
 */
package com.velmeria.esales.connector;

import com.velmeria.panel.Path;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class represents a panel that may contain other sub-panels.
 */
public class PanelContent {
    private final Path path;
    /**
     * Attribute names map to their text values; addAttribute with a name already present replaces
     * the earlier value.
     */
    private final Map<String, String> attributes = new HashMap<>(3);
    /**
     * Parallel to subpanels: the name at index i belongs to the subpanel at index i, so both lists
     * must only ever grow together through addSubpanel.
     */
    private final List<String> names = new ArrayList<>(2);
    private final List<PanelContent> subpanels = new ArrayList<>(2);
    /**
     * Result and error are set independently; when both are set, the error wins in result() while
     * toString shows the result.
     */
    private Result result;
    private String error;
    private String ticket;

    /**
     * This class can only be constructed from within this package.
     */
    PanelContent(Path path) {
        this.path = path;
    }

    void addAttribute(String name, String value) {
        attributes.put(name, value);
    }

    void addSubpanel(PanelContent content, String name) {
        // Appending name and panel in the same call keeps the index pairing that subpanel(String)
        // relies on.
        names.add(name);
        subpanels.add(content);
    }

    void setTicket(String ticket) {
        this.ticket = ticket;
    }

    void setResult(Result result) {
        this.result = result;
    }

    void setError(String error) {
        this.error = error;
    }

    /**
     * Attributes that are declared on the panel. May be empty.
     *
     * @return attributes as key/value pairs. Keys and values are strings.
     */
    public Map<String, String> attributes() {
        // A read-only view over the live map, so attributes added later still show through it.
        return Collections.unmodifiableMap(attributes);
    }

    /**
     * True if this panel contains a result.
     *
     * @return true if this panel contains a result. result() may still throw even if this
     *         returns true
     */
    public boolean hasResult() {
        // An error also counts as a result here, which is why result() can throw even when this
        // returns true.
        return result != null || error != null;
    }

    /**
     * Returns the result of a call to this panel.
     *
     * @return A class representing the result, or null if no result.
     * @throws PanelException if there was a remote error generating the result
     */
    public Result result() throws PanelException {
        // The error is checked first, so a panel that carries both an error and a result always
        // reports the error.
        if (error != null) {
            throw new PanelException(error);
        }
        return result;
    }

    /**
     * True if this panel denotes a zone, i.e. if it contains other panels, rather than content such as corrections or products.
     */
    public boolean isZone() {
        // Being a zone depends only on having subpanels, not on whether a result or error was set.
        return !subpanels.isEmpty();
    }

    /**
     * True if this panel contains a subpanel with the specified path beneath it.
     *
     * @param relativePath the path of the subpanel
     */
    public boolean hasSubpanel(String relativePath) {
        // A nested path is split into parent and simple name: the parent is resolved through
        // subpanel(), and the last name is then checked on that panel, so each level costs one
        // names lookup.
        Path path = Path.parse(relativePath);
        if (path.hasParent()) {
            PanelContent parent = subpanel(path.parent().toString());
            return parent != null && parent.hasSubpanel(path.simpleName());
        } else {
            // At the last level the raw string is compared with the stored names, not the parsed
            // path.
            return names.contains(relativePath);
        }
    }

    /**
     * Returns a subpanel by name.
     *
     * @return Subpanel with the specified path beneath it or null if no such subpanel exists. Note
     *         that the result returned may contain further subpanels.
     */
    public PanelContent subpanel(String relativePath) {
        // Resolves the same way as hasSubpanel: the parent part recurses, and a missing level
        // anywhere yields null instead of an exception.
        Path path = Path.parse(relativePath);
        if (path.hasParent()) {
            PanelContent parent = subpanel(path.parent().toString());
            return parent == null ? null : parent.subpanel(path.simpleName());
        } else {
            // With duplicate names, indexOf finds the first one, so later subpanels with the same
            // name cannot be reached by name.
            int ix =  names.indexOf(relativePath);
            return ix == -1 ? null : subpanels.get(ix);
        }

    }

    /**
     * Subpanels that are beneath this panel. May be empty.
     *
     * @return list of subpanels. Zero length list if no subpanels
     */
    public List<PanelContent> subpanels() {
        return Collections.unmodifiableList(subpanels);
    }

    /**
     * The absolute path of this panel.
     *
     * @return The path
     */
    public Path path() {
        return path;
    }

    @Override
    public String toString() {
        // Shows the result if there is one, then any error, and otherwise the name list next to
        // the subpanel list.
        return result != null ? "Result: " + result.toString() : error != null ? "Error: " + error : "Subpanels: " + names + " = " + subpanels;
    }

    /**
     * The ticket for this panel
     */
    public String ticket() {
        return ticket;
    }

    /**
     * If this panel is a corrections panel, this method returns its content. Otherwise, an exception is thrown.
     * @return corrections
     * @throws ResultTypeException if this panel's result is not of corrections type
     */
    public Result.Corrections resultAsCorrections() throws ResultTypeException, PanelException {
        // The resultAs methods share one pattern: result() runs first, so a remote error surfaces
        // as PanelException before any type check, and getType() is compared before the cast, so a
        // mismatch raises ResultTypeException instead of ClassCastException.
        Result res = result();
        if (Result.ResultType.CORRECTIONS!=res.getType()) throw new ResultTypeException("corrections");
        return (Result.Corrections)res;
    }

    /**
     * If this panel is a completions panel, this method returns its content. Otherwise, an exception is thrown.
     * @return completions
     * @throws ResultTypeException if this panel's result is not of completions type
     */
    public Result.Completions resultAsCompletions() throws ResultTypeException, PanelException {
        Result res = result();
        if (Result.ResultType.COMPLETIONS!=res.getType()) throw new ResultTypeException("completions");
        return (Result.Completions)res;
    }

    /**
     * If this panel is a count panel, this method returns its content. Otherwise, an exception is thrown.
     * @return counts
     * @throws ResultTypeException if this panel's result is not of count type
     */
    public Result.Count resultAsCount() throws ResultTypeException, PanelException {
        Result res = result();
        if (Result.ResultType.COUNT!=res.getType()) throw new ResultTypeException("count");
        return (Result.Count)res;
    }

    /**
     * If this panel is a products panel, this method returns its content. Otherwise, an exception is thrown.
     * @return products
     * @throws ResultTypeException if this panel's result is not of products type
     */
    public Result.Products resultAsProducts() throws ResultTypeException, PanelException {
        Result res = result();
        if (Result.ResultType.PRODUCTS!=res.getType()) throw new ResultTypeException("products");
        return (Result.Products)res;
    }

    /**
     * If this panel is a values panel, this method returns its content. Otherwise, an exception is thrown.
     * @return values
     * @throws ResultTypeException if this panel's result is not of values type
     */
    public Result.Values resultAsValues() throws ResultTypeException, PanelException {
        Result res = result();
        if (Result.ResultType.VALUES!=res.getType()) throw new ResultTypeException("values");
        return (Result.Values)res;
    }

    /**
     * If this panel is a phrases panel, this method returns its content. Otherwise, an exception is thrown.
     * @return phrases
     * @throws ResultTypeException if this panel's result is not of phrases type
     */
    public Result.Phrases resultAsPhrases() throws ResultTypeException, PanelException {
        Result res = result();
        if (Result.ResultType.PHRASES!=res.getType()) throw new ResultTypeException("phrases");
        return (Result.Phrases)res;
    }

    /**
     * If this panel is an ads panel, this method returns its content. Otherwise, an exception is thrown.
     * @return ads
     * @throws ResultTypeException if this panel's result is not of ad type
     */
    public Result.Ads resultAsAds() throws ResultTypeException, PanelException {
        Result res = result();
        if (Result.ResultType.ADS!=res.getType()) throw new ResultTypeException("ads");
        return (Result.Ads)res;
    }

    /**
     * If this panel is a category tree panel, this method returns its content. Otherwise, an exception is thrown.
     * @return category tree
     * @throws ResultTypeException if this panel's result is not of category tree type
     */
    public Result.CategoryNode resultAsCategoryTree() throws ResultTypeException, PanelException {
        Result res = result();
        if (Result.ResultType.CATEGORY_TREE!=res.getType()) throw new ResultTypeException("category_tree");
        return (Result.CategoryNode)res;
    }

    /**
     * If this panel is a category list panel, this method returns its content. Otherwise, an exception is thrown.
     * @return category list
     * @throws ResultTypeException if this panel's result is not of category list type
     */
    public List<Result.CategoryData> resultAsCategoryList() throws PanelException, ResultTypeException {
        Result res = result();
        if (Result.ResultType.CATEGORY_LIST!=res.getType()) throw new ResultTypeException("category_list");
        // Result.CategoryList is returned as a List of CategoryData, which the cast allows because
        // CategoryList is usable as that list type.
        return (Result.CategoryList)res;
    }


}
