/*
 * Groups subpanels under one named page and fetches all of them in a single request. Subpanels are
 * kept by name in insertion order. On retrieval, the page name, the subpanel count and each
 * encoded subpanel are joined into a newline-separated body. That body is sent through the
 * protocol together with the session's arguments and headers, and the response is converted by a
 * transform: the panel content transform, or the identity transform for raw XML. The static encode
 * and decode helpers define the body format in both directions.
 */
package com.velmeria.esales.connector;

import com.velmeria.panel.Path;
import com.velmeria.util.string.ListCodec;
import com.velmeria.util.string.Slugifier;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Represents a collection of subpanels. To retrieve the collection of subpanels in a single request,
 * call {@link #retrieveContent(java.util.Map)}.
 */
public class DynamicPage{

  private static final Path DYNAMIC_PAGE_ROOT = Path.root().child("dynamic-pages");

  /**
   * Joins and splits body elements on newline characters.
   */
  static final ListCodec BODY_LIST_CODEC = new ListCodec('\n');

  private final String displayName;
  private final String path;
  private final Session session;
  private final Protocol protocol;
  private final Panel.PanelContentTransform panelContentTransform;
  /**
   * LinkedHashMap keeps insertion order, so subpanels are encoded in the order they were added.
   */
  private final Map<String, Subpanel> subpanels = new LinkedHashMap<String, Subpanel>();

   DynamicPage(Protocol protocol, Session session, String name) {
    if (name == null) throw new IllegalArgumentException("Dynamic page name cannot be null.");
    this.displayName = name;
    // The slug of the name is the request path and the panel root, while the unslugified name goes
    // into the body.
    this.path = Slugifier.slugify(name);
     this.session = session;
     this.protocol = protocol;
    // Content paths are rooted at "dynamic-pages/<slug>".
    this.panelContentTransform = new Panel.PanelContentTransform(DYNAMIC_PAGE_ROOT.child(path));
    }

   /**
    * Add a new subpanel
    * @param subpanel to add to the dynamic page
    * @return this dynamic page
    * @throws IllegalArgumentException if subpanel is null
    * @throws DuplicateSubpanelException if another subpanel with the same name was already added to this dynamic page
    */
   public DynamicPage addSubpanel(Subpanel subpanel) throws DuplicateSubpanelException {
      if (subpanel == null) throw new IllegalArgumentException("Subpanel cannot be null.");
      // Uniqueness is by subpanel name only, and the check runs before put, so a duplicate never
      // replaces an earlier subpanel.
      if (this.subpanels.containsKey(subpanel.getName())) throw new DuplicateSubpanelException("Each subpanel must have a unique name.");
      this.subpanels.put(subpanel.getName(), subpanel);
      return this;
   }

   public PanelContent retrieveContent() throws IOException, ParseException, MissingSubpanelException {
      return retrieveContent(Collections.<String, String>emptyMap());
   }

   public PanelContent retrieveContent(Map<String, String> dynamicPageArguments) throws IOException, ParseException,
         MissingSubpanelException {
      return retrieveContent(session, protocol, displayName, path, subpanels.values(), dynamicPageArguments, panelContentTransform);
   }

   public InputStream retrieveContentAsXml(Map<String, String> dynamicPageArguments) throws IOException,
          MissingSubpanelException {
      // The identity transform keeps the raw response, whose body stream is returned. Closing that
      // stream is left to the caller.
      return retrieveContent(session, protocol, displayName, path, subpanels.values(), dynamicPageArguments, LoadBalancer.IDENTITY_TRANSFORM).bodyAsResponseClosingStream();
   }

   /**
    * Implementation of dynamic page retrieval.
    * @param session needed for arguments.
    * @param protocol requests
    * @param displayName name of the dynamic page, encoded into the post body
    * @param path needed for sending as a request parameter
    * @param subpanels needed for encoding into the post body.
    * @param dynamicPageArguments arguments, must not be null
    * @param transform applied to the response
    * @param <T> return type
    * @return the transformed response
    * @throws IOException
    * @throws MissingSubpanelException
    */
   static <T, E extends Exception> T retrieveContent(Session session, Protocol protocol, String displayName, String path,
                                                Collection<Subpanel> subpanels,
                                                Map<String, String> dynamicPageArguments,
                                                ResponseTransform<T, E> transform) throws IOException, MissingSubpanelException, E {

      // Null arguments are rejected before the subpanel check, so a null map fails even on an
      // empty page.
      if (dynamicPageArguments == null) throw new IllegalArgumentException("Arguments cannot be null.");
      if (subpanels.isEmpty()) throw new MissingSubpanelException("The dynamic page does not have any subpanels.");

      // Merges the session into the caller's arguments; the original map is only read, since the
      // local variable is reassigned.
      dynamicPageArguments = Panel.arguments(session, dynamicPageArguments);

      String encodedBody = encodeBody(subpanels, displayName);

      // Locking the session makes the headers read from it and the request sent with them one
      // consistent step against other threads using the same session.
      synchronized(session) {
         Map<String, String> headers = Panel.propertyHeaders(session);
         return protocol.retrieveDynamicPage(path, dynamicPageArguments, headers, encodedBody, transform);
      }
   }

   /**
    * For page "Start" with two subpanels, the list is ["Start", "2", enc1, enc2], joined with
    * newlines.
    */
   static String encodeBody(Collection<Subpanel> subpanels, String dynamicPageName) {
      List<String> encodedBody = new ArrayList<String>();
      encodedBody.add(dynamicPageName);
      encodedBody.add(String.valueOf(subpanels.size()));
      for (Subpanel subpanel : subpanels) {
         encodedBody.add(subpanel.encode());
      }
      return BODY_LIST_CODEC.encodeList(encodedBody);
   }

   static List<String> decodeBody(String encodedBody) {
         return BODY_LIST_CODEC.decodeList(encodedBody);
   }

   /**
    * The first element must be a count N, followed by at least N encoded subpanels. Elements after
    * those are ignored. A non-numeric count throws NumberFormatException, which is an
    * IllegalArgumentException.
    */
   static List<Subpanel> decodeSubpanels(List<String> encodedSubpanels) throws IllegalArgumentException {
      if (encodedSubpanels.isEmpty()) throw new IllegalArgumentException("Malformed body in dynamic page request.");
      int numberOfSubpanels = Integer.parseInt(encodedSubpanels.get(0));
      if (numberOfSubpanels == 0) throw new IllegalArgumentException("The dynamic page does not have any subpanels.");
      // A negative count makes this constructor throw IllegalArgumentException.
      List<Subpanel> subpanelList = new ArrayList<Subpanel>(numberOfSubpanels);

      try {
         for (int i = 1; i <= numberOfSubpanels; i++) {
            Subpanel subpanel = Subpanel.decode(encodedSubpanels.get(i));
            subpanelList.add(subpanel);
         }
      } catch (IndexOutOfBoundsException e) {
         throw new IllegalArgumentException("Malformed body in dynamic page request.");
      }
      return subpanelList;
   }
}
